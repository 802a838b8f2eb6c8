/*
 * Shows the current user's avatar, nickname, id and phone, and lets two rows change the avatar or
 * the nickname. For an avatar change, the image selector returns a picture, then onActivityResult
 * uploads the first image and calls update with the returned URL. For a nickname change, an input
 * dialog calls update directly. update always sends the nickname and the avatar together, so
 * changing one resends the other as the current user holds it. A successful reply replaces the
 * stored user and redraws the screen.
 */
package cn.drabevex.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import cn.drabevex.android.R;
import cn.drabevex.android.oss.OssHttpClient;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.imageselector.ImageSelector;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The signed-in user's profile: avatar and nickname can be changed (/api/user/userInfoUpdate
 * {nickName, avatar}, which returns the user), id and phone are shown.
 */
public class UserBaseInfoActivity extends EasyActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_base_info_activity);
        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.user_base_info_title);
        titleBar.setLeftAction(new TitleBar.BackAction(this));
        // The click listeners are set before the sign-in check; with no user the screen finishes
        // at once, and onClick also returns early.
        ViewFindUtils.setOnClickListener(view, R.id.user_base_info_avatar_layout, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_base_info_nick_name_layout, this);
        if (UserBaseUtils.getCurUser(this, false) == null) {
            finish();
            return;
        }
        showUser(UserBaseUtils.getCurUser(this, false));
    }

    /**
     * Fills the four views from one user object; it is called at start and again with the server's
     * reply, so the screen matches the stored user.
     */
    private void showUser(UserBase user) {
        ViewFindUtils.setImageUrl(view, R.id.user_base_info_avatar, this, user.getAvatar(), R.drawable.avatar_default, true);
        ViewFindUtils.setText(view, R.id.user_base_info_nick_name, user.getNickName());
        ViewFindUtils.setText(view, R.id.user_base_info_user_id, user.getUserId());
        ViewFindUtils.setText(view, R.id.user_base_info_phone, user.getPhone());
    }

    @Override
    public void onClick(View v) {
        // The user is read again on every tap, so any user stored from a reply since the screen
        // opened is the one used.
        final UserBase user = UserBaseUtils.getCurUser(this, false);
        if (user == null) {
            return;
        }
        if (v.getId() == R.id.user_base_info_avatar_layout) {
            // The selector's result comes back through onActivityResult with
            // ImageSelector.REQUEST_CODE.
            ImageSelector.create().askAlertShowOnce(true).askAlertContentImage(getString(R.string.user_base_info_avatar_permission)).start(this);
        } else if (v.getId() == R.id.user_base_info_nick_name_layout) {
            EasyInputDialogFragment.newInstance().title(R.string.user_info_nick_name).content(user.getNickName())
                    .positiveButton(R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                            // An empty entry is ignored; the nickname is sent as typed, untrimmed,
                            // together with the user's current avatar.
                            if (!TextUtils.isEmpty(editText.getText())) {
                                update(editText.getText().toString(), user.getAvatar());
                            }
                        }
                    }).negativeButton(R.string.dialog_cancel, null).show(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first picked image becomes the avatar.
        if (requestCode == ImageSelector.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> paths = ImageSelector.getSelectFilePathList(activity, data);
            if (paths == null || paths.isEmpty()) {
                return;
            }
            LoadingDialogFragment.newInstance().text(R.string.tips_uploading).show(this);
            // The upload runs on the io scheduler and its result comes back on the main thread,
            // where the dialog and views are touched.
            OssHttpClient.uploadFile(this, "avatar", paths.get(0))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String url) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            // An empty URL is how uploadFile reports a refused upload, so it is
                            // treated as a failure, the same as a thrown error.
                            if (TextUtils.isEmpty(url)) {
                                ToastUtils.show(activity, R.string.tips_upload_fail);
                            } else if (UserBaseUtils.getCurUser(activity, false) != null) {
                                // The nickname is read from the stored user at this moment, so the
                                // update keeps it unchanged; if the user has signed out in the
                                // meantime, nothing is sent.
                                update(UserBaseUtils.getCurUser(activity, false).getNickName(), url);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Throwable {
                            LoadingDialogFragment.dismissCurrent(activity);
                            ToastUtils.show(activity, R.string.tips_upload_fail);
                        }
                    });
        }
    }

    private void update(String nickName, String avatar) {
        LoadingDialogFragment.newInstance().text(R.string.tips_updating).show(this);
        // The "" + prefix turns a null nickname or avatar into the text "null".
        EasyHttp.post(this).url("/api/user/userInfoUpdate").param("nickName", "" + nickName).param("avatar", "" + avatar)
                .observeToEasyObject(UserBase.class).subscribe(new Consumer<EasyObjectEvent<UserBase>>() {
                    @Override
                    public void accept(EasyObjectEvent<UserBase> event) throws Throwable {
                        // The check runs before the dialog is dismissed, so a reply that arrives
                        // after the screen closed changes nothing.
                        if (ActivityUtils.isDestroyed(activity)) {
                            return;
                        }
                        LoadingDialogFragment.dismissCurrent(activity);
                        // The server's message is shown whatever the code; only code 0 with a user
                        // object updates the stored user and the views.
                        ToastUtils.show(activity, event.message);
                        if (event.code == 0 && event.data != null) {
                            UserBaseUtils.setCurUser(activity, event.data);
                            showUser(event.data);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        // A failed request only closes the loading dialog and shows the error
                        // text; the stored user is unchanged.
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                    }
                });
    }
}
