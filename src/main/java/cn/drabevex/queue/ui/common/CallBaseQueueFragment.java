/*
 * Binds each Queue row of a mixed call list to its action buttons, which delegate to helpers on
 * the base fragment (queueReceive, queueCall, queueReceiveUpdate, showNotifyDialog,
 * showBottomMoreDialog). Calling a queue stores the returned Receive on that Queue object as its
 * calling record. The notify, pass and confirm buttons read that record. They must therefore come
 * after a successful call, or they only show a "call first" toast. A successful pass or confirm
 * clears the record and refreshes the list, so the next call starts from an empty state.
 */
package cn.drabevex.queue.ui.common;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.voice.VoiceSettingSplashActivity;

import io.reactivex.rxjava3.functions.Consumer;

public class CallBaseQueueFragment extends CallBaseFragment {

    /**
     * Inner (non-static) class, so the listeners can reach the enclosing fragment's helpers and
     * refresh without extra references.
     */
    public class CallBaseQueueAdapter extends CommonAdapter<Queue> {

        /**
         * Every row uses the single call_item_mixed layout, so the adapter has no view types to
         * choose between.
         */
        public CallBaseQueueAdapter(EasyActivity activity) {
            super(activity, R.layout.call_item_mixed);
        }

        @Override
        public void convert(ViewHolder holder, final Queue queue, int position) {
            // A null Queue leaves the row as inflated, with no text set and no listeners attached.
            if (queue != null) {
                holder.setOnClickListener(R.id.call_item_receive, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the row's receive TextView along with the fixed arguments 2 and
                        // 0, so the helper works on this row's own view.
                        queueReceive(queue, (TextView) holder.getView(R.id.call_item_receive), 2, 0);
                    }
                });
                holder.setOnClickListener(R.id.call_item_call, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A queue with no voice content cannot be called: the user is sent to
                        // voice setup instead, and no call request is made.
                        if (TextUtils.isEmpty(queue.getVoice(activity))) {
                            ToastUtils.show(activity, R.string.voice_setting_voice_content_hint);
                            activity.startActivity(new Intent(activity, VoiceSettingSplashActivity.class));
                            return;
                        }
                        // Calls by queue id only; the Receive that comes back in the event becomes
                        // this queue's calling record.
                        queueCall(queue.getQueueId(), new Consumer<EasyObjectEvent<Receive>>() {
                            @Override
                            public void accept(EasyObjectEvent<Receive> event) throws Throwable {
                                // Stores the record on the Queue model itself rather than on the
                                // view, so it survives row recycling and rebinding.
                                queue.setCallingReceiveInfo(event.data);
                                // Redraws the whole list so the row is rebound with its new
                                // calling record.
                                notifyDataSetChanged();
                            }
                        });
                    }
                });

                holder.setOnClickListener(R.id.call_item_notify, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Notify needs a calling record; without one, a toast asks the user to
                        // call first.
                        if (queue.getCallingReceiveInfo() == null) {
                            ToastUtils.show(activity, R.string.call_first);
                            return;
                        }
                        showNotifyDialog(queue.getCallingReceiveInfo());
                    }
                });

                holder.setOnClickListener(R.id.call_item_pass, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (queue.getCallingReceiveInfo() == null) {
                            ToastUtils.show(activity, R.string.call_first);
                            return;
                        }
                        // Pass sends code "5" for the receive currently being called on this
                        // queue.
                        queueReceiveUpdate(queue.getCallingReceiveInfo().getReceiveId(), "5", new Consumer<EasyBaseEvent>() {
                            @Override
                            public void accept(EasyBaseEvent event) throws Throwable {
                                ToastUtils.show(activity, event.message);
                                // Only a zero code clears the calling record and reloads. On any
                                // other code the record is kept, so the user can retry, and the
                                // message is logged as an error.
                                if (event.code == 0) {
                                    queue.setCallingReceiveInfo(null);
                                    onRefresh();
                                } else {
                                    LogUtils.e(event.message);
                                }
                            }
                        });
                    }
                });

                // The confirm button's label comes from the store's scene settings rather than a
                // fixed string resource.
                holder.setText(R.id.call_item_confirm, StoreUtils.getQueueSceneString(activity, "queue_scene_confirm"));
                holder.setOnClickListener(R.id.call_item_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (queue.getCallingReceiveInfo() == null) {
                            ToastUtils.show(activity, R.string.call_first);
                            return;
                        }
                        // Confirm follows the same steps as pass, but sends code "4".
                        queueReceiveUpdate(queue.getCallingReceiveInfo().getReceiveId(), "4", new Consumer<EasyBaseEvent>() {
                            @Override
                            public void accept(EasyBaseEvent event) throws Throwable {
                                ToastUtils.show(activity, event.message);
                                if (event.code == 0) {
                                    queue.setCallingReceiveInfo(null);
                                    onRefresh();
                                } else {
                                    LogUtils.e(event.message);
                                }
                            }
                        });
                    }
                });

                holder.setOnClickListener(R.id.call_item_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The more menu gets the whole Queue, not just its calling record.
                        showBottomMoreDialog(queue);
                    }
                });
            }
        }

    }

}
