/*
 * Drives the home screen's scan tile end to end. scan() starts MainActivity once with camera
 * permission, taps the tile, checks that the scanner is started for a result and feeds back a
 * SCAN_RESULT extra. choose() then completes any chooser screen that the scan opens. The tests
 * cover verifying a ticket from a signed receive-code link, rejecting links signed for another
 * package or carrying no signature, and binding one screen code first to the store and then to a
 * queue.
 */
package cn.drabevex.queue.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import cn.drabevex.easyandroid.http.XSignUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.MainActivity;
import cn.drabevex.queue.ui.queue.QueueManageActivity;
import cn.drabevex.queue.ui.receive.ReceiveTestCase;
import cn.drabevex.queue.ui.store.StoreChooseActivity;
import queueserver.Db;

/** Staff scan codes from the home tab's "Scan a code" tile; the camera's result comes back as zxing's. */
public class HomeScanTest extends ReceiveTestCase {

    /**
     * Created by the first scan() and reused, so every later scan in the same test acts on the
     * same activity and its dialogs.
     */
    private MainActivity main;

    /** Taps "Scan a code" and returns the given contents as the scanner's result. */
    private void scan(String contents) {
        if (main == null) {
            // Granted before launch so the tap opens the scanner straight away instead of a
            // permission request.
            shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
            main = start(MainActivity.class);
        }
        tap(main, context.getString(R.string.store_scan_title));
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        // The scanner must be started for a result with this request code; the receiveResult call
        // below is routed back by the same request.
        assertEquals(10051, scanner.requestCode);
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        // Lets the activity handle the result and finish any server call it makes before the
        // caller reads dialogs or records.
        idle();
    }

    /** Finishes the chooser the scan opened by tapping the row showing name, and hands its result back. */
    private void choose(Class<? extends Activity> chooserClass, int nameId, String name) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The chooser gets the exact intent main sent, so it runs in the mode the scan asked for.
        Activity chooser = start(chooserClass, request.intent);
        row(list(chooser), nameId, name).performClick();
        idle();
        // Passes the chooser's finished result back to main against the original request.
        returnFrom(main, request.intent, chooser);
    }

    /**
     * The host and appPackage are fixed, and the receive id is wrapped by XSignUtils with
     * packageName. Passing another package therefore gives a signature the app has to refuse.
     */
    private String receiveCode(Db.Receive number, String packageName) {
        return "https://queue-service.example/queue/receiveCode?appPackage=cn.drabevex.queue&"
                + XSignUtils.createXSignParams("receiveId", number.receiveId, "", packageName, "");
    }

    @Test
    public void verifyATicketByScanning() {
        ownerQueue();
        Db.Receive number = take(queue, "2");
        scan(receiveCode(number, context.getPackageName()));
        // A correctly signed code marks the number done, and its record on the server moves to
        // state 4.
        assertEquals("Number A001 is done", dialogMessage(main));
        assertEquals(4, number.receiveState);
    }

    @Test
    public void aTicketNotSignedByThisAppFailsItsCheck() {
        ownerQueue();
        Db.Receive number = take(queue, "2");
        scan(receiveCode(number, "com.example.other"));
        assertEquals(context.getString(R.string.store_scan_error_xsign), dialogMessage(main));
        dialog(main).dismiss();
        // The same link with a bare receiveId and no signature parameters is also refused, and the
        // number keeps state 1.
        scan("https://queue-service.example/queue/receiveCode?appPackage=cn.drabevex.queue&receiveId=" + number.receiveId);
        assertEquals(context.getString(R.string.store_scan_error_xsign), dialogMessage(main));
        assertEquals(1, number.receiveState);
    }

    @Test
    public void bindATvCodeToTheStoreThenToAQueue() {
        ownerQueue();
        // type=store opens the store chooser; picking a row binds code TV42 to "type=store&value="
        // plus that store's id in stateCodes.
        scan(server.url() + "/queue/dapingCode?code=TV42&type=store");
        choose(StoreChooseActivity.class, R.id.store_list_item_name, "Lake Cafe");
        assertEquals("The big screen now shows Lake Cafe", dialogMessage(main));
        assertEquals("type=store&value=" + store.getStoreId(), server.db.stateCodes.get("TV42"));

        // Scanning the same code with type=queue rebinds it, replacing the store binding with the
        // chosen queue's id.
        scan(server.url() + "/queue/dapingCode?code=TV42&type=queue");
        choose(QueueManageActivity.class, R.id.queue_manage_item_name, "Tables");
        assertEquals("type=queue&value=" + queue.queueId, server.db.stateCodes.get("TV42"));
    }
}
