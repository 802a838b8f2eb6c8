/*
 * Tests staff editing a number's details. On the call screen, the first option of a row's "more"
 * menu opens the edit screen with the stored name and selected service. Changing the name, remark
 * and services and then confirming saves them on the server's number and closes the screen.
 */
package cn.drabevex.queue.ui.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallQueueActivity;
import queueserver.Db;

/** Staff edit a number's details from a call row's "more". */
public class ReceiveEditActivityTest extends ReceiveTestCase {

    @Test
    public void staffEditANumbersDetails() {
        ownerQueue("useNickName", "1", "usePhone", "1", "queueProject", "Hair;Nails");
        // A staff number (type "2") is stored with name Bo, a phone number and the service Hair.
        Db.Receive number = take(queue, "2", "queuingNickName", "Bo", "queuingPhone", "13811112222", "queuingProject", "Hair");
        CallQueueActivity screen = start(CallQueueActivity.class, new Intent(context, CallQueueActivity.class).putExtra("queueId", queue.queueId));
        click(row(list(screen), R.id.call_item_queuing_number, "A001"), R.id.call_item_more);
        // Option 0 of the "more" menu starts the edit screen, whose intent is then run.
        pick(screen, 0);

        ReceiveEditActivity edit = start(ReceiveEditActivity.class, nextStarted(screen));
        assertEquals("Bo", text(edit, R.id.receive_edit_queuing_nick_name));
        ViewGroup projects = edit.findViewById(R.id.receive_edit_queuing_project_flowlayout);
        // Hair, the first service, starts out selected.
        assertTrue(projects.getChildAt(0).findViewById(R.id.queue_project_setting_item_text).isSelected());
        type(edit, R.id.receive_edit_queuing_nick_name, "Bob");
        type(edit, R.id.receive_edit_queuing_remark, "Window seat");
        // The first tap clears Hair and the second selects Nails, so only "Nails" is saved. The
        // phone, which is not edited, stays as it was.
        projects.getChildAt(0).findViewById(R.id.queue_project_setting_item_text).performClick();
        projects.getChildAt(1).findViewById(R.id.queue_project_setting_item_text).performClick();
        click(edit, R.id.receive_edit_confirm);

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertEquals("Bob 13811112222 Nails Window seat", number.queuingNickName + " " + number.queuingPhone + " " + number.queuingProject + " " + number.queuingRemark);
    }
}
