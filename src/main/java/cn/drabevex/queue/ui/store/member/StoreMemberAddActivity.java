/*
 * Lets a store operator register a new member through a form of avatar, name, phone, gender,
 * birthday and remark, then sends it with StoreMemberHttpClient.storeMemberAdd. Form state lives
 * in the views: the text is what the user sees, and view tags hold the values that are submitted
 * (the uploaded avatar URL, a gender code and the birthday string). onInitData seeds every field
 * and tag. The avatar goes through image selection, square cropping and an OSS upload in
 * onActivityResult. The confirm button checks name and phone before calling confirm, which returns
 * RESULT_OK and closes the screen on success.
 */
package cn.drabevex.queue.ui.store.member;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import cn.drabevex.android.oss.OssHttpClient;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.crop.Crop;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.imageselector.ImageSelector;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class StoreMemberAddActivity extends EasyActivity {
    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_member_add_activity);

        mLoadingLayout = ViewFindUtils.findView(view, R.id.loading_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);

        mTitleBar.setTitle(R.string.store_member_add_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Tapping the avatar opens the image selector; its result arrives in onActivityResult
        // under ImageSelector.REQUEST_CODE and starts the crop step.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_add_avatar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSelector.create()
                        .askAlertShowOnce(true).askAlertContentImage(activity.getString(R.string.queue_easypermission_media_image_to_store_logo))
                        .start(activity);
                // Replaces the default transition with a fade while the selector opens.
                activity.overridePendingTransition(cn.drabevex.android.R.anim.easy_fade_in, cn.drabevex.android.R.anim.easy_fade_out);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_add_gender, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the first gender string and index 1 the second; the tag written below
                // depends on this order.
                String[] array = new String[]{getString(cn.drabevex.android.R.string.user_info_gender_1), getString(cn.drabevex.android.R.string.user_info_gender_2)};
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.android.R.string.user_info_gender_choose)
                        .items(array, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment fragment, int which) {
                                ViewFindUtils.setText(view, R.id.store_member_add_gender, array[which]);
                                // The tag stores which + 1, so the first option sends gender "1"
                                // and the second "2", while "0" from onInitData stays as the
                                // not-chosen value; this Integer tag becomes a string through
                                // toString() at submit.
                                ViewFindUtils.setTag(view, R.id.store_member_add_gender, which + 1);
                            }
                        }).show(activity);
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_add_birthday, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current date; Calendar.MONTH is zero-based, the same as
                // the month DatePickerDialog takes.
                Calendar cal = Calendar.getInstance();
                int mYear = cal.get(Calendar.YEAR);
                int mMonth = cal.get(Calendar.MONTH);
                int mDay = cal.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                        // The month is shifted to one-based, and month and day are zero-padded to
                        // two digits, so monthOfYear 2 with dayOfMonth 5 gives the year followed
                        // by "-03-05".
                        String date = year + "-" + ((monthOfYear + 1) > 9 ? "" : "0") + (monthOfYear + 1) + "-" + (dayOfMonth > 9 ? "" : "0") + dayOfMonth;
                        ViewFindUtils.setText(view, R.id.store_member_add_birthday, date);
                        // The same string goes into the tag, which is what confirm sends; the tag
                        // stays empty when no date was picked.
                        ViewFindUtils.setTag(view, R.id.store_member_add_birthday, date);
                    }
                }, mYear, mMonth, mDay).show();
            }
        });

        ViewFindUtils.setOnClickListener(view, R.id.store_member_add_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each getTag result is turned into a string with toString(), so these reads
                // depend on the non-null tags seeded in onInitData.
                String avatar = ViewFindUtils.getTag(view, R.id.store_member_add_avatar).toString();
                String nickname = ViewFindUtils.getText(view, R.id.store_member_add_name).toString();
                String phone = ViewFindUtils.getText(view, R.id.store_member_add_phone).toString();
                String gender = ViewFindUtils.getTag(view, R.id.store_member_add_gender).toString();
                String birthday = ViewFindUtils.getTag(view, R.id.store_member_add_birthday).toString();
                String remark = ViewFindUtils.getText(view, R.id.store_member_add_remark).toString();

                // Only name and phone are required; avatar, gender, birthday and remark may stay
                // at their defaults.
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtils.show(activity, R.string.store_member_no_nickname);
                    return;
                }

                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(activity, R.string.store_member_no_phone);
                    return;
                }

                confirm(activity, avatar, nickname, phone, gender, birthday, remark);
            }
        });
    }

    /**
     * Submits the collected fields for the current store and handles the result. A loading dialog
     * is shown first and dismissed in both the response callback and the error callback. Response
     * code 0 means success: the server message is toasted, RESULT_OK is set for the launching
     * screen, and onBackClick closes this one. Any other code toasts and logs the server message
     * and leaves the form open for correction. A thrown error toasts the exception message.
     */
    public void confirm(final EasyActivity activity, String avatar, String nickname, String phone, String gender, String birthday, String remark) {
        LoadingDialogFragment.newInstance().show(activity);
        // The store id comes from StoreUtils, not from this form.
        StoreMemberHttpClient.storeMemberAdd(activity, StoreUtils.getStoreId(activity), avatar, nickname, phone, gender, birthday, remark)
                .observeToEasyBase()
                .subscribe(new Consumer<EasyBaseEvent>() {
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
                           }
                        , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                ToastUtils.show(activity, e.getMessage());
                            }
                        });
    }

    /**
     * Resets the form to its empty state: a blank avatar tag with the default image, empty name,
     * phone, birthday and remark, and gender shown with its default label and tag "0".
     */
    @Override
    public void onInitData() {
        ViewFindUtils.setTag(view, R.id.store_member_add_avatar, "");
        // An empty URL makes the view fall back to the avatar_default drawable.
        ViewFindUtils.setImageUrl(view, R.id.store_member_add_avatar, activity, "", cn.drabevex.android.R.drawable.avatar_default, true);
        ViewFindUtils.setText(view, R.id.store_member_add_name, "");
        ViewFindUtils.setText(view, R.id.store_member_add_phone, "");
        ViewFindUtils.setText(view, R.id.store_member_add_gender, "保密");
        ViewFindUtils.setTag(view, R.id.store_member_add_gender, "0");
        ViewFindUtils.setText(view, R.id.store_member_add_birthday, "");
        ViewFindUtils.setTag(view, R.id.store_member_add_birthday, "");
        ViewFindUtils.setText(view, R.id.store_member_add_remark, "");
    }

    /**
     * Handles the two-step avatar flow: a selector result starts a square crop of the first chosen
     * file, and the crop result is uploaded, with the returned URL stored in the avatar tag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10041: image selector result, 10021: crop result
        if (requestCode == ImageSelector.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // Only the first selected path is used.
            ArrayList<String> pathList = ImageSelector.getSelectFilePathList(activity, data);
            Crop.of(activity, new File(pathList.get(0))).asSquare().start(activity);
        } else if (requestCode == 10021 && resultCode == RESULT_OK) {
            // A successful crop that returns no Intent data only shows the upload-failure toast.
            if (data != null) {
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_uploading).show(activity);
                String imagePath = Crop.getOutputFilePath(data);
                // The upload runs on the IO scheduler and its callbacks on the main thread,
                // because they dismiss the dialog and update views.
                OssHttpClient.uploadFile(activity, "avatar", imagePath)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String imageUrl) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                // If the upload returns an empty URL, the tag is reset to "", so
                                // confirm sends no avatar rather than an earlier one.
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    ViewFindUtils.setTag(view, R.id.store_member_add_avatar, imageUrl);
                                    ViewFindUtils.setImageUrl(view, R.id.store_member_add_avatar, activity, imageUrl, cn.drabevex.android.R.drawable.avatar_default, true);
                                } else {
                                    ViewFindUtils.setTag(view, R.id.store_member_add_avatar, "");
                                    ViewFindUtils.setImageUrl(view, R.id.store_member_add_avatar, activity, "", cn.drabevex.android.R.drawable.avatar_default, true);
                                }
                            }
                        }
                                , new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        LogUtils.e(e, e.getMessage());

                                        // On upload failure the avatar is cleared in the same way,
                                        // which also drops any earlier uploaded URL.
                                        ViewFindUtils.setTag(view, R.id.store_member_add_avatar, "");
                                        ViewFindUtils.setImageUrl(view, R.id.store_member_add_avatar, activity, "", cn.drabevex.android.R.drawable.avatar_default, true);
                                    }
                                });
            } else {
                ToastUtils.show(activity, cn.drabevex.android.R.string.tips_upload_fail);
            }
        }
    }
}
