/*
 * Tests the page of one number. It checks the shown details and a QR code loaded from a server URL
 * whose content carries a signed receive id. It also checks cancelling a waiting number and that
 * the cancel button is hidden once a number is done. Numbers are made with take on the queue that
 * ReceiveTestCase sets up, and the page is opened by the number's receiveId.
 */
package cn.drabevex.queue.ui.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.easyandroid.http.XSignUtils;
import cn.drabevex.queue.R;
import queueserver.Db;

/** My number's page. */
public class ReceiveDetailActivityTest extends ReceiveTestCase {

    private ReceiveDetailActivity open(Db.Receive number) {
        return start(ReceiveDetailActivity.class, new Intent(context, ReceiveDetailActivity.class).putExtra("receiveId", number.receiveId));
    }

    @Test
    public void showsMyNumberWithItsSignedCodeFromTheServer() {
        ownerQueue("usePhone", "1");
        // The owner takes A001 before the customer signs in, so the customer's number is A002 with
        // one number ahead.
        take(queue, "2", "queuingPhone", "13822223333");
        customer("13800000002");
        Db.Receive mine = take(queue, "1", "queuingPhone", "13811112222");
        ReceiveDetailActivity page = open(mine);

        assertEquals("A002", text(page, R.id.receive_detail_receive_queuing_number));
        assertEquals("Store:  Lake Cafe", text(page, R.id.receive_detail_receive_store_name));
        assertEquals("Phone:  13811112222", text(page, R.id.receive_detail_queuing_phone));
        assertEquals("1 people ahead of you, about 3 min", text(page, R.id.receive_detail_receive_processing_time));
        // The image request's string includes "model=<url>, transcodeClass", and the URL is cut
        // out between the two markers; 6 is the length of "model=".
        String image = new DrawableImageViewTarget((ImageView) page.findViewById(R.id.receive_detail_qrcode)).getRequest().toString();
        String url = image.substring(image.indexOf("model=") + 6, image.indexOf(", transcodeClass"));
        assertTrue(url, url.startsWith(server.url() + "/api/common/getQrCode?content="));
        // The QR content is a receiveCode link. Its xsign must check out against the receive id
        // and the app's package name.
        String content = Uri.parse(url).getQueryParameter("content");
        assertTrue(content, content.contains("/receiveCode?appPackage=cn.drabevex.queue&receiveId=" + mine.receiveId + "&xsign="));
        assertTrue(XSignUtils.checkXSign(Uri.parse(content).getQueryParameter("xsign"), mine.receiveId, null, context.getPackageName(), ""));
    }

    @Test
    public void cancelMyNumber() {
        ownerQueue();
        customer("13800000002");
        Db.Receive mine = take(queue, "1");
        ReceiveDetailActivity page = open(mine);
        click(page, R.id.receive_detail_receive_cancel);
        assertEquals(context.getString(R.string.receive_detail_receive_cancel_message), dialogMessage(page));
        // Confirming the cancel shows a toast, closes the page and sets the number's state to 0 on
        // the server.
        ok(page);
        assertEquals("Number A001 cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        assertEquals(0, mine.receiveState);
    }

    @Test
    public void aDoneNumberCannotBeCancelled() {
        ownerQueue();
        Db.Receive number = take(queue, "2");
        // State "4" is posted on the server before the page opens, so the page shows Done and
        // hides cancel.
        post("/api/queueCommon/receiveUpdate", "receiveId", number.receiveId, "receiveState", "4");
        ReceiveDetailActivity page = open(number);
        assertEquals("Status:  Done", text(page, R.id.receive_detail_receive_state));
        assertEquals(View.GONE, page.findViewById(R.id.receive_detail_receive_cancel).getVisibility());
    }
}
