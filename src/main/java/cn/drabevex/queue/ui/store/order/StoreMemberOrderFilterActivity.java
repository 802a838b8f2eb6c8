/*
 * Collects order-list filter choices and returns them to the calling screen as a result. Two date
 * pickers set the start and end of a time range. Two option dialogs set the sort field and the
 * sort direction. Each choice writes readable text to its view and a machine value to the same
 * view's tag. Confirm reads only the four tags, puts them into the result intent with RESULT_OK,
 * and closes the screen.
 */
package cn.drabevex.queue.ui.store.order;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StoreMemberOrderFilterActivity extends EasyActivity {

    protected TitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_member_order_filter_activity);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_member_order_filter);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
        // The start-time picker opens on the current date taken from a fresh Calendar.
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_filter_start_time, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 日历得到对象

                Calendar c = Calendar.getInstance();

// 获取年月日

                int mYear = c.get(Calendar.YEAR);

                // Calendar.MONTH is zero-based, which is the form DatePickerDialog takes for its
                // initial month.
                int mMonth = c.get(Calendar.MONTH);

                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // 创建一个DatePickerDialog对话框实例，并将它显示出来

                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // Builds a "year-MM-dd 00:00:00" string by padding one-digit parts with a
                        // leading zero; month index 2 becomes "03" and day 7 becomes "07".
                        // Midnight makes the range start at the beginning of the chosen day.
                        String value = year + "-" + (month + 1 > 9 ? "" : "0") + (month + 1) + "-" + (dayOfMonth > 9 ? "" : "0") + dayOfMonth + " 00:00:00";
                        ViewFindUtils.setText(view, R.id.store_member_order_filter_start_time, value);
                        // The tag, not the shown text, is the value read when the filter is
                        // confirmed.
                        ViewFindUtils.setTag(view, R.id.store_member_order_filter_start_time, value);
                    }
                },
                        mYear, mMonth, mDay).show();
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_filter_end_time, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 日历得到对象

                Calendar c = Calendar.getInstance();

// 获取年月日

                int mYear = c.get(Calendar.YEAR);

                int mMonth = c.get(Calendar.MONTH);

                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // 创建一个DatePickerDialog对话框实例，并将它显示出来

                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // The end time uses 23:59:59 so the whole chosen day falls inside the
                        // range.
                        String value = year + "-" + (month + 1 > 9 ? "" : "0") + (month + 1) + "-" + (dayOfMonth > 9 ? "" : "0") + dayOfMonth + " 23:59:59";
                        ViewFindUtils.setText(view, R.id.store_member_order_filter_end_time, value);
                        ViewFindUtils.setTag(view, R.id.store_member_order_filter_end_time, value);
                    }
                },
                        mYear, mMonth, mDay).show();
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_filter_order_field, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of this list fixes the index-to-field mapping in the click handler
                // below.
                final List<String> list = new ArrayList<>();
                list.add(activity.getString(R.string.store_member_order_filter_order_field_0));
                list.add(activity.getString(R.string.store_member_order_filter_order_field_1));
                list.add(activity.getString(R.string.store_member_order_filter_order_field_2));
                EasyAlertDialogFragment.newInstance().center(true).items(list, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment fragment, int which) {
                        ViewFindUtils.setText(view, R.id.store_member_order_filter_order_field, list.get(which));
                        // Index 0 maps to PAY_TIME and 1 to EXPIRE_TIME. Any other index maps to
                        // UPDATE_TIME.
                        if (which == 0) {
                            ViewFindUtils.setTag(view, R.id.store_member_order_filter_order_field, "PAY_TIME");
                        } else if (which == 1) {
                            ViewFindUtils.setTag(view, R.id.store_member_order_filter_order_field, "EXPIRE_TIME");
                        } else {
                            ViewFindUtils.setTag(view, R.id.store_member_order_filter_order_field, "UPDATE_TIME");
                        }
                    }
                }).show(activity);
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_filter_order_asc, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> list = new ArrayList<>();
                // List position decides the direction: the first entry is sent as ASC and the
                // second as DESC.
                list.add(activity.getString(R.string.store_member_order_filter_order_asc_0));
                list.add(activity.getString(R.string.store_member_order_filter_order_asc_1));
                EasyAlertDialogFragment.newInstance().center(true).items(list, new EasyAlertDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment fragment, int which) {
                        ViewFindUtils.setText(view, R.id.store_member_order_filter_order_asc, list.get(which));
                        // Index 0 maps to ASC; any other index maps to DESC.
                        if (which == 0) {
                            ViewFindUtils.setTag(view, R.id.store_member_order_filter_order_asc, "ASC");
                        } else {
                            ViewFindUtils.setTag(view, R.id.store_member_order_filter_order_asc, "DESC");
                        }
                    }
                }).show(activity);
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_member_order_filter_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four values come from the view tags set by the pickers and dialogs, so the
                // result carries codes such as PAY_TIME and ASC rather than the shown labels.
                String startTime = ViewFindUtils.getTag(view, R.id.store_member_order_filter_start_time).toString();
                String endTime = ViewFindUtils.getTag(view, R.id.store_member_order_filter_end_time).toString();
                String orderField = ViewFindUtils.getTag(view, R.id.store_member_order_filter_order_field).toString();
                String orderAsc = ViewFindUtils.getTag(view, R.id.store_member_order_filter_order_asc).toString();
                // The result extras use the keys startTime, endTime, orderField and orderAsc,
                // which the caller reads back.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("startTime", startTime)
                        .putExtra("endTime", endTime)
                        .putExtra("orderField", orderField)
                        .putExtra("orderAsc", orderAsc));
                // The result is set before closing so the caller receives it when this screen goes
                // back.
                activity.onBackClick();
            }
        });
    }
}
