/*
 * Binds Receive entries of one queue into list rows and wires each row's buttons to update
 * requests made through the base fragment. Each row colours and suffixes its queuing number by
 * receive state, and shows the waited time only for states 1 and 2. Optional project, flow step,
 * member and remark rows are hidden when their data is empty. The pass, working and confirm
 * buttons send a state code for the row's receive id. On a zero result code they call updateQueue
 * on the fragment's queue and then onRefresh, so both the queue summary and the list reload. The
 * call button also needs that queue to be set and to have voice content.
 */
package cn.drabevex.queue.ui.common;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyTypeAction;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.system.LanguageUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.wrapper.CommonHeaderFooterAdapter;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.flow.FlowStatusManageActivity;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.member.StoreMemberDetailActivity;
import cn.drabevex.queue.ui.voice.VoiceSettingSplashActivity;

import io.reactivex.rxjava3.functions.Consumer;

public class CallBaseReceiveFragment extends CallBaseFragment {
    /**
     * Inner class, so the handlers can use the enclosing fragment's queue member and its request
     * helpers; the row layout is passed in by the caller.
     */
    public class CallBaseReceiveAdapter extends CommonHeaderFooterAdapter<Receive> {

        public CallBaseReceiveAdapter(EasyActivity activity, int layout) {
            super(activity, layout);
        }

        @Override
        public void convert(ViewHolder holder, final Receive receive, int viewType) {
            // A null Receive leaves the row unbound, with no text or listeners.
            if (receive != null) {
                // Picks the number colour by state, for example 2 gives queuing_number, 3 gives
                // working_number, and anything else uses the default item text colour.
                holder.setTextColorRes(R.id.call_item_queuing_number, receive.getReceiveState() == 2 ? R.color.queuing_number : (receive.getReceiveState() == 3 ? R.color.working_number : cn.drabevex.android.R.color.easy_item_text));
                // Sets the bold number first; the state suffix that follows is appended to it, so
                // this set has to come before those appends.
                holder.setText(R.id.call_item_queuing_number, new Spanny(receive.getQueuingNumber0(), new StyleSpan(Typeface.BOLD)));
                // Only states 2 and 3 get a bracketed bold state label after the number; other
                // states show the number alone.
                if (receive.getReceiveState() == 2) {
                    holder.append(R.id.call_item_queuing_number, new Spanny(" (" + activity.getString(R.string.user_receive_list_state_2) + ")", new StyleSpan(Typeface.BOLD)));
                } else if (receive.getReceiveState() == 3) {
                    holder.append(R.id.call_item_queuing_number, new Spanny(" (" + activity.getString(R.string.user_receive_list_state_3) + ")", new StyleSpan(Typeface.BOLD)));
                }
                // Waited time shows only in states 1 and 2; in every other state the view is
                // hidden.
                if (receive.getReceiveState() == 1 || receive.getReceiveState() == 2) {
                    holder.setVisible(R.id.call_item_waited_time, true);
                    // For Chinese locales the label, number and unit run together. Other languages
                    // put single spaces between them, giving "label number unit". In both cases
                    // the number is tinted with the action colour.
                    if (LanguageUtils.getLanguage(activity).startsWith("zh")) {
                        holder.setText(R.id.call_item_waited_time, new Spanny(activity.getString(R.string.call_waited_time)).append(new Spanny("" + receive.getWaitedTimeFixed(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))).append(activity.getString(receive.getAverageQueueTimeUnitRes())));
                    } else {
                        holder.setText(R.id.call_item_waited_time, new Spanny(activity.getString(R.string.call_waited_time)).append(" ").append(new Spanny("" + receive.getWaitedTimeFixed(), new ForegroundColorSpan(ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color)))).append(" ").append(activity.getString(receive.getAverageQueueTimeUnitRes())));
                    }
                } else {
                    holder.setVisible(R.id.call_item_waited_time, false);
                }
                // When a phone is present, it is appended after four spaces to the waited-time
                // view. The displayed form comes from getQueuingPhone1, and the view stays hidden
                // outside states 1 and 2.
                if (!TextUtils.isEmpty(receive.getQueuingPhone())) {
                    holder.append(R.id.call_item_waited_time, "    ");
                    if (!TextUtils.isEmpty(receive.getQueuingPhone())) {
                        holder.append(R.id.call_item_waited_time, receive.getQueuingPhone1() + "    ");
                    }
                }
                // The text is always set, but the row is only shown when a project is present.
                holder.setText(R.id.call_item_queuing_project, activity.getString(R.string.receive_detail_receive_queuing_project) + receive.getQueuingProject());
                holder.setVisible(R.id.call_item_queuing_project, !TextUtils.isEmpty(receive.getQueuingProject()));
                // Reads as label + step name + "(" + status name + ")". A reason, when present, is
                // added after a full-width colon inside the brackets. The row is hidden when there
                // is no step name.
                holder.setText(R.id.call_item_flow_step_current, activity.getString(R.string.call_flow_step_current) + receive.getFlowingStepName() + "(" + receive.getFlowingStatusName() + (!TextUtils.isEmpty(receive.getFlowingStatusReason()) ? "：" + receive.getFlowingStatusReason() : "") + ")");
                holder.setVisible(R.id.call_item_flow_step_current, !TextUtils.isEmpty(receive.getFlowingStepName()));
                holder.setText(R.id.call_item_receive_time, activity.getString(R.string.receive_detail_receive_time) + receive.getCreateTime());
                if (TextUtils.isEmpty(receive.getNickName())) {
                    // With no nickname, the member is shown as "ID_" plus the user id. Otherwise
                    // it shows nickname(userId), and a bracketed remark is added when one exists.
                    holder.setText(R.id.call_item_receive_user_nick_name, activity.getString(R.string.receive_detail_receive_user_nick_name) + "ID_" + receive.getUserId());
                } else {
                    holder.setText(R.id.call_item_receive_user_nick_name, activity.getString(R.string.receive_detail_receive_user_nick_name) + receive.getNickName() + "(" + receive.getUserId() + ")");
                }
                if (!TextUtils.isEmpty(receive.getRemark())) {
                    holder.append(R.id.call_item_receive_user_nick_name, "(" + activity.getString(R.string.receive_detail_receive_user_remark) + receive.getRemark() + ")");
                }
                // The member row is visible only when the user id is non-empty and parses to an
                // integer above zero. For example, "0" hides it and "15" shows it.
                holder.setVisible(R.id.call_item_receive_user_nick_name, !TextUtils.isEmpty(receive.getUserId()) && Integer.parseInt(receive.getUserId()) > 0);
                holder.setText(R.id.call_item_receive_queuing_remark, activity.getString(R.string.receive_detail_receive_queuing_remark) + receive.getQueuingRemark());
                holder.setVisible(R.id.call_item_receive_queuing_remark, !TextUtils.isEmpty(receive.getQueuingRemark()));

                // Opens member details, passing the user id under the "uid" extra.
                holder.setOnClickListener(R.id.call_item_receive_user_nick_name, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.startActivity(new Intent(activity, StoreMemberDetailActivity.class).putExtra("uid", receive.getUserId()));
                    }
                });

                // Tapping the waited-time row dials the raw getQueuingPhone value through a "tel:"
                // action. When there is no phone, the tap does nothing.
                holder.setOnClickListener(R.id.call_item_waited_time, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(receive.getQueuingPhone())) {
                            EasyTypeAction.startAction(activity, "", "action", "tel:" + receive.getQueuingPhone());
                        }
                    }
                });

                holder.setOnClickListener(R.id.call_item_call, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling depends on the fragment's queue, not on the row: without a
                        // queue, the tap is ignored.
                        if (queue == null) {
                            return;
                        }
                        // Same voice check as for queue rows: with no voice content, the user goes
                        // to voice setup and nothing is called.
                        if (TextUtils.isEmpty(queue.getVoice(activity))) {
                            ToastUtils.show(activity, R.string.voice_setting_voice_content_hint);
                            activity.startActivity(new Intent(activity, VoiceSettingSplashActivity.class));
                            return;
                        }
                        // On callback the queue summary and list are reloaded whatever the event's
                        // code, unlike pass, working and confirm, which check for code 0.
                        queueCallingUpdate(receive.getReceiveId(), new Consumer<EasyBaseEvent>() {
                            @Override
                            public void accept(EasyBaseEvent event) throws Throwable {
                                updateQueue(queue);
                                onRefresh();
                            }
                        });
                    }
                });

                holder.setOnClickListener(R.id.call_item_notify, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Notify works on this row's Receive directly; no prior call is needed.
                        showNotifyDialog(receive);
                    }
                });

                holder.setOnClickListener(R.id.call_item_pass, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pass sends code "5" for this receive; only a zero code reloads the queue
                        // and list, and any other code is logged.
                        queueReceiveUpdate(receive.getReceiveId(), "5", new Consumer<EasyBaseEvent>() {
                            @Override
                            public void accept(EasyBaseEvent event) throws Throwable {
                                ToastUtils.show(activity, event.message);
                                if (event.code == 0) {
                                    updateQueue(queue);
                                    onRefresh();
                                } else {
                                    LogUtils.e(event.message);
                                }
                            }
                        });
                    }
                });

                holder.setOnClickListener(R.id.call_item_working, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The working button sends code "3", and its label below switches to the
                        // state-3 text once the receive reaches state 3.
                        queueReceiveUpdate(receive.getReceiveId(), "3", new Consumer<EasyBaseEvent>() {
                            @Override
                            public void accept(EasyBaseEvent event) throws Throwable {
                                ToastUtils.show(activity, event.message);
                                if (event.code == 0) {
                                    updateQueue(queue);
                                    onRefresh();
                                } else {
                                    LogUtils.e(event.message);
                                }
                            }
                        });
                    }
                });
                holder.setText(R.id.call_item_working, receive.getReceiveState() == 3 ? R.string.user_receive_list_state_3 : R.string.receive_working);

                // The confirm label comes from the store's scene settings; the button sends code
                // "4" and handles the result like pass.
                holder.setText(R.id.call_item_confirm, StoreUtils.getQueueSceneString(activity, "queue_scene_confirm"));
                holder.setOnClickListener(R.id.call_item_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        queueReceiveUpdate(receive.getReceiveId(), "4", new Consumer<EasyBaseEvent>() {
                            @Override
                            public void accept(EasyBaseEvent event) throws Throwable {
                                ToastUtils.show(activity, event.message);
                                if (event.code == 0) {
                                    updateQueue(queue);
                                    onRefresh();
                                } else {
                                    LogUtils.e(event.message);
                                }
                            }
                        });
                    }
                });

                holder.setOnClickListener(R.id.call_item_flow_status_manage, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flow status management gets both the queue id and receive id as extras,
                        // taken from the Receive rather than from the fragment's queue.
                        activity.startActivity(new Intent(activity, FlowStatusManageActivity.class).putExtra("queueId", receive.getQueueId()).putExtra("receiveId", receive.getReceiveId()));
                    }
                });


                holder.setOnClickListener(R.id.call_item_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item menu acts on this row's Receive.
                        showItemMoreDialog(receive);
                    }
                });
            }
        }
    }
}
