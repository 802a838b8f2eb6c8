/*
 * Tests the data export screen for an owner with VIP20 and for one without VIP. The first test
 * puts three numbers in two queues and picks the Tables queue through the queue manage screen. It
 * sets today as both start and end date, confirms, and reads the .xlsx back from the public
 * Documents folder with Apache POI. After the dialog's ok, it checks the view Intent that opens
 * the file through the app's file provider. The second test checks only that the VIP tip appears
 * and no file is written.
 */
package cn.drabevex.queue.ui.store.export;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.LocalDate;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueManageActivity;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreTestCase;
import queueserver.Db;

/** A manager of a VIP store exports one queue's numbers to an .xlsx file and opens it. */
public class StoreDataExportActivityTest extends StoreTestCase {

    /**
     * The standard MIME type for .xlsx, used for the type mapping, the viewer's filter and the
     * opening Intent.
     */
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Test
    public void exportsAQueuesNumbersAndOpensTheFile() throws Exception {
        Db.User ann = signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        markPaid(ann, 20);
        Db.Queue tables = allDayQueue(store.getStoreId(), "Tables", "");
        take(tables, "2", "queuingNickName", "Li", "queuingPhone", "13911112222");
        take(tables, "2", "queuingNickName", "Wang", "queuingPhone", "13911112222");
        // A number in a second queue, which the export of Tables must leave out.
        take(allDayQueue(store.getStoreId(), "Counter", ""), "2", "queuingNickName", "Zhao", "queuingPhone", "13911112222");

        StoreDataExportActivity screen = start(StoreDataExportActivity.class);
        click(screen, R.id.store_data_export_queue_id);
        Intent choose = nextStarted(screen);
        QueueManageActivity queues = start(QueueManageActivity.class, choose);
        tap(queues, "Tables");
        returnFrom(screen, choose, queues);
        assertEquals("Tables", text(screen, R.id.store_data_export_queue_id));
        click(screen, R.id.store_data_export_start_date);
        pickDate(LocalDate.now());
        click(screen, R.id.store_data_export_end_date);
        pickDate(LocalDate.now());
        assertEquals(LocalDate.now().toString(), text(screen, R.id.store_data_export_end_date));

        // as on a device, the public Documents folder lies in the external storage (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Registers an xlsx type mapping and a viewer that accepts ACTION_VIEW for this type, so
        // the screen has a type to put on its Intent and an activity to resolve it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xlsx", XLSX);
        ComponentName viewer = new ComponentName("org.example.sheets", "org.example.sheets.View");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(XLSX);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        click(screen, R.id.store_data_export_confirm);
        assertEquals(screen.getString(R.string.store_data_export_success), dialogMessage(screen));
        // The path field shows a label before the path; cutting off the label's length leaves the
        // file path.
        String path = text(screen, R.id.store_data_export_path).substring(screen.getString(R.string.store_data_export_path).length());
        File file = new File(path);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), file.getParentFile());
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means a header row plus the two Tables numbers;
            // the Counter number is absent.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("队伍名称", sheet.getRow(0).getCell(11).getStringCellValue());
            // Wang, taken second, sits in row 1 above Li, so the rows run newest first.
            assertEquals("Wang", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("Li", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals("Tables", sheet.getRow(2).getCell(11).getStringCellValue());
            assertEquals("Ann's Noodles", sheet.getRow(2).getCell(12).getStringCellValue());
            // Numbers taken in this test come out with the employee receive type label.
            assertEquals(screen.getString(R.string.store_data_export_receive_type_employee), sheet.getRow(2).getCell(10).getStringCellValue());
        }

        ok(screen);
        Intent open = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is shared as a content URI of the app's file provider under its external
        // Documents path, not as a file path.
        assertEquals("content://cn.drabevex.queue.fileprovider/external/Documents/" + file.getName(), open.getData().toString());
        assertEquals(XLSX, open.getType());
    }

    @Test
    public void exportsNothingForAnOwnerWithoutVip() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        StoreDataExportActivity screen = start(StoreDataExportActivity.class);
        click(screen, R.id.store_data_export_confirm);
        assertEquals(screen.getString(R.string.store_tips_not_vip20_1), dialogMessage(screen));
        String[] exported = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).list();
        // list() returns null when the Documents folder does not exist, which also counts as
        // nothing exported.
        assertEquals(0, exported == null ? 0 : exported.length);
    }
}
