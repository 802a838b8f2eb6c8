/*
 * Builds and submits a form that creates a new queue. Each settings row keeps its display text in
 * the view and the value to submit in the view's tag. onInitData writes a default for every row,
 * and the dialogs, pickers and activity results each update a row's text and tag together. The
 * confirm button reads every tag and text field, converts the average-time unit, checks that a
 * name is given, and hands everything to confirm, which posts to QueueHttpClient.queueAdd. The
 * logo is picked, cropped square, uploaded, and its URL kept in the logo tag. The click handlers
 * rely on onInitData having seeded each tag they read through getTag().toString().
 */
package cn.drabevex.queue.ui.queue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import cn.drabevex.android.oss.OssHttpClient;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.crop.Crop;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyInputDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.imageselector.ImageSelector;
import cn.drabevex.easyandroid.ui.EasyChooseActivity;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.project.QueueProjectSettingActivity;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment whose view tags and the averageQueueUnit field together hold the form state until
 * confirm sends it.
 */
public class QueueAddFragment extends EasyFragment {

    /**
     * Request code for the reset-hour chooser; onActivityResult matches on it to read the chosen
     * name and value.
     */
    public static final int REQUEST_CODE_CHOOSE_HOUR = 1202;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.queue_add_fragment, container, false);
    }

    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loading layout id comes from the library package's R, while the form ids come from
        // the app's own R.
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.queue_add_title);
        // The back action is bound to the host activity, so pressing it leaves the whole screen
        // rather than only this fragment.
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Starts the image picker; its result arrives in onActivityResult under
        // ImageSelector.REQUEST_CODE, where the picture is cropped and then uploaded.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_logo_image, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSelector.create()
                        .askAlertShowOnce(true)
                        .askAlertContentImage(activity.getString(R.string.queue_easypermission_media_image_to_queue_logo))
                        .start(activity);
                // Called straight after start so the picker screen opens with the library's fade
                // animation instead of the default transition.
                activity.overridePendingTransition(cn.drabevex.android.R.anim.easy_fade_in, cn.drabevex.android.R.anim.easy_fade_out);
            }
        });

        // Selecting minutes swaps the two radio icons and stores "m"; confirm reads
        // averageQueueUnit to decide which time field counts. The minutes field's focus listener
        // also triggers this handler through performClick.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_average_queue_unit_m, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewFindUtils.setImageResource(view, R.id.queue_add_average_queue_unit_m, cn.drabevex.android.R.drawable.ic_radio_checked);
                ViewFindUtils.setImageResource(view, R.id.queue_add_average_queue_unit_s, cn.drabevex.android.R.drawable.ic_radio_normal);
                averageQueueUnit = "m";
            }
        });

        // Mirror of the minutes handler: marks seconds as checked and stores "s", so confirm
        // converts the seconds field into minutes.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_average_queue_unit_s, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewFindUtils.setImageResource(view, R.id.queue_add_average_queue_unit_s, cn.drabevex.android.R.drawable.ic_radio_checked);
                ViewFindUtils.setImageResource(view, R.id.queue_add_average_queue_unit_m, cn.drabevex.android.R.drawable.ic_radio_normal);
                averageQueueUnit = "s";
            }
        });

        // Opens the project settings screen with the current scene and the project value held in
        // the tag, so the screen can start from the current choice; the result comes back under
        // QueueProjectSettingActivity.REQUEST_CODE.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_queue_project, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivityForResult(new Intent(activity, QueueProjectSettingActivity.class)
                                .putExtra("queueScene", StoreUtils.getQueueScene(activity))
                                .putExtra("queueProject", ViewFindUtils.getTag(view, R.id.queue_add_queue_project).toString()),
                        QueueProjectSettingActivity.REQUEST_CODE);
            }
        });

        // Only store managers can change the fence; for anyone else the click is ignored. Dialog
        // indexes are matched by position below: 0, 1 and 2 give 10, 50 and 100, 3 opens a custom
        // input, and 4 gives -1. Reordering the items list would change which value each row sets.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_location_fence, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreManage(activity)) return;

                List<CharSequence> items = new ArrayList<>();
                items.add(QueueUtils.getLocationFenceTipText(activity, "10"));
                items.add(QueueUtils.getLocationFenceTipText(activity, "50"));
                items.add(QueueUtils.getLocationFenceTipText(activity, "100"));
                items.add(activity.getString(R.string.queue_add_location_fence_hint_input));
                items.add(QueueUtils.getLocationFenceTipText(activity, "-1"));
                EasyAlertDialogFragment.newInstance().center(true)
                        .title(activity.getString(R.string.queue_add_location_fence).replace("：", ""))
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                // Each preset branch writes the label and the string value
                                // together, so the label shown always matches the submitted tag.
                                if(which == 0) {
                                    ViewFindUtils.setText(view, R.id.queue_add_location_fence, QueueUtils.getLocationFenceTipText(activity, "10"));
                                    ViewFindUtils.setTag(view, R.id.queue_add_location_fence, "10");
                                }
                                if(which == 1) {
                                    ViewFindUtils.setText(view, R.id.queue_add_location_fence, QueueUtils.getLocationFenceTipText(activity, "50"));
                                    ViewFindUtils.setTag(view, R.id.queue_add_location_fence, "50");
                                }
                                if(which == 2) {
                                    ViewFindUtils.setText(view, R.id.queue_add_location_fence, QueueUtils.getLocationFenceTipText(activity, "100"));
                                    ViewFindUtils.setTag(view, R.id.queue_add_location_fence, "100");
                                }
                                if(which == 3) {
                                    // Custom length: a second dialog asks for a number; cancelling
                                    // leaves the current fence unchanged.
                                    EasyInputDialogFragment.newInstance().center(true)
                                            .title(R.string.queue_add_location_fence)
                                            .hint(R.string.queue_add_location_fence_hint_input)
                                            .positiveButton(cn.drabevex.android.R.string.dialog_ok, new EasyInputDialogFragment.OnClickListener() {
                                                @Override
                                                public void onClick(EasyInputDialogFragment dialog, EditText editText) {
                                                    // Empty input is ignored, and the row keeps its
                                                    // previous text and tag.
                                                    String length = editText.getText().toString();
                                                    if(!TextUtils.isEmpty(length)) {
                                                        try {
                                                            // Text that is not an integer throws here; the empty
                                                            // catch leaves the fence as it was.
                                                            int value = Integer.parseInt(length);
                                                            // Zero or negative input is turned into -1, the same
                                                            // value as the last list option. For example "0" or
                                                            // "-5" becomes -1, while "30" stays 30.
                                                            if(value <= 0) value = -1;
                                                            ViewFindUtils.setText(view, R.id.queue_add_location_fence, QueueUtils.getLocationFenceTipText(activity, value + ""));
                                                            // The tag here is an Integer, not a String as in the
                                                            // preset branches; confirm calls toString on it, so
                                                            // 30 is sent as "30" either way.
                                                            ViewFindUtils.setTag(view, R.id.queue_add_location_fence, value);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }
                                            }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null)
                                            .show(activity);
                                }
                                if(which == 4) {
                                    ViewFindUtils.setText(view, R.id.queue_add_location_fence, QueueUtils.getLocationFenceTipText(activity, "-1"));
                                    ViewFindUtils.setTag(view, R.id.queue_add_location_fence, "-1");
                                }
                            }
                        })
                        .show(activity);
            }
        });

        // Managers only. Item 0 is the "_1" text and item 1 the "_0" text, and both have the
        // scene's nickname word put in place of {nickname}.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_use_nick_name, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreManage(activity)) return;

                List<CharSequence> items = new ArrayList<CharSequence>();
                items.add(activity.getString(R.string.queue_add_use_nick_name_1).replace("{nickname}", StoreUtils.getQueueSceneString(activity, "queue_scene_nickname")));
                items.add(activity.getString(R.string.queue_add_use_nick_name_0).replace("{nickname}", StoreUtils.getQueueSceneString(activity, "queue_scene_nickname")));
                EasyAlertDialogFragment.newInstance().center(true)
                        .title(activity.getString(R.string.queue_add_use_nick_name).replace("：", "").replace("{nickname}", StoreUtils.getQueueSceneString(activity, "queue_scene_nickname")))
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                ViewFindUtils.setText(view, R.id.queue_add_use_nick_name, items.get(which));
                                // The tag is the inverse of the index: choosing item 0 stores "1"
                                // and item 1 stores "0". The same mapping is used by the phone,
                                // receive and calling-SMS rows.
                                ViewFindUtils.setTag(view, R.id.queue_add_use_nick_name, which == 1 ? "0" : "1");
                            }
                        })
                        .show(activity);
            }
        });

        // Managers only; a two-option yes/no row using the same inverted index-to-tag mapping as
        // the nickname row.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_use_phone, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreManage(activity)) return;

                List<CharSequence> items = new ArrayList<CharSequence>();
                items.add(activity.getString(R.string.queue_add_use_phone_1));
                items.add(activity.getString(R.string.queue_add_use_phone_0));
                EasyAlertDialogFragment.newInstance().center(true)
                        .title(activity.getString(R.string.queue_add_use_phone).replace("：", ""))
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                ViewFindUtils.setText(view, R.id.queue_add_use_phone, items.get(which));
                                ViewFindUtils.setTag(view, R.id.queue_add_use_phone, which == 1 ? "0" : "1");
                            }
                        })
                        .show(activity);
            }
        });

        // The picked time is shown after the current-day label, while the tag keeps only the bare
        // "HH:mm" that confirm sends.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_start_hour, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(new OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(String time) {
                        ViewFindUtils.setText(view, R.id.queue_add_start_hour, activity.getString(R.string.queue_add_cur_day) + time);
                        ViewFindUtils.setTag(view, R.id.queue_add_start_hour, time);
                    }
                });
            }
        });

        // The end label is worked out only when the end time is picked, by comparing against the
        // start tag at that moment. If QueueUtils.isCrossDayBusiness says the range crosses
        // midnight, the next-day label is shown, otherwise the current-day label.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_end_hour, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(new OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(String time) {
                        String startHour = ViewFindUtils.getTag(view, R.id.queue_add_start_hour).toString();
                        ViewFindUtils.setText(view, R.id.queue_add_end_hour, (QueueUtils.isCrossDayBusiness(startHour, time) ? activity.getString(R.string.queue_add_next_day) : activity.getString(R.string.queue_add_cur_day)) + time);
                        ViewFindUtils.setTag(view, R.id.queue_add_end_hour, time);
                    }
                });
            }
        });

        // Managers only. Builds two parallel lists, submitted values and display names, and hands
        // them to EasyChooseActivity; the chosen pair returns under REQUEST_CODE_CHOOSE_HOUR.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_reset_hour, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreManage(activity)) return;

                List<String> values = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                // Runs from -1 to 23 inclusive, giving 25 entries: "-1" first, then each whole
                // hour. Hours under 10 get a leading zero, for example 7 gives "07:00" and 15
                // gives "15:00".
                for (int i = -1; i < 24; i++) {
                    if(i == -1) {
                        values.add("-1");
                        names.add(activity.getString(R.string.queue_add_reset_hour_0));
                    } else {
                        if(i < 10) {
                            values.add("0" + i + ":00");
                            names.add(activity.getString(R.string.queue_add_reset_hour_1).replace("{hour}", "0" + i + ":00"));
                        } else {
                            values.add(i + ":00");
                            names.add(activity.getString(R.string.queue_add_reset_hour_1).replace("{hour}", i + ":00"));
                        }
                    }
                }

                // Both lists are passed as JSON strings, so index i of names labels index i of
                // values; the chooser returns them as chooseName and chooseValue.
                activity.startActivityForResult(new Intent(activity, EasyChooseActivity.class)
                        .putExtra("title", activity.getString(R.string.queue_add_reset_hour).replace("：", ""))
                        .putExtra("chooseType", "dapingStyle")
                        .putExtra("names", GsonUtils.toJson(names))
                        .putExtra("values", GsonUtils.toJson(values))
                        , REQUEST_CODE_CHOOSE_HOUR);
            }
        });

        // Managers only; a yes/no row where item 0 stores "1" and item 1 stores "0".
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_receive_multiple, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreManage(activity)) return;

                List<CharSequence> items = new ArrayList<CharSequence>();
                items.add(activity.getString(R.string.queue_add_receive_multiple_1));
                items.add(activity.getString(R.string.queue_add_receive_multiple_0));
                EasyAlertDialogFragment.newInstance().center(true)
                        .title(activity.getString(R.string.queue_add_receive_multiple).replace("：", ""))
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                ViewFindUtils.setText(view, R.id.queue_add_receive_multiple, items.get(which));
                                ViewFindUtils.setTag(view, R.id.queue_add_receive_multiple, which == 1 ? "0" : "1");
                            }
                        })
                        .show(activity);
            }
        });

        // Managers only; the same two-item inverted mapping as the rows above.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_receive_by_customer, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreManage(activity)) return;

                List<CharSequence> items = new ArrayList<CharSequence>();
                items.add(activity.getString(R.string.queue_add_receive_by_customer_1));
                items.add(activity.getString(R.string.queue_add_receive_by_customer_0));
                EasyAlertDialogFragment.newInstance().center(true)
                        .title(activity.getString(R.string.queue_add_receive_by_customer).replace("：", ""))
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                ViewFindUtils.setText(view, R.id.queue_add_receive_by_customer, items.get(which));
                                ViewFindUtils.setTag(view, R.id.queue_add_receive_by_customer, which == 1 ? "0" : "1");
                            }
                        })
                        .show(activity);
            }
        });

        // Needs both the VIP check and the manager check; either failing ignores the click.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_sms_on_waiting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreOwnerVip(activity)) return;
                if(!StoreUtils.isStoreManage(activity)) return;

                // Five options in index order; unlike the yes/no rows, their position is itself
                // the submitted value.
                List<CharSequence> items = new ArrayList<CharSequence>();
                items.add(activity.getString(R.string.queue_add_sms_on_waiting_0));
                items.add(activity.getString(R.string.queue_add_sms_on_waiting_1));
                items.add(activity.getString(R.string.queue_add_sms_on_waiting_2));
                items.add(activity.getString(R.string.queue_add_sms_on_waiting_3));
                items.add(activity.getString(R.string.queue_add_sms_on_waiting_4));
                EasyAlertDialogFragment.newInstance().center(true)
                        .title(activity.getString(R.string.queue_add_sms_on_waiting).replace("：", ""))
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                ViewFindUtils.setText(view, R.id.queue_add_sms_on_waiting, items.get(which));
                                // The tag is the index as a string, "0" to "4", with no inversion.
                                ViewFindUtils.setTag(view, R.id.queue_add_sms_on_waiting, which + "");
                            }
                        })
                        .show(activity);
            }
        });

        // Same VIP and manager checks as the waiting-SMS row, but with the two-item inverted
        // yes/no mapping.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_sms_on_calling, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StoreUtils.isStoreOwnerVip(activity)) return;
                if(!StoreUtils.isStoreManage(activity)) return;

                List<CharSequence> items = new ArrayList<CharSequence>();
                items.add(activity.getString(R.string.queue_add_sms_on_calling_1));
                items.add(activity.getString(R.string.queue_add_sms_on_calling_0));
                EasyAlertDialogFragment.newInstance().center(true)
                        .title(activity.getString(R.string.queue_add_sms_on_calling).replace("：", ""))
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment dialog, int which) {
                                ViewFindUtils.setText(view, R.id.queue_add_sms_on_calling, items.get(which));
                                ViewFindUtils.setTag(view, R.id.queue_add_sms_on_calling, which == 1 ? "0" : "1");
                            }
                        })
                        .show(activity);
            }
        });

        // Reads free text from the edit fields and the chosen values from the row tags, converts
        // the average queue time by unit, checks that a name is given, then submits.
        ViewFindUtils.setOnClickListener(view, R.id.queue_add_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ViewFindUtils.getText(view, R.id.queue_add_name).toString();
                String prefix = ViewFindUtils.getText(view, R.id.queue_add_prefix).toString();
                String numberStart = ViewFindUtils.getText(view, R.id.queue_add_number_start).toString();
                String numberZerofill = ViewFindUtils.getText(view, R.id.queue_add_number_zerofill).toString();
                String logo = ViewFindUtils.getTag(view, R.id.queue_add_logo_image).toString();
                String queueProject = ViewFindUtils.getTag(view, R.id.queue_add_queue_project).toString();
                String locationFence = ViewFindUtils.getTag(view, R.id.queue_add_location_fence).toString();
                String useNickName = ViewFindUtils.getTag(view, R.id.queue_add_use_nick_name).toString();
                String usePhone = ViewFindUtils.getTag(view, R.id.queue_add_use_phone).toString();
                String receiveMultiple = ViewFindUtils.getTag(view, R.id.queue_add_receive_multiple).toString();
                String receiveByCustomer = ViewFindUtils.getTag(view, R.id.queue_add_receive_by_customer).toString();
                String smsOnWaiting = ViewFindUtils.getTag(view, R.id.queue_add_sms_on_waiting).toString();
                String smsOnCalling = ViewFindUtils.getTag(view, R.id.queue_add_sms_on_calling).toString();
                String startHour = ViewFindUtils.getTag(view, R.id.queue_add_start_hour).toString();
                String endHour = ViewFindUtils.getTag(view, R.id.queue_add_end_hour).toString();
                String resetHour = ViewFindUtils.getTag(view, R.id.queue_add_reset_hour).toString();
                String desc = ViewFindUtils.getText(view, R.id.queue_add_desc).toString();
                String averageQueueTimeM = ViewFindUtils.getText(view, R.id.queue_add_average_queue_time_m).toString();
                String averageQueueTimeS = ViewFindUtils.getText(view, R.id.queue_add_average_queue_time_s).toString();
                // With "s" selected, a seconds value is turned into minutes with two decimals. For
                // example 90 becomes 90 / 60 = 1.5, formatted as "1.50". If the seconds text
                // cannot be parsed, the minutes field text is kept as typed. The fixed locale
                // keeps the decimal separator the same whatever the device locale is.
                if(TextUtils.equals(averageQueueUnit, "s")) {
                    if(!TextUtils.isEmpty(averageQueueTimeS)) {
                        // seconds are also sent converted to minutes
                        try {
                            averageQueueTimeM = String.format(Locale.CHINA, "%.2f", Float.parseFloat(averageQueueTimeS) / 60);
                        } catch (NumberFormatException e) {
                        }
                    }
                } else {
                    // Any unit other than "s", including an unset one, counts as minutes and
                    // clears the seconds value so only minutes is sent.
                    averageQueueTimeS = "";
                }
                String limitPeopleQty = ViewFindUtils.getText(view, R.id.queue_add_limit_people_qty).toString();

                // The name is the only field checked here. If it is empty, a notice is shown, the
                // name field gets focus, and nothing is submitted.
                if(TextUtils.isEmpty(name)) {
                    EasyAlertDialogFragment.newInstance().center(true)
                            .title(cn.drabevex.android.R.string.dialog_notice)
                            .message(R.string.queue_add_name_hint)
                            .positiveButton(cn.drabevex.android.R.string.dialog_know, null)
                            .show(activity);
                    ViewFindUtils.findView(view, R.id.queue_add_name).requestFocus();
                    return;
                }

                // remark is always sent empty from this form. Arguments must follow confirm's
                // order, where smsOnCalling comes before smsOnWaiting.
                confirm(activity, name, logo, desc, queueProject, prefix, numberStart, numberZerofill, startHour, endHour, locationFence, useNickName, usePhone, resetHour, receiveMultiple, receiveByCustomer, smsOnCalling, smsOnWaiting, "", averageQueueTimeM, averageQueueTimeS, limitPeopleQty);
            }
        });

        // Focusing the minutes field clicks the minutes radio, so typing into a field also selects
        // its unit.
        ViewFindUtils.setOnFocusChangeListener(view, R.id.queue_add_average_queue_time_m, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) ViewFindUtils.findView(view, R.id.queue_add_average_queue_unit_m).performClick();
            }
        });

        // Same coupling for the seconds field and its radio.
        ViewFindUtils.setOnFocusChangeListener(view, R.id.queue_add_average_queue_time_s, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) ViewFindUtils.findView(view, R.id.queue_add_average_queue_unit_s).performClick();
            }
        });

        // Puts a red asterisk before the name label to mark it as required, matching the
        // empty-name check on confirm.
        ViewFindUtils.setText(view, R.id.queue_add_name_title, new Spanny("*", new ForegroundColorSpan(Color.parseColor("#ff5353"))).append(activity.getString(R.string.queue_add_name)));
        // The nickname row title uses the scene's nickname word in place of {nickname}, the same
        // way the dialog items do.
        ViewFindUtils.setText(view, R.id.queue_add_use_nick_name_title, activity.getString(R.string.queue_add_use_nick_name).replace("{nickname}",  StoreUtils.getQueueSceneString(activity, "queue_scene_nickname")));
    }

    /**
     * Holds "m" or "s" as set by the unit radios; it stays null until onInitData clicks the
     * minutes radio. confirm treats any value other than "s" as minutes.
     */
    protected String averageQueueUnit;

    /**
     * Shows a submitting dialog, sends every field through QueueHttpClient.queueAdd, and handles
     * the reply as an EasyBaseEvent. On code 0 it sets RESULT_OK and leaves the screen so the
     * caller can see a queue was added. Any other code keeps the form open and logs the message.
     * The server message is shown as a toast in both cases.
     */
    public void confirm(final EasyActivity activity, String name, String logo, String desc, String queueProject, String prefix, String numberStart, String numberZerofill, String startHour, String endHour, String locationFence, String useNickName, String usePhone, String resetHour, String receiveMultiple, String receiveByCustomer, String smsOnCalling, String smsOnWaiting, String remark, String averageQueueTimeM, String averageQueueTimeS, String limitPeopleQty) {
        // The loading dialog is closed by dismissCurrent in both the event and the error callback,
        // so neither path leaves it on screen.
        LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_submitting).show(activity);
        QueueHttpClient.queueAdd(activity, name, logo, desc, queueProject, prefix, numberStart, numberZerofill, startHour, endHour, locationFence, useNickName, usePhone, resetHour, receiveMultiple, receiveByCustomer, smsOnCalling, smsOnWaiting, remark, averageQueueTimeM, averageQueueTimeS, limitPeopleQty)
                .observeToEasyBase()
                .subscribe(new Consumer<EasyBaseEvent>() {
                    @Override
                    public void accept(EasyBaseEvent event) throws Throwable {
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, event.message);
                        // Only code 0 counts as success; the form values stay as they were for
                        // another try.
                        if(event.code == 0) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.onBackClick();
                        } else {
                            LogUtils.e(event.message);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Throwable {
                        // On a request error the loading dialog is closed and the throwable's
                        // message is shown; the form stays as it was.
                        LoadingDialogFragment.dismissCurrent(activity);
                        ToastUtils.show(activity, e.getMessage());
                    }
                });
    }

    /**
     * Seeds every row's text and tag with defaults so that the click handlers and confirm can read
     * the tags. Each default text is the option whose dialog index maps to the same tag; for
     * example the phone text "_0" is item 1, which stores "0".
     */
    @Override
    public void onInitData() {
        // The tag holds the full store logo URL while the image shows the small version; unless a
        // new logo is uploaded, the full URL is submitted.
        ViewFindUtils.setTag(view, R.id.queue_add_logo_image, StoreUtils.getStoreLogo(activity));
        ViewFindUtils.setImageUrl(view, R.id.queue_add_logo_image, activity, StoreUtils.getStoreLogoSmall(activity), cn.drabevex.android.R.drawable.image_default_circle, true);
        ViewFindUtils.setText(view, R.id.queue_add_desc, "");
        ViewFindUtils.setText(view, R.id.queue_add_queue_project, "");
        ViewFindUtils.setTag(view, R.id.queue_add_queue_project, "");
        ViewFindUtils.setText(view, R.id.queue_add_location_fence, QueueUtils.getLocationFenceTipText(activity, "-1"));
        ViewFindUtils.setTag(view, R.id.queue_add_location_fence, "-1");
        // The text is looked up by resource name through ResourceUtils, and the nickname word is
        // put in place of {nickname} as in the dialog.
        ViewFindUtils.setText(view, R.id.queue_add_use_nick_name, activity.getString(ResourceUtils.getStringId(activity, "queue_add_use_nick_name_0")).replace("{nickname}", StoreUtils.getQueueSceneString(activity, "queue_scene_nickname")));
        ViewFindUtils.setTag(view, R.id.queue_add_use_nick_name, "0");
        ViewFindUtils.setText(view, R.id.queue_add_use_phone, ResourceUtils.getStringId(activity, "queue_add_use_phone_0"));
        ViewFindUtils.setTag(view, R.id.queue_add_use_phone, "0");
        // Default hours are 08:00 to 22:00, both with the current-day label because this range
        // does not cross midnight.
        ViewFindUtils.setText(view, R.id.queue_add_start_hour, activity.getString(R.string.queue_add_cur_day) + "08:00");
        ViewFindUtils.setTag(view, R.id.queue_add_start_hour, "08:00");
        ViewFindUtils.setText(view, R.id.queue_add_end_hour, activity.getString(R.string.queue_add_cur_day) + "22:00");
        ViewFindUtils.setTag(view, R.id.queue_add_end_hour, "22:00");
        // The daily reset defaults to 00:00, using the same label format the reset chooser builds.
        ViewFindUtils.setText(view, R.id.queue_add_reset_hour, activity.getString(R.string.queue_add_reset_hour_1).replace("{hour}", "00:00"));
        ViewFindUtils.setTag(view, R.id.queue_add_reset_hour, "00:00");
        ViewFindUtils.setText(view, R.id.queue_add_receive_multiple, ResourceUtils.getStringId(activity, "queue_add_receive_multiple_0"));
        ViewFindUtils.setTag(view, R.id.queue_add_receive_multiple, "0");
        ViewFindUtils.setText(view, R.id.queue_add_receive_by_customer, ResourceUtils.getStringId(activity, "queue_add_receive_by_customer_1"));
        ViewFindUtils.setTag(view, R.id.queue_add_receive_by_customer, "1");
        ViewFindUtils.setText(view, R.id.queue_add_sms_on_waiting, ResourceUtils.getStringId(activity, "queue_add_sms_on_waiting_0"));
        ViewFindUtils.setTag(view, R.id.queue_add_sms_on_waiting, "0");
        ViewFindUtils.setText(view, R.id.queue_add_sms_on_calling, ResourceUtils.getStringId(activity, "queue_add_sms_on_calling_0"));
        ViewFindUtils.setTag(view, R.id.queue_add_sms_on_calling, "0");
        // performClick runs the minutes radio handler, which sets averageQueueUnit to "m" and
        // updates both icons.
        ViewFindUtils.findView(view, R.id.queue_add_average_queue_unit_m).performClick();
        // The default average wait is 3 in the minutes field.
        ViewFindUtils.setText(view, R.id.queue_add_average_queue_time_m, "3");
    }

    /**
     * Sends each returning result to its row by request code; results that are not RESULT_OK are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reset-hour name and value come back separately, so the label and the submitted tag
        // are set from each.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_HOUR) {
            ViewFindUtils.setText(view, R.id.queue_add_reset_hour, BundleUtils.getExtra(data, "chooseName", ""));
            ViewFindUtils.setTag(view, R.id.queue_add_reset_hour, BundleUtils.getExtra(data, "chooseValue", ""));
        } else if(requestCode == QueueProjectSettingActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            ViewFindUtils.setText(view, R.id.queue_add_queue_project, BundleUtils.getExtra(data, "queueProject", ""));
            ViewFindUtils.setTag(view, R.id.queue_add_queue_project, BundleUtils.getExtra(data, "queueProject", ""));
        } else if(requestCode == ImageSelector.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> selectPathList = ImageSelector.getSelectFilePathList(activity, data);
            Crop.of(activity, new File(selectPathList.get(0))).asSquare().start(activity);
        } else if(resultCode == Activity.RESULT_OK && requestCode == 10021) {
            if(data != null) {
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_uploading).show(activity);
                String path = Crop.getOutputFilePath(data);
                // The upload runs on the io scheduler and its result is delivered on the main
                // thread, where the view can be updated. The callback receives the uploaded image
                // URL.
                OssHttpClient.uploadFile(activity, "pics", path)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String imageUrl) throws Throwable {
                                LoadingDialogFragment.dismissCurrent(activity);
                                // A non-empty URL becomes both the tag and the displayed image. An
                                // empty URL clears the tag and shows the default circle, so an
                                // empty logo is submitted, not the store logo.
                                if(!TextUtils.isEmpty(imageUrl)) {
                                    ViewFindUtils.setTag(view, R.id.queue_add_logo_image, imageUrl);
                                    ViewFindUtils.setImageUrl(view, R.id.queue_add_logo_image, activity, imageUrl, cn.drabevex.android.R.drawable.image_default_circle, true);
                                } else {
                                    ViewFindUtils.setTag(view, R.id.queue_add_logo_image, "");
                                    ViewFindUtils.setImageUrl(view, R.id.queue_add_logo_image, activity, "", cn.drabevex.android.R.drawable.image_default_circle, true);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Throwable {
                                // On upload error the loading dialog is closed, the error is
                                // logged, and the logo is cleared the same way as for an empty
                                // URL.
                                LoadingDialogFragment.dismissCurrent(activity);
                                LogUtils.e(e, e.getMessage());
                                ViewFindUtils.setTag(view, R.id.queue_add_logo_image, "");
                                ViewFindUtils.setImageUrl(view, R.id.queue_add_logo_image, activity, "", cn.drabevex.android.R.drawable.image_default_circle, true);
                            }
                        });
            } else {
                // With no result data there is nothing to upload, so only a failure toast is shown
                // and the logo stays as it was.
                ToastUtils.show(activity, cn.drabevex.android.R.string.tips_upload_fail);
            }
        }
    }

    /**
     * Opens a 24-hour time picker that starts at the current clock time, not at the row's stored
     * value. The listener is called only when a time is set, never on cancel.
     */
    protected void showTimePicker(final OnTimeSelectedListener listener) {
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        final TimePickerDialog timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view1, int hourOfDay, int minute1) {
                // Zero-pads both parts to "HH:mm", for example 9 and 5 give "09:05". Locale.US
                // keeps the digits ASCII, matching the format of the default tags.
                String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute1);
                listener.onTimeSelected(time);
            }
        }, hour, minute, true);
        timePickerDialog.show();
    }

    /**
     * Callback that receives the picked time as an "HH:mm" string; the start and end rows each
     * supply their own.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(String time);
    }

}
