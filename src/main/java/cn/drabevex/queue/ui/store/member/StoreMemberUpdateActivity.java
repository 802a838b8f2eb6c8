/*
 * Reuses the member add form to edit an existing member. onCreate requires a positive uid extra,
 * onResume fetches that member's details until they have loaded once and fills the form, and
 * confirm sends the edited values as an update for the same uid.
 */
package cn.drabevex.queue.ui.store.member;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

public class StoreMemberUpdateActivity extends StoreMemberAddActivity {

    /**
     * Member id from the intent; it selects both the detail request and the update request.
     */
    protected String uid;

    /**
     * Set only after a detail response that carries data, so a later resume does not refetch and
     * overwrite edits already made in the form.
     */
    private boolean memberLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        uid = BundleUtils.getExtra(getIntent(), "uid", "");
        // Returning before super.onCreate closes the screen without building it when the uid is
        // empty or not above zero, e.g. "0".
        if(TextUtils.isEmpty(uid) || Integer.parseInt(uid) <= 0){
            activity.finish();
            return;
        }
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so the title bar exists and this title is the last one
        // applied.
        mTitleBar.setTitle(R.string.store_member_info_update);
    }

    /**
     * Sends an update for uid in place of the add request; the loading dialog is dismissed on
     * success, failure and error alike. Only code 0 sets RESULT_OK and leaves the screen; any
     * other code keeps the form open with the message shown.
     */
    @Override
    public void confirm(EasyActivity activity, String avatar, String name, String phone, String gender, String birthday, String remark) {
        LoadingDialogFragment.newInstance().show(activity);
        StoreMemberHttpClient.storeMemberUpdate(activity, StoreUtils.getStoreId(activity), uid, avatar, name, phone, gender, birthday, remark).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
            @Override
            public void accept(EasyBaseEvent event) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                if (event.code == 0) {
                    ToastUtils.show(activity, event.message);
                    activity.setResult(Activity.RESULT_OK);
                    activity.onBackClick();
                } else {
                    ToastUtils.show(activity, event.message);
                    LogUtils.e(event.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }


    @Override
    public void onInitData() {
        // Shows the loading state while the detail request from onResume is pending;
        // onEventMainThread hides it.
        mLoadingLayout.showLoadingText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ActivityUtils.isDestroyed(activity) || memberLoaded) {
            return;
        }
        // The member's details are fetched on resume until they have loaded once.
        StoreMemberHttpClient.storeMemberDetail(activity, StoreUtils.getStoreId(activity), uid).observeToEasyObject(StoreMember.class).subscribe(new Consumer<EasyObjectEvent<StoreMember>>() {
            @Override
            public void accept(EasyObjectEvent<StoreMember> event) throws Throwable {
                onEventMainThread(event);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                onEventMainThread(new EasyObjectEvent<>(-1, throwable.getMessage(), null));
            }
        });
    }

    public void onEventMainThread(EasyObjectEvent<StoreMember> event) {
        mLoadingLayout.hide();
        LoadingDialogFragment.dismissCurrent(activity);
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        // Without a signed-in user the screen closes rather than showing a form.
        if (UserBaseUtils.getCurUser(activity, false) == null) {
            finish();
            return;
        }
        // failed requests carry no member data
        if (event.data == null) {
            ToastUtils.show(activity, event.message);
            finish();
            return;
        }
        memberLoaded = true;
        // Tags keep raw values beside the shown text, e.g. gender displays getGenderDesc while its
        // tag holds getGender.
        ViewFindUtils.setTag(view, R.id.store_member_add_avatar, event.data.getAvatar());
        ViewFindUtils.setImageUrl(view, R.id.store_member_add_avatar, activity, event.data.getAvatar(), cn.drabevex.android.R.drawable.avatar_default, true);
        ViewFindUtils.setText(view, R.id.store_member_add_name, event.data.getNickName());
        ViewFindUtils.setText(view, R.id.store_member_add_phone, event.data.getPhone());
        ViewFindUtils.setText(view, R.id.store_member_add_gender, event.data.getGenderDesc());
        ViewFindUtils.setTag(view, R.id.store_member_add_gender, event.data.getGender());
        ViewFindUtils.setText(view, R.id.store_member_add_birthday, event.data.getBirthday());
        ViewFindUtils.setTag(view, R.id.store_member_add_birthday, event.data.getBirthday());
        ViewFindUtils.setText(view, R.id.store_member_add_remark, event.data.getRemark());
    }
}
