/*
 * Lets a store manager choose filters (queue, date range, receive type, receive state) and export
 * the matching queue records to an .xlsx spreadsheet. Each filter view shows a readable label and
 * keeps the value sent to the server in its view tag. onInitData, the pickers, the dialogs and
 * onActivityResult write those tags, and the confirm handler reads them. On confirm, a background
 * RxJava job pages through ReceiveHttpClient results 200 at a time and fills an Apache POI sheet.
 * It writes the sheet to a cache temp file and copies that into the public Documents folder, and
 * the main thread then offers to open it.
 */
package cn.drabevex.queue.ui.store.export;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.util.file.CacheUtils;
import cn.drabevex.easyandroid.util.file.FileUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.util.system.ActivityUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.view.loadinglayout.LoadingLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.Queue;
import cn.drabevex.queue.ui.queue.QueueManageActivity;
import cn.drabevex.queue.ui.receive.Receive;
import cn.drabevex.queue.ui.receive.ReceiveHttpClient;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreUtils;

import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Export form screen; it uses the activity and view members inherited from EasyFragment
 * throughout, including inside the background job.
 */
public class StoreDataExportFragment extends EasyFragment {

    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;

    /**
     * Public Documents directory, set in onViewCreated; joined with exportFileName it forms both
     * the path shown on screen and the copy destination.
     */
    protected String exportFileDir;
    /**
     * "Export_" plus a yyyyMMddHHmmss timestamp plus ".xlsx", computed once per view creation, so
     * every export started from the same screen uses this one name for the temp file and the
     * destination.
     */
    protected String exportFileName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_data_export_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading layout id comes from the shared library's resources, not this module's R.
        mLoadingLayout = ViewFindUtils.findView(view, cn.drabevex.android.R.id.loading_layout);
        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.store_data_export_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));

        // Queue filter: opens the queue manager in choose mode, and onActivityResult later sets
        // this view's label and tag from the queue that was picked.
        ViewFindUtils.setOnClickListener(view, R.id.store_data_export_queue_id, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "STORE_DATA_EXPORT_CLICK", "STORE_DATA_EXPORT_QUEUE_ID");
                activity.startActivityForResult(new Intent(activity, QueueManageActivity.class).putExtra("action", "choose"), QueueManageActivity.REQUEST_CODE);
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_data_export_start_date, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "STORE_DATA_EXPORT_CLICK", "STORE_DATA_EXPORT_START_DATE");
                // The picker always opens on today's date, not on the date chosen before.
                java.util.Calendar c = java.util.Calendar.getInstance();
                int y = c.get(java.util.Calendar.YEAR);
                int m = c.get(java.util.Calendar.MONTH);
                int d = c.get(java.util.Calendar.DAY_OF_MONTH);
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // Zero-pads month and day so the tag is always yyyy-MM-dd; DatePicker
                        // months are 0-based, so monthOfYear 2 with dayOfMonth 7 gives "-03-07",
                        // while monthOfYear 9 with dayOfMonth 10 gives "-10-10" with no padding.
                        String mtext = monthOfYear + 1 > 9 ? "" : "0";
                        String dtext = dayOfMonth > 9 ? "" : "0";
                        String value = year + "-" + mtext + (monthOfYear + 1) + "-" + dtext + dayOfMonth;
                        ViewFindUtils.setText(view, R.id.store_data_export_start_date, value);
                        // The tag, not the text, is what the export job sends as the start date.
                        ViewFindUtils.setTag(view, R.id.store_data_export_start_date, value);
                    }
                }, y, m, d).show();
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.store_data_export_end_date, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "STORE_DATA_EXPORT_CLICK", "STORE_DATA_EXPORT_END_DATE");
                java.util.Calendar c = java.util.Calendar.getInstance();
                int y = c.get(java.util.Calendar.YEAR);
                int m = c.get(java.util.Calendar.MONTH);
                int d = c.get(java.util.Calendar.DAY_OF_MONTH);
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        String mtext = monthOfYear + 1 > 9 ? "" : "0";
                        String dtext = dayOfMonth > 9 ? "" : "0";
                        // Same zero-padded yyyy-MM-dd form as the start date, so both date filters
                        // reach the server in one format.
                        String value = year + "-" + mtext + (monthOfYear + 1) + "-" + dtext + dayOfMonth;
                        ViewFindUtils.setText(view, R.id.store_data_export_end_date, value);
                        ViewFindUtils.setTag(view, R.id.store_data_export_end_date, value);
                    }
                }, y, m, d).show();
            }
        });
        // Receive type filter; the tag holds the server code: empty for all, "1" for customer, "2"
        // for employee.
        ViewFindUtils.setOnClickListener(view, R.id.store_data_export_receive_type, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "STORE_DATA_EXPORT_CLICK", "STORE_DATA_EXPORT_RECEIVE_TYPE");
                List<CharSequence> items = new ArrayList<>();
                items.add(activity.getString(R.string.store_data_export_receive_type_all));
                items.add(activity.getString(R.string.store_data_export_receive_type_customer));
                items.add(activity.getString(R.string.store_data_export_receive_type_employee));
                EasyAlertDialogFragment.newInstance()
                        .center(true)
                        .title(R.string.store_data_export_receive_type)
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment alertDialogFragment, int position) {
                                // Positions follow the order of the items list built above, so
                                // reordering that list requires changing these branches too.
                                if (position == 0) {
                                    ViewFindUtils.setText(view, R.id.store_data_export_receive_type, R.string.store_data_export_receive_type_all);
                                    ViewFindUtils.setTag(view, R.id.store_data_export_receive_type, "");
                                }
                                if (position == 1) {
                                    ViewFindUtils.setText(view, R.id.store_data_export_receive_type, R.string.store_data_export_receive_type_customer);
                                    ViewFindUtils.setTag(view, R.id.store_data_export_receive_type, "1");
                                }
                                if (position == 2) {
                                    ViewFindUtils.setText(view, R.id.store_data_export_receive_type, R.string.store_data_export_receive_type_employee);
                                    ViewFindUtils.setTag(view, R.id.store_data_export_receive_type, "2");
                                }
                            }
                        })
                        .show(activity);
            }
        });
        // Receive state filter; tags are empty for all, "0" for cancelled, "4" for confirmed and
        // "5" for passed, and the export later uses states 0 and 5 to decide which time column
        // receives the processing time.
        ViewFindUtils.setOnClickListener(view, R.id.store_data_export_receive_state, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "STORE_DATA_EXPORT_CLICK", "STORE_DATA_EXPORT_RECEIVE_STATE");
                List<CharSequence> items = new ArrayList<>();
                items.add(activity.getString(R.string.store_data_export_receive_state_all));
                items.add(activity.getString(R.string.store_data_export_receive_state_cancel));
                items.add(activity.getString(R.string.store_data_export_receive_state_confirm));
                items.add(activity.getString(R.string.store_data_export_receive_state_pass));
                EasyAlertDialogFragment.newInstance()
                        .center(true)
                        .title(R.string.store_data_export_receive_state)
                        .items(items, new EasyAlertDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment alertDialogFragment, int position) {
                                if (position == 0) {
                                    ViewFindUtils.setText(view, R.id.store_data_export_receive_state, R.string.store_data_export_receive_state_all);
                                    ViewFindUtils.setTag(view, R.id.store_data_export_receive_state, "");
                                }
                                if (position == 1) {
                                    ViewFindUtils.setText(view, R.id.store_data_export_receive_state, R.string.store_data_export_receive_state_cancel);
                                    ViewFindUtils.setTag(view, R.id.store_data_export_receive_state, "0");
                                }
                                if (position == 2) {
                                    ViewFindUtils.setText(view, R.id.store_data_export_receive_state, R.string.store_data_export_receive_state_confirm);
                                    ViewFindUtils.setTag(view, R.id.store_data_export_receive_state, "4");
                                }
                                if (position == 3) {
                                    ViewFindUtils.setText(view, R.id.store_data_export_receive_state, R.string.store_data_export_receive_state_pass);
                                    ViewFindUtils.setTag(view, R.id.store_data_export_receive_state, "5");
                                }
                            }
                        })
                        .show(activity);
            }
        });
        // Starts the export; it returns without doing anything unless both StoreUtils checks pass.
        ViewFindUtils.setOnClickListener(view, R.id.store_data_export_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StoreUtils.isStoreOwnerVip(activity)) {
                    return;
                }
                if (!StoreUtils.isStoreManage(activity)) {
                    return;
                }
                // The loading dialog stays up until one of the two subscribers below dismisses it.
                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                // Observable.just(1) only triggers the map once; all file and network work runs
                // inside it on an io thread because of subscribeOn, and results come back on the
                // main thread.
                Observable.just(1).map(new Function<Integer, EasyBaseEvent>() {
                    @Override
                    public EasyBaseEvent apply(Integer integer) throws Throwable {
                        // Final destination; the workbook is first built against a file in the app
                        // cache and copied here only after every page has loaded, so a run that
                        // throws copies nothing here.
                        File outputFile = new File(exportFileDir + File.separator + exportFileName);
                        File tempFile = new File(CacheUtils.getCacheTmpDir(activity) + File.separator + exportFileName);
                        FileUtils.mkDirs(activity, tempFile.getParentFile());
                        if (!tempFile.exists()) {
                            tempFile.createNewFile();
                        }
                        // Writes empty text into the temp file, so it holds no content from an
                        // earlier export before the workbook is written.
                        FileUtils.writeTextFile(activity, "", tempFile);
                        // The whole workbook stays in memory until the paging loop finishes and is
                        // written to disk in one step afterwards.
                        Workbook workbook = new XSSFWorkbook();
                        Sheet sheet = workbook.createSheet("数据导出");
                        // POI column widths are in 1/256 of a character: 5 * 768 = 3840 is about
                        // 15 characters, 10 * 768 about 30, and 5 * 1280 = 6400 about 25 for the
                        // four time columns.
                        sheet.setColumnWidth(0, 5 * 768);
                        sheet.setColumnWidth(1, 5 * 768);
                        sheet.setColumnWidth(2, 5 * 768);
                        sheet.setColumnWidth(3, 5 * 768);
                        sheet.setColumnWidth(4, 10 * 768);
                        sheet.setColumnWidth(5, 5 * 768);
                        sheet.setColumnWidth(6, 5 * 1280);
                        sheet.setColumnWidth(7, 5 * 1280);
                        sheet.setColumnWidth(8, 5 * 1280);
                        sheet.setColumnWidth(9, 5 * 1280);
                        sheet.setColumnWidth(10, 5 * 768);
                        sheet.setColumnWidth(11, 10 * 768);
                        sheet.setColumnWidth(12, 10 * 768);
                        // Row 0 is the header; its 13 titles must stay aligned with the cell
                        // indexes 0 to 12 written for each record below.
                        Row headerRow = sheet.createRow(0);
                        headerRow.createCell(0).setCellValue("用户ID");
                        headerRow.createCell(1).setCellValue("排队号码");
                        headerRow.createCell(2).setCellValue("姓名|车牌");
                        headerRow.createCell(3).setCellValue("用户手机");
                        headerRow.createCell(4).setCellValue("排队项目");
                        headerRow.createCell(5).setCellValue("排队状态");
                        headerRow.createCell(6).setCellValue("取号时间");
                        headerRow.createCell(7).setCellValue("叫号时间");
                        headerRow.createCell(8).setCellValue("取消时间");
                        headerRow.createCell(9).setCellValue("过号时间");
                        headerRow.createCell(10).setCellValue("取号类型");
                        headerRow.createCell(11).setCellValue("队伍名称");
                        headerRow.createCell(12).setCellValue("门店名称");
                        // The stream is opened here but nothing is written until the workbook is
                        // complete; on a server error it is closed before the throw.
                        FileOutputStream out = new FileOutputStream(tempFile);
                        // Filter values come from the view tags, never from the visible labels.
                        String exportStartDate = ViewFindUtils.getTag(view, R.id.store_data_export_start_date).toString();
                        String exportEndDate = ViewFindUtils.getTag(view, R.id.store_data_export_end_date).toString();
                        String exportQueueId = ViewFindUtils.getTag(view, R.id.store_data_export_queue_id).toString();
                        String exportReceiveType = ViewFindUtils.getTag(view, R.id.store_data_export_receive_type).toString();
                        String exportReceiveState = ViewFindUtils.getTag(view, R.id.store_data_export_receive_state).toString();
                        // Counts data rows written so far; since the header occupies row 0, the
                        // first record lands in row 1 and the last row index equals the record
                        // count.
                        int lastRow = 0;
                        int pageCount = 200;
                        // The loop ends only through the break on a short page or the throw on an
                        // error code. For 450 matching records, pages 1 and 2 return 200 each,
                        // page 3 returns 50, which is fewer than 200, so the loop stops with
                        // lastRow 450.
                        for (int pageIndex = 1; pageIndex < Integer.MAX_VALUE; pageIndex++) {
                            // Pauses before every request, including the first: 50 ms when isVip
                            // is true, otherwise 100 ms.
                            Thread.sleep(UserBaseUtils.isVip(activity) ? 50 : 100);
                            // Fetches one page of receives for the current store with the chosen
                            // filters, asking for zero cache time and no encryption, and runs
                            // synchronously on this background thread.
                            EasyListEvent<Receive> easyEvent = ReceiveHttpClient.receiveListByStore(activity, StoreUtils.getStoreId(activity), exportStartDate, exportEndDate, exportQueueId, "", "", "", exportReceiveType, exportReceiveState, pageCount, pageIndex).cacheTime(0).encrypt(false).executeToEasyList(Receive.class);
                            // Only a successful, non-empty page adds rows; an empty successful
                            // page falls through to the end-of-data check below.
                            if (easyEvent.code == 0 && easyEvent.list != null && easyEvent.list.size() > 0) {
                                try {
                                    for (int i = 0; i < easyEvent.list.size(); i++) {
                                        Receive bean = easyEvent.list.get(i);
                                        lastRow++;
                                        Row row = sheet.createRow(lastRow);
                                        row.createCell(0).setCellValue(bean.getUserId());
                                        row.createCell(1).setCellValue(bean.getQueuingNumber());
                                        row.createCell(2).setCellValue(bean.getQueuingNickName());
                                        row.createCell(3).setCellValue(bean.getQueuingPhone());
                                        row.createCell(4).setCellValue(bean.getQueuingProject());
                                        row.createCell(5).setCellValue(bean.getReceiveStateText());
                                        row.createCell(6).setCellValue(bean.getCreateTime());
                                        row.createCell(7).setCellValue(bean.getCallTime());
                                        // Processing time goes to the cancel column only for state
                                        // 0 and to the pass column only for state 5, matching the
                                        // codes the state filter sends; any other state leaves
                                        // both cells blank.
                                        row.createCell(8).setCellValue(bean.getReceiveState() == 0 ? bean.getProcessingTime() : "");
                                        row.createCell(9).setCellValue(bean.getReceiveState() == 5 ? bean.getProcessingTime() : "");
                                        // Type "1" is labelled customer; any other value,
                                        // including null, is labelled employee, since
                                        // TextUtils.equals handles null.
                                        row.createCell(10).setCellValue(TextUtils.equals(bean.getReceiveType(), "1") ? activity.getString(R.string.store_data_export_receive_type_customer) : activity.getString(R.string.store_data_export_receive_type_employee));
                                        row.createCell(11).setCellValue(bean.getQueueName());
                                        row.createCell(12).setCellValue(bean.getStoreName());
                                    }
                                } catch (Exception e) {
                                }
                            }
                            // A successful page that is shorter than pageCount or has no list is
                            // the last one; a page of exactly 200 always triggers one more
                            // request, so a total of 400 records takes three requests, the third
                            // returning nothing.
                            if (easyEvent.code == 0 && (easyEvent.list == null || easyEvent.list.size() < pageCount)) {
                                break;
                            }
                            // A failing page aborts the whole export: the stream is closed and the
                            // server message is thrown, which routes control to the error consumer
                            // rather than the success consumer.
                            if (easyEvent.code != 0) {
                                out.close();
                                throw new Exception(easyEvent.message);
                            }
                        }
                        // Serializes the complete sheet into the temp file, and only then is the
                        // file copied to the public path.
                        workbook.write(out);
                        out.flush();
                        out.close();
                        FileUtils.copyFile(tempFile, outputFile);
                        // Code 0 tells the main-thread consumer that the exported file is in place
                        // at the destination.
                        return new EasyBaseEvent(0, "");
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<EasyBaseEvent>() {
                                       @Override
                                       public void accept(EasyBaseEvent easyEvent) throws Throwable {
                                           // Runs on the main thread because of observeOn, so
                                           // dismissing dialogs and showing new ones here is done
                                           // on the UI thread.
                                           LoadingDialogFragment.dismissCurrent(activity);
                                           if (easyEvent.code == 0) {
                                               // 通知媒体库扫描导出的文件
                                               activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(exportFileDir + File.separator + exportFileName))));
                                               // Builds a view intent for the exported file; the
                                               // dialog offers an Open button only if some activity
                                               // can handle that intent, and otherwise shows only
                                               // an acknowledge button.
                                               final Intent intent = FileUtils.getFileIntent(activity, new File(exportFileDir + File.separator + exportFileName));
                                               if (ActivityUtils.hasIntentActivity(activity, intent)) {
                                                   EasyAlertDialogFragment.newInstance().center(true)
                                                           .title(cn.drabevex.android.R.string.dialog_notice)
                                                           .message(R.string.store_data_export_success)
                                                           .positiveButton(R.string.store_data_export_open, new EasyAlertDialogFragment.OnClickListener() {
                                                               @Override
                                                               public void onClick(EasyAlertDialogFragment alertDialogFragment, int position) {
                                                                   activity.startActivity(intent);
                                                               }
                                                           }).negativeButton(cn.drabevex.android.R.string.dialog_cancel, null).show(activity);
                                               } else {
                                                   EasyAlertDialogFragment.newInstance().center(true)
                                                           .title(cn.drabevex.android.R.string.dialog_notice)
                                                           .message(R.string.store_data_export_success)
                                                           .positiveButton(cn.drabevex.android.R.string.dialog_know, null).show(activity);
                                               }
                                           } else {
                                               ToastUtils.show(activity, easyEvent.message);
                                               LogUtils.e(easyEvent.message);
                                           }
                                       }
                                   }
                                , new Consumer<Throwable>() {
                                    // Any throwable from the map ends up here, such as an I/O
                                    // failure, an interrupted sleep or a thrown server error; the
                                    // detail goes to the log while the user sees a generic failure
                                    // toast.
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        LogUtils.e(throwable, throwable.getMessage());
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        ToastUtils.show(activity, R.string.store_data_export_fail);
                                    }
                                }
                        );
            }
        });
        // Directory and name are assigned after the listeners are attached, but the listeners read
        // them only when clicked, by which time both are set.
        exportFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        exportFileName = "Export_" + org.threeten.bp.LocalDateTime.now().format(org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".xlsx";
        // Shows the full destination path before any export runs, so the user knows where the file
        // will appear.
        ViewFindUtils.setText(view, R.id.store_data_export_path, activity.getString(R.string.store_data_export_path) + exportFileDir + File.separator + exportFileName);
    }

    /**
     * Sets the defaults: the queue view shows the "all" label, and the queue, type and state tags
     * are empty, meaning no filter; the date tags are left for the pickers.
     */
    @Override
    public void onInitData() {
        super.onInitData();
        ViewFindUtils.setText(view, R.id.store_data_export_queue_id, R.string.store_data_export_receive_type_all);
        ViewFindUtils.setTag(view, R.id.store_data_export_queue_id, "");
        ViewFindUtils.setText(view, R.id.store_data_export_receive_type, R.string.store_data_export_receive_type_all);
        ViewFindUtils.setTag(view, R.id.store_data_export_receive_type, "");
        ViewFindUtils.setText(view, R.id.store_data_export_receive_state, R.string.store_data_export_receive_state_all);
        ViewFindUtils.setTag(view, R.id.store_data_export_receive_state, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the queue chooser's request code with RESULT_OK; a cancelled choice keeps
        // the previous queue filter.
        if (requestCode == QueueManageActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String queueJson = BundleUtils.getExtra(data, "queue", "");
            // An empty or missing "queue" extra leaves the current selection unchanged.
            if (!TextUtils.isEmpty(queueJson)) {
                // The extra carries the chosen Queue as JSON; its name becomes the label and its
                // id becomes the tag sent as the queue filter.
                Queue bean = GsonUtils.fromJson(queueJson, Queue.class);
                ViewFindUtils.setText(view, R.id.store_data_export_queue_id, bean.getQueueName());
                ViewFindUtils.setTag(view, R.id.store_data_export_queue_id, bean.getQueueId());
            }
        }
    }

    /**
     * Event-bus handler for JsonObject events; it returns early once the activity is destroyed, so
     * no dialog or toast is shown on a dead screen.
     */
    public void onEventMainThread(EasyObjectEvent<JsonObject> easyEvent) {
        if (ActivityUtils.isDestroyed(activity)) {
            return;
        }
        LoadingDialogFragment.dismissCurrent(activity);
        // On success it shows the message, caches the "storeInfo" object through StoreUtils when
        // present and parsable, then sets RESULT_OK and closes the screen through onBackClick.
        if (easyEvent.code == 0) {
            ToastUtils.show(activity, easyEvent.message);
            if (GsonUtils.hasJsonObject(easyEvent.data, "storeInfo")) {
                Store StoreBean = GsonUtils.fromJson(GsonUtils.getJsonObject(easyEvent.data, "storeInfo"), Store.class);
                if (StoreBean != null) {
                    StoreUtils.setStoreInfo(activity, StoreBean);
                }
            }
            activity.setResult(Activity.RESULT_OK);
            activity.onBackClick();
        } else {
            // On failure the screen stays open and the server message is both shown and logged.
            ToastUtils.show(activity, easyEvent.message);
            LogUtils.e(easyEvent.message);
        }
    }
}
