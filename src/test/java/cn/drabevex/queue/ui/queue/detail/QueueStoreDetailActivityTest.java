/*
 * Tests the store page a customer sees. It covers taking a number through the receive dialog, the
 * dialog's checks on name, phone and service, and a paused queue. It also covers a refused second
 * number, the waiting-list preview, and the call, map, Wi-Fi and feedback buttons. Each test lets
 * ReceiveTestCase set up the owner, store "Lake Cafe" and queue "Tables". It then switches to a
 * customer with no store and opens the page by store id. Results are read from the server's
 * database, toasts and started intents.
 */
package cn.drabevex.queue.ui.queue.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.android.feedback.FeedbackActivity;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.receive.ReceiveTestCase;
import cn.drabevex.queue.ui.store.wifi.StoreWiFiConnectActivity;
import queueserver.Db;

/** The store's page as a customer sees it. */
public class QueueStoreDetailActivityTest extends ReceiveTestCase {

    /**
     * The page is opened with the id of the store that ownerQueue set, so ownerQueue must run
     * first or store is still null.
     */
    private QueueStoreDetailActivity openPage() {
        return start(QueueStoreDetailActivity.class, new Intent(context, QueueStoreDetailActivity.class).putExtra("storeId", store.getStoreId()));
    }

    /** Taps "Take number", fills the receive dialog and taps OK. */
    private void takeNumber(QueueStoreDetailActivity page, String nickName, String phone, boolean pickFirstProject) {
        // The take button opens the receive dialog, and the name and phone fields are filled
        // before OK is pressed.
        click(page, R.id.queue_store_detail_queue_item_receive);
        View dialog = dialogView(page);
        ((TextView) dialog.findViewById(R.id.receive_dialog_nick_name)).setText(nickName);
        ((TextView) dialog.findViewById(R.id.receive_dialog_phone)).setText(phone);
        // Clicking the dialog's first service item selects it. With false, no service is chosen,
        // and the dialog must refuse that.
        if (pickFirstProject) dialog.findViewById(R.id.queue_project_setting_item_text).performClick();
        ok(page);
    }

    @Test
    public void customerTakesANumberWithTheDetailsTheQueueAsks() {
        // The fields come in name and value pairs: the two "1" flags make the dialog ask for name
        // and phone, and "Hair;Nails" gives two services split at ";".
        ownerQueue("useNickName", "1", "usePhone", "1", "queueProject", "Hair;Nails");
        Db.User ann = customer("13800000002");
        QueueStoreDetailActivity page = openPage();
        assertEquals("Tables", text(page, R.id.queue_store_detail_queue_item_name));

        takeNumber(page, "Ann", "13811112222", true);

        // The first number in a queue with prefix "A" is A001.
        assertEquals("Your number is A001", ShadowToast.getTextOfLatestToast());
        // Only one number exists, so the first value in the map is the one just taken.
        Db.Receive taken = server.db.receives.values().iterator().next();
        assertEquals(ann.userId, taken.userId);
        // Type "1" is also the type these tests pass to take for a customer's own number.
        assertEquals("1", taken.receiveType);
        // The first service, Hair, is the one stored.
        assertEquals("Ann 13811112222 Hair", taken.queuingNickName + " " + taken.queuingPhone + " " + taken.queuingProject);
        assertEquals("Number: A001", text(page, R.id.queue_store_detail_queue_item_my_receive_number));
    }

    @Test
    public void receiveDialogStopsAMissingNameAShortPhoneOrNoService() {
        ownerQueue("useNickName", "1", "usePhone", "1", "queueProject", "Hair;Nails");
        customer("13800000002");
        QueueStoreDetailActivity page = openPage();

        // Each of the three attempts fails on one check only: an empty name, a seven-digit phone,
        // then no service.
        takeNumber(page, "", "13811112222", true);
        assertEquals("Enter the Name", ShadowToast.getTextOfLatestToast());
        takeNumber(page, "Ann", "1381111", true);
        assertEquals(context.getString(cn.drabevex.android.R.string.user_pin_get_phone_hint), ShadowToast.getTextOfLatestToast());
        takeNumber(page, "Ann", "13811112222", false);
        assertEquals(context.getString(R.string.call_no_project), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts reached the server.
        assertTrue(server.db.receives.isEmpty());
    }

    @Test
    public void closedQueueOffersNoNumber() {
        ownerQueue();
        // The queue is paused on the server before the customer opens the page, so the page loads
        // it as closed.
        post("/api/queueCommon/queuePause", "queueId", queue.queueId);
        customer("13800000002");
        QueueStoreDetailActivity page = openPage();
        assertEquals("Status: Closed", text(page, R.id.queue_store_detail_queue_item_state));
        // A closed queue hides the take button and shows the off marker in its place.
        assertEquals(View.GONE, page.findViewById(R.id.queue_store_detail_queue_item_receive).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.queue_store_detail_queue_item_off).getVisibility());
    }

    @Test
    public void customerRefusedASecondNumberSeesWhyAndThePageCloses() {
        ownerQueue();
        customer("13800000002");
        // The customer already holds A001 before the page opens, so the tap is refused. The page
        // shows why and finishes, and the count stays 1.
        take(queue, "1");
        QueueStoreDetailActivity page = openPage();
        click(page, R.id.queue_store_detail_queue_item_receive);
        assertEquals("You already have number A001 in this queue", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        assertEquals(1, server.db.receives.size());
    }

    @Test
    public void previewListsTheNumbersWaiting() {
        ownerQueue("usePhone", "1");
        customer("13800000002");
        // The phone is stored in full, and the preview at 239 masks its middle four digits:
        // 13811112222 becomes 138****2222.
        take(queue, "1", "queuingPhone", "13811112222");
        QueueStoreDetailActivity page = openPage();
        click(page, R.id.queue_store_detail_queue_item_preview);
        Intent next = nextStarted(page);
        assertEquals(queue.queueId, next.getStringExtra("queueId"));

        QueueReceivePreviewActivity preview = start(QueueReceivePreviewActivity.class, next);
        // The row is found by its number text, not by position.
        View row = row(list(preview), R.id.user_receive_list_item_queuing_number, "A001");
        assertEquals("Phone: 138****2222", text(row, R.id.user_receive_list_item_queuing_phone));
    }

    @Test
    public void storeButtonsCallNavigateShowTheWiFiAndTakeFeedback() {
        ownerQueue();
        // The Wi-Fi name and location are set in the server's store record before the page opens,
        // so the page loads them.
        Db.Store st = server.db.stores.get(store.getStoreId());
        st.wifiSsid = "LakeNet";
        st.latitude = 30.25;
        st.longitude = 120.15;
        customer("13800000002");
        QueueStoreDetailActivity page = openPage();

        click(page, R.id.queue_store_detail_btn_phone);
        // The phone button starts an intent with a tel: URI.
        assertEquals("tel:13900000000", nextStarted(page).getDataString());
        click(page, R.id.queue_store_detail_btn_navigate);
        // No map app is present, so navigating only shows the not-installed toast.
        assertEquals(context.getString(cn.drabevex.android.R.string.easy_map_not_install), ShadowToast.getTextOfLatestToast());

        click(page, R.id.queue_store_detail_btn_wifi);
        StoreWiFiConnectActivity wifi = start(StoreWiFiConnectActivity.class, nextStarted(page));
        // The Wi-Fi screen shows the SSID set above, and its copy button puts that SSID on the
        // clipboard.
        assertEquals("LakeNet", text(wifi, R.id.store_wifi_connect_ssid));
        click(wifi, R.id.store_wifi_connect_ssid_copy);
        assertEquals("LakeNet", clipboard());

        click(page, R.id.queue_store_detail_btn_feedback);
        FeedbackActivity feedback = start(FeedbackActivity.class, nextStarted(page));
        type(feedback, cn.drabevex.android.R.id.feedback_content, "More chairs please");
        click(feedback, cn.drabevex.android.R.id.feedback_submit);
        Db.Feedback sent = server.db.feedback.get(0);
        // The feedback is saved with the id of the store whose page sent it.
        assertEquals(store.getStoreId() + " More chairs please", sent.storeId + " " + sent.content);
    }
}
