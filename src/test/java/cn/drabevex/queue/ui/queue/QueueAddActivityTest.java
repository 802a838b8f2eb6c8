/*
 * Checks the queue form against the test server. It covers the defaults it submits, time pickers
 * across midnight, name validation, reset hour, the project list, phone use and a wait given in
 * seconds. It also covers state kept across recreation, VIP-gated SMS options and editing through
 * QueueUpdateActivity. Each test first sets up an owner with owner(), with or without VIP, then
 * reads what was saved back from the server with only().
 */
package cn.drabevex.queue.ui.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.project.QueueProjectSettingActivity;
import cn.drabevex.queue.ui.user.UserStoreVipInfoActivity;
import queueserver.Db;

/** The queue form, adding and editing. */
public class QueueAddActivityTest extends QueueTestCase {

    /**
     * Fails unless the store has exactly one queue and then returns it, so a confirm that created
     * none or several is caught.
     */
    Db.Queue only() {
        assertEquals(1, queues(storeId()).size());
        return queues(storeId()).get(0);
    }

    /** Sets the time in the 24-hour picker now shown and confirms it. */
    static void pickTime(int hour, int minute) {
        // Takes the newest dialog, so it must come right after the click that opened the picker;
        // if another dialog is on top the cast throws.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the form update its time label from the picked value before the next step.
        idle();
    }

    @Test
    public void addsAQueueWithTheFormsDefaults() {
        owner(false);
        QueueAddActivity form = start(QueueAddActivity.class);
        // The start label joins the same-day prefix with the default 08:00.
        assertEquals(context.getString(R.string.queue_add_cur_day) + "08:00", text(form, R.id.queue_add_start_hour));
        type(form, R.id.queue_add_name, "Tables");
        type(form, R.id.queue_add_prefix, "T");
        click(form, R.id.queue_add_confirm);
        Db.Queue q = only();
        assertEquals("Tables", q.queueName);
        assertEquals("T", q.numberPrefix);
        // With only name and prefix typed, the form submits its defaults: 08:00 to 22:00, reset at
        // 00:00, average wait 3.
        assertEquals("08:00", q.startHour);
        assertEquals("22:00", q.endHour);
        assertEquals("00:00", q.resetHour);
        assertEquals("3", q.averageQueueTime);
        assertEquals("Queue added", ShadowToast.getTextOfLatestToast());
        // The form finishes with RESULT_OK so the screen that opened it can reload.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void aQueueWithWholeDayHoursTakesNumbersAtAnyTime() {
        owner(false);
        QueueAddActivity form = start(QueueAddActivity.class);
        type(form, R.id.queue_add_name, "Tables");
        click(form, R.id.queue_add_start_hour);
        pickTime(0, 0);
        click(form, R.id.queue_add_end_hour);
        // 00:00 to 23:59 covers every minute of the day.
        pickTime(23, 59);
        assertEquals(context.getString(R.string.queue_add_cur_day) + "23:59", text(form, R.id.queue_add_end_hour));
        click(form, R.id.queue_add_confirm);
        Db.Queue q = only();
        assertEquals("00:00", q.startHour);
        assertEquals("23:59", q.endHour);
        // Code 0 from the receive API shows a number can be taken at whatever time the test runs.
        assertEquals(0, post("/api/queueCommon/receive", "queueId", q.queueId).get("code").getAsInt());
    }

    @Test
    public void hoursPastMidnightEndTheNextDay() {
        owner(false);
        QueueAddActivity form = start(QueueAddActivity.class);
        click(form, R.id.queue_add_start_hour);
        pickTime(22, 0);
        click(form, R.id.queue_add_end_hour);
        // An end time earlier than the start is shown as the next day, 22:00 to 02:00, rather than
        // refused.
        pickTime(2, 0);
        assertEquals(context.getString(R.string.queue_add_next_day) + "02:00", text(form, R.id.queue_add_end_hour));
    }

    @Test
    public void aQueueNeedsAName() {
        owner(false);
        QueueAddActivity form = start(QueueAddActivity.class);
        click(form, R.id.queue_add_confirm);
        // Confirming with an empty name shows the name hint and saves nothing.
        assertEquals(context.getString(R.string.queue_add_name_hint), dialogMessage(form));
        assertTrue(queues(storeId()).isEmpty());
    }

    @Test
    public void choosesResetHourProjectsAndWaitInSeconds() {
        owner(false);
        QueueAddActivity form = start(QueueAddActivity.class);
        type(form, R.id.queue_add_name, "Tables");
        click(form, R.id.queue_add_reset_hour);
        // Option 8 of the reset list is shown through the {hour} template as 07:00 and saved as
        // "07:00".
        choose(form, 8);
        assertEquals(context.getString(R.string.queue_add_reset_hour_1).replace("{hour}", "07:00"), text(form, R.id.queue_add_reset_hour));

        click(form, R.id.queue_add_queue_project);
        Intent project = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(QueueProjectSettingActivity.class.getName(), className(project));
        // With no projects set, the project screen receives an empty string; the "Haircut;Dye" it
        // returns is saved unchanged.
        assertEquals("", project.getStringExtra("queueProject"));
        shadowOf(form).receiveResult(project, Activity.RESULT_OK, new Intent().putExtra("queueProject", "Haircut;Dye"));
        idle();

        click(form, R.id.queue_add_use_phone);
        pick(form, 0);
        type(form, R.id.queue_add_average_queue_time_s, "90");
        // The seconds unit makes the form send 90 seconds and also derive minutes: 90 / 60 = 1.50,
        // kept with two decimals.
        click(form, R.id.queue_add_average_queue_unit_s);
        click(form, R.id.queue_add_confirm);
        Db.Queue q = only();
        assertEquals("07:00", q.resetHour);
        assertEquals("Haircut;Dye", q.queueProject);
        assertEquals("1", q.usePhone);
        assertEquals("90", q.averageQueueTimeSecond);
        assertEquals("1.50", q.averageQueueTime);
    }

    @Test
    public void aLoneDotForTheWaitInSecondsStillAddsTheQueue() {
        owner(false);
        QueueAddActivity form = start(QueueAddActivity.class);
        type(form, R.id.queue_add_name, "Tables");
        // A lone "." is not a number, yet the form still submits the queue.
        type(form, R.id.queue_add_average_queue_time_s, ".");
        click(form, R.id.queue_add_average_queue_unit_s);
        click(form, R.id.queue_add_confirm);
        assertEquals("Tables", only().queueName);
    }

    @Test
    public void aTurnedFormKeepsWhatWasTyped() {
        owner(false);
        // Built with a controller so recreate() can rebuild the activity as a configuration change
        // would.
        ActivityController<QueueAddActivity> form = Robolectric.buildActivity(QueueAddActivity.class).setup();
        type(form.get(), R.id.queue_add_name, "Tables");
        // The typed name must survive the rebuild through saved state.
        form.recreate();
        assertEquals("Tables", text(form.get(), R.id.queue_add_name));
    }

    @Test
    public void smsOptionsNeedTheOwnersVip() {
        owner(false);
        QueueAddActivity form = start(QueueAddActivity.class);
        click(form, R.id.queue_add_sms_on_waiting);
        // Without VIP the SMS option shows an upgrade prompt, and ok opens the VIP info screen.
        assertEquals(context.getString(R.string.store_tips_not_vip20_1), dialogMessage(form));
        ok(form);
        assertEquals(UserStoreVipInfoActivity.class.getName(), className(nextStarted(form)));
    }

    @Test
    public void aVipOwnerSetsSmsOptions() {
        owner(true);
        QueueAddActivity form = start(QueueAddActivity.class);
        type(form, R.id.queue_add_name, "Tables");
        click(form, R.id.queue_add_sms_on_waiting);
        // Option 2 for waiting is saved as "2"; option 0 for calling is saved as "1".
        pick(form, 2);
        assertEquals(context.getString(R.string.queue_add_sms_on_waiting_2), text(form, R.id.queue_add_sms_on_waiting));
        click(form, R.id.queue_add_sms_on_calling);
        pick(form, 0);
        click(form, R.id.queue_add_confirm);
        Db.Queue q = only();
        assertEquals("2", q.smsOnWaiting);
        assertEquals("1", q.smsOnCalling);
    }

    @Test
    public void editsAQueue() {
        owner(false);
        Db.Queue q = queue("Tables");
        // The queueId extra makes the update screen load the saved queue into the same form
        // fields.
        QueueUpdateActivity form = start(QueueUpdateActivity.class, new Intent(context, QueueUpdateActivity.class).putExtra("queueId", q.queueId));
        assertEquals(context.getString(R.string.queue_update_title), text(form, cn.drabevex.android.R.id.easy_titlebar_title));
        assertEquals("Tables", text(form, R.id.queue_add_name));
        assertEquals("A", text(form, R.id.queue_add_prefix));
        assertEquals(context.getString(R.string.queue_add_cur_day) + "23:59", text(form, R.id.queue_add_end_hour));
        type(form, R.id.queue_add_name, "Big tables");
        type(form, R.id.queue_add_limit_people_qty, "30");
        click(form, R.id.queue_add_confirm);
        // q is the server's own record, so its fields show the saved edit directly.
        assertEquals("Big tables", q.queueName);
        assertEquals(30, q.limitPeopleQty);
        // A field the edit did not touch keeps its value.
        assertEquals("00:00", q.startHour);
        assertEquals("Queue saved", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }
}
