/*
 * Reuses the add-queue form from QueueAddFragment for editing. The fragment reads a queueId from
 * its arguments, loads that queue's detail to prefill the form, and on confirm sends the edited
 * values to queueUpdate instead of creating a queue. Many fields get both a display label as text
 * and the raw server value as a view tag. queueId is assigned before super.onViewCreated runs, so
 * it is set for any loading the parent starts from there. A successful save closes the screen with
 * RESULT_OK, and a failed detail load closes it without a message.
 */
package cn.drabevex.queue.ui.queue;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class QueueUpdateFragment extends QueueAddFragment {
    /**
     * Filled in onViewCreated from the fragment arguments. An empty value stops setup before the
     * parent's view setup runs.
     */
    protected String queueId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        queueId = BundleUtils.getExtra(getArguments(), "queueId", "");
        if (TextUtils.isEmpty(queueId)) {
            // Finishing the activity plus the early return skips all of the parent's onViewCreated
            // work, not just the data load.
            activity.finish();
            return;
        }
        super.onViewCreated(view, savedInstanceState);

        // Set after super.onViewCreated, so this title wins over any title the parent sets.
        mTitleBar.setTitle(R.string.queue_update_title);
    }

    /**
     * Overrides the parent's submit hook. All form values arrive already collected, and only
     * queueId is added before they are forwarded to queueUpdate. A loading dialog is shown first
     * and is dismissed in both the result path and the error path.
     */
    @Override
    public void confirm(EasyActivity activity, String queueName, String queueLogo, String queueDesc, String queueProject, String numberPrefix, String numberStart, String numberZerofill, String startHour, String endHour, String locationFence, String useNickName, String usePhone, String resetHour, String receiveMultiple, String receiveByCustomer, String smsOnCalling, String smsOnWaiting, String workDay, String averageQueueTime, String averageQueueTimeSecond, String limitPeopleQty) {
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
        QueueHttpClient.queueUpdate(activity,  queueId, queueName, queueLogo, queueDesc, queueProject, numberPrefix, numberStart, numberZerofill, startHour, endHour, locationFence, useNickName, usePhone, resetHour, receiveMultiple, receiveByCustomer, smsOnCalling, smsOnWaiting, workDay, averageQueueTime, averageQueueTimeSecond, limitPeopleQty).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent event) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);

                // The server message is toasted for both success and failure codes.
                ToastUtils.show(activity, event.message);

                // Code 0 counts as success. RESULT_OK is set before onBackClick so the caller
                // receives it when this screen closes. Any other code only logs the message and
                // leaves the form open.
                if (event.code == 0) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.onBackClick();
                } else {
                    LogUtils.e(event.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);

                // Transport or parsing errors show the throwable's message and leave the form
                // open.
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }

    @Override
    public void onInitData() {
        mLoadingLayout.showLoadingText("");
        // The detail is fetched with count 100 and page 1 and mapped to a Queue object.
        QueueHttpClient.queueDetail(activity, queueId, 100, 1).observeToEasyObject(Queue.class).subscribe(new Consumer<EasyObjectEvent<Queue>>() {
            @Override
            public void accept(EasyObjectEvent<Queue> queueEasyObjectEvent) throws Throwable {
                mLoadingLayout.hide();
                if (queueEasyObjectEvent.code == 0) {
                    // The tag keeps the full logo value, while the image view loads the small
                    // variant with image_default_circle as its placeholder.
                    ViewFindUtils.setTag(view, R.id.queue_add_logo_image, queueEasyObjectEvent.data.getQueueLogo());
                    ViewFindUtils.setImageUrl(view, R.id.queue_add_logo_image, activity, queueEasyObjectEvent.data.getQueueLogoSmall(), cn.drabevex.android.R.drawable.image_default_circle, true);
                    // Concatenating with "" means a null getter result shows as the text "null"
                    // rather than as an empty field.
                    ViewFindUtils.setText(view, R.id.queue_add_name, "" + queueEasyObjectEvent.data.getQueueName());
                    ViewFindUtils.setText(view, R.id.queue_add_limit_people_qty, "" + queueEasyObjectEvent.data.getLimitPeopleQty());
                    ViewFindUtils.setText(view, R.id.queue_add_prefix, "" + queueEasyObjectEvent.data.getNumberPrefix());
                    ViewFindUtils.setText(view, R.id.queue_add_number_start, "" +  queueEasyObjectEvent.data.getNumberStart());
                    ViewFindUtils.setText(view, R.id.queue_add_number_zerofill, "" + queueEasyObjectEvent.data.getNumberZerofill());
                    ViewFindUtils.setText(view, R.id.queue_add_desc, "" + queueEasyObjectEvent.data.getQueueDesc());

                    // The project value is stored both as visible text and as a tag, so the raw
                    // value is kept next to what is shown.
                    ViewFindUtils.setText(view, R.id.queue_add_queue_project, "" + queueEasyObjectEvent.data.getQueueProject());
                    ViewFindUtils.setTag(view, R.id.queue_add_queue_project, "" + queueEasyObjectEvent.data.getQueueProject());

                    // The label comes from getLocationFenceTipText: "-1" shows the all-locations
                    // hint, and any other value, such as "500", is substituted into {m}. The tag
                    // keeps the raw value.
                    ViewFindUtils.setText(view, R.id.queue_add_location_fence, QueueUtils.getLocationFenceTipText(activity, "" + queueEasyObjectEvent.data.getLocationFence()));
                    ViewFindUtils.setTag(view, R.id.queue_add_location_fence, "" +queueEasyObjectEvent.data.getLocationFence());

                    // The label resource is found by a name built from the value; for example,
                    // useNickName "1" looks up queue_add_use_nick_name_1. The {nickname}
                    // placeholder in it is then replaced with the store's queue_scene_nickname
                    // wording.
                    ViewFindUtils.setText(view, R.id.queue_add_use_nick_name, activity.getString(ResourceUtils.getStringId(activity, "queue_add_use_nick_name_" + queueEasyObjectEvent.data.getUseNickName())).replace("{nickname}", StoreUtils.getQueueSceneString(activity, "queue_scene_nickname")));
                    ViewFindUtils.setTag(view, R.id.queue_add_use_nick_name, "" + queueEasyObjectEvent.data.getUseNickName());

                    // This setText call receives a resource id found by name, not a string,
                    // following the same value-suffix naming pattern.
                    ViewFindUtils.setText(view, R.id.queue_add_use_phone, ResourceUtils.getStringId(activity, "queue_add_use_phone_" +  queueEasyObjectEvent.data.getUsePhone()));
                    ViewFindUtils.setTag(view, R.id.queue_add_use_phone, "" + queueEasyObjectEvent.data.getUsePhone());

                    ViewFindUtils.setText(view, R.id.queue_add_start_hour, activity.getString(R.string.queue_add_cur_day) + queueEasyObjectEvent.data.getStartHour());
                    ViewFindUtils.setTag(view, R.id.queue_add_start_hour, "" + queueEasyObjectEvent.data.getStartHour());

                    // The prefix depends on isCrossDayBusiness. Start "22:00" with end "02:00"
                    // gets the next-day prefix, while "09:00" to "18:00" gets the current-day
                    // prefix. Equal times also get the next-day prefix.
                    ViewFindUtils.setText(view, R.id.queue_add_end_hour, (QueueUtils.isCrossDayBusiness(queueEasyObjectEvent.data.getStartHour(), "" + queueEasyObjectEvent.data.getEndHour()) ? activity.getString(R.string.queue_add_next_day) : activity.getString(R.string.queue_add_cur_day)) + queueEasyObjectEvent.data.getEndHour());
                    ViewFindUtils.setTag(view, R.id.queue_add_end_hour, "" + queueEasyObjectEvent.data.getEndHour());

                    // A reset hour of "-1" or empty shows the queue_add_reset_hour_0 label. Any
                    // other value, such as "4", replaces {hour} in queue_add_reset_hour_1. The tag
                    // keeps the raw value, including "-1".
                    ViewFindUtils.setText(view, R.id.queue_add_reset_hour, !TextUtils.equals(queueEasyObjectEvent.data.getResetHour(), "-1") && !TextUtils.isEmpty(queueEasyObjectEvent.data.getResetHour()) ? activity.getString(R.string.queue_add_reset_hour_1).replace("{hour}", "" + queueEasyObjectEvent.data.getResetHour()) : activity.getString(R.string.queue_add_reset_hour_0));
                    ViewFindUtils.setTag(view, R.id.queue_add_reset_hour, "" + queueEasyObjectEvent.data.getResetHour());

                    ViewFindUtils.setText(view, R.id.queue_add_receive_multiple, ResourceUtils.getStringId(activity, "queue_add_receive_multiple_" + queueEasyObjectEvent.data.getReceiveMultiple()));
                    ViewFindUtils.setTag(view, R.id.queue_add_receive_multiple, "" + queueEasyObjectEvent.data.getReceiveMultiple());

                    ViewFindUtils.setText(view, R.id.queue_add_receive_by_customer, ResourceUtils.getStringId(activity, "queue_add_receive_by_customer_" + queueEasyObjectEvent.data.getReceiveByCustomer()));
                    ViewFindUtils.setTag(view, R.id.queue_add_receive_by_customer, "" + queueEasyObjectEvent.data.getReceiveByCustomer());

                    ViewFindUtils.setText(view, R.id.queue_add_sms_on_waiting, ResourceUtils.getStringId(activity, "queue_add_sms_on_waiting_" +  queueEasyObjectEvent.data.getSmsOnWaiting()));
                    ViewFindUtils.setTag(view, R.id.queue_add_sms_on_waiting, "" + queueEasyObjectEvent.data.getSmsOnWaiting());

                    ViewFindUtils.setText(view, R.id.queue_add_sms_on_calling, ResourceUtils.getStringId(activity, "queue_add_sms_on_calling_" +  queueEasyObjectEvent.data.getSmsOnCalling()));
                    ViewFindUtils.setTag(view, R.id.queue_add_sms_on_calling, "" + queueEasyObjectEvent.data.getSmsOnCalling());

                    // An empty seconds value means the queue uses minutes. The matching unit
                    // button is clicked first so that its click handling runs, then the time field
                    // for that unit is filled and averageQueueUnit is set to "m" or "s". Because
                    // the field is filled after the click, whatever the click handler does to the
                    // fields happens before the value is written.
                    if(TextUtils.isEmpty(queueEasyObjectEvent.data.getAverageQueueTimeSecond())) {
                        ViewFindUtils.findView(view, R.id.queue_add_average_queue_unit_m).performClick();
                        ViewFindUtils.setText(view, R.id.queue_add_average_queue_time_m, "" +  queueEasyObjectEvent.data.getAverageQueueTime());
                        averageQueueUnit = "m";
                    } else {
                        ViewFindUtils.findView(view, R.id.queue_add_average_queue_unit_s).performClick();
                        ViewFindUtils.setText(view, R.id.queue_add_average_queue_time_s, "" +  queueEasyObjectEvent.data.getAverageQueueTimeSecond());
                        averageQueueUnit = "s";
                    }
                } else {
                    // A non-zero code closes the screen without showing the server message.
                    activity.finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // Any load error is logged, and the screen is closed rather than left showing an
                // unfilled form.
                LogUtils.e(throwable, throwable.getMessage());

                mLoadingLayout.hide();
                activity.finish();
            }
        });
    }

}
