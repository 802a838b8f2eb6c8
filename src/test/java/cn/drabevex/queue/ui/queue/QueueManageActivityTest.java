/*
 * Covers the queue list screen for the current store. It checks row contents, the row buttons and
 * the screens they start with the queue id, and the two empty states. It also checks the picker
 * modes chosen by the "action" extra; closing, passing, resetting and deleting queues; role
 * checks; state kept when the screen is rebuilt; and setting announcement text. Tests act through
 * the screen, then check both the test server's records and the row views, which show the change.
 */
package cn.drabevex.queue.ui.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallFlowActivity;
import cn.drabevex.queue.ui.call.CallQueueActivity;
import cn.drabevex.queue.ui.call.CallWorkingActivity;
import cn.drabevex.queue.ui.queue.daping.QueueDapingActivity;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.queue.flow.FlowStepSettingActivity;
import cn.drabevex.queue.ui.voice.VoiceSettingActivity;
import queueserver.Db;
import cn.drabevex.queue.ui.store.StoreUtils;

/** The queue list of the current store, its row actions and its picker modes. */
public class QueueManageActivityTest extends QueueTestCase {

    @Test
    public void listsTheQueuesAndOpensTheirScreens() {
        owner(false);
        Db.Queue q = queue("Tables");
        take(q, "2");
        QueueManageActivity activity = start(QueueManageActivity.class);
        View row = row(activity, 0);
        assertEquals("Tables", text(row, R.id.queue_manage_item_name));
        assertEquals(context.getString(R.string.queue_state_on), text(row, R.id.queue_manage_item_state));
        // After one number is taken the waiting text starts with "1 "; the full text is the
        // failure message.
        assertTrue(text(row, R.id.queue_manage_item_receive_queuing), text(row, R.id.queue_manage_item_receive_queuing).startsWith("1 "));

        // Parallel arrays: button i must start screen i, carrying the row's queueId.
        int[] buttons = {R.id.queue_manage_item_button_call, R.id.queue_manage_item_button_update, R.id.queue_manage_item_button_flow,
                R.id.queue_manage_item_button_voice, R.id.queue_manage_item_button_daping};
        Class<?>[] screens = {CallQueueActivity.class, QueueUpdateActivity.class, FlowStepSettingActivity.class,
                VoiceSettingActivity.class, QueueDapingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(row, buttons[i]);
            Intent next = nextStarted(activity);
            assertEquals(screens[i].getName(), className(next));
            assertEquals(q.queueId, next.getStringExtra("queueId"));
        }
        click(activity, R.id.queue_manage_add);
        assertEquals(QueueAddActivity.class.getName(), className(nextStarted(activity)));
    }

    @Test
    public void anEmptyStoreOffersToAddAQueueAndAGoneStoreToAddAStore() {
        owner(false);
        QueueManageActivity activity = start(QueueManageActivity.class);
        // With no queues, the loading layout's button offers to add one and opens
        // QueueAddActivity.
        assertEquals(context.getString(R.string.queue_add_title), text(activity, cn.drabevex.android.R.id.loading_layout_button));
        click(activity, cn.drabevex.android.R.id.loading_layout_button);
        assertEquals(QueueAddActivity.class.getName(), className(nextStarted(activity)));

        // Emptying the server's stores makes the next start find no store, and the same button
        // then opens StoreAddActivity.
        server.db.stores.clear();
        activity = start(QueueManageActivity.class);
        assertEquals(context.getString(R.string.store_add_title), text(activity, cn.drabevex.android.R.id.loading_layout_button));
        click(activity, cn.drabevex.android.R.id.loading_layout_button);
        assertEquals(StoreAddActivity.class.getName(), className(nextStarted(activity)));
    }

    @Test
    public void pickerModesOpenTheChosenQueuesScreen() {
        owner(false);
        Db.Queue q = queue("Tables");
        // For each action the add button is hidden, and tapping a row opens the matching screen
        // for that queue.
        String[] actions = {"call", "callWorking", "voice"};
        Class<?>[] screens = {CallQueueActivity.class, CallWorkingActivity.class, VoiceSettingActivity.class};
        for (int i = 0; i < actions.length; i++) {
            QueueManageActivity activity = start(QueueManageActivity.class, new Intent(context, QueueManageActivity.class).putExtra("action", actions[i]));
            assertEquals(View.GONE, activity.findViewById(R.id.queue_manage_add).getVisibility());
            click(row(activity, 0), R.id.queue_manage_item_layout);
            Intent next = nextStarted(activity);
            assertEquals(screens[i].getName(), className(next));
            assertEquals(q.queueId, next.getStringExtra("queueId"));
        }

        // In choose mode a tap returns the queue as JSON in the "queue" extra, then finishes.
        QueueManageActivity choose = start(QueueManageActivity.class, new Intent(context, QueueManageActivity.class).putExtra("action", "choose"));
        click(row(choose, 0), R.id.queue_manage_item_layout);
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertTrue(shadowOf(choose).getResultIntent().getStringExtra("queue").contains("\"queueId\":\"" + q.queueId + "\""));
        assertTrue(choose.isFinishing());
    }

    @Test
    public void callFlowNeedsTheQueuesStepsFirst() {
        owner(false);
        Db.Queue q = queue("Tables");
        QueueManageActivity activity = start(QueueManageActivity.class, new Intent(context, QueueManageActivity.class).putExtra("action", "callFlow"));
        // With no flow steps the row says so; tapping asks to set them up, and ok opens the step
        // setting screen.
        assertEquals(context.getString(R.string.call_flow_step_count_no), text(row(activity, 0), R.id.queue_manage_item_flow_step_count));
        click(row(activity, 0), R.id.queue_manage_item_layout);
        assertEquals(context.getString(R.string.call_flow_step_count_setting_tips), dialogMessage(activity));
        ok(activity);
        assertEquals(FlowStepSettingActivity.class.getName(), className(nextStarted(activity)));

        // Once one step exists, a new screen in callFlow mode goes straight to CallFlowActivity.
        flowSteps(q, "Wash");
        activity = start(QueueManageActivity.class, new Intent(context, QueueManageActivity.class).putExtra("action", "callFlow"));
        click(row(activity, 0), R.id.queue_manage_item_layout);
        Intent next = nextStarted(activity);
        assertEquals(CallFlowActivity.class.getName(), className(next));
        assertEquals(q.queueId, next.getStringExtra("queueId"));
    }

    @Test
    public void closesAndOpensAQueue() {
        owner(false);
        Db.Queue q = queue("Tables");
        QueueManageActivity activity = start(QueueManageActivity.class);
        // Switching asks for confirmation; after ok the queue's state is 0 and the row's state and
        // button labels flip. A second switch sets it back to 1.
        click(row(activity, 0), R.id.queue_manage_item_button_switch);
        assertEquals(context.getString(R.string.queue_switch_off_tips), dialogMessage(activity));
        ok(activity);
        assertEquals(0, q.queueState);
        assertEquals("The queue is closed", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.queue_state_off), text(row(activity, 0), R.id.queue_manage_item_state));
        assertEquals(context.getString(R.string.queue_switch_on), text(row(activity, 0), R.id.queue_manage_item_button_switch));

        click(row(activity, 0), R.id.queue_manage_item_button_switch);
        ok(activity);
        assertEquals(1, q.queueState);
    }

    @Test
    public void passesAllAndResetsNumbering() {
        owner(false);
        Db.Queue q = queue("Tables");
        take(q, "2");
        QueueManageActivity activity = start(QueueManageActivity.class);
        click(row(activity, 0), R.id.queue_manage_item_button_pass);
        ok(activity);
        // Passing all moves the only taken number to state 5, and the waiting count drops to 0.
        assertEquals(5, server.db.receives.values().iterator().next().receiveState);
        assertEquals("All waiting numbers passed", ShadowToast.getTextOfLatestToast());
        assertTrue(text(row(activity, 0), R.id.queue_manage_item_receive_queuing).startsWith("0 "));

        click(row(activity, 0), R.id.queue_manage_item_button_reset);
        assertEquals(context.getString(R.string.queue_reset_tips), dialogMessage(activity));
        ok(activity);
        // After a confirmed reset the serial number is "2", and the next number taken starts again
        // at A001.
        assertEquals("2", q.serialNumber);
        assertEquals("A001", take(q, "2").queuingNumber);
    }

    @Test
    public void deletesAQueueAfterConfirming() {
        owner(false);
        queue("Tables");
        QueueManageActivity activity = start(QueueManageActivity.class);
        click(row(activity, 0), R.id.queue_manage_item_button_delete);
        // Cancelling the delete question keeps the queue; confirming deletes it, and the empty
        // state's add button comes back.
        click(dialogView(activity), cn.drabevex.android.R.id.easy_dialog_button_negative);
        assertEquals(1, queues(storeId()).size());
        click(row(activity, 0), R.id.queue_manage_item_button_delete);
        ok(activity);
        assertTrue(queues(storeId()).isEmpty());
        assertEquals(context.getString(R.string.queue_add_title), text(activity, cn.drabevex.android.R.id.loading_layout_button));
    }

    @Test
    public void aTurnedScreenKeepsTheDeleteQuestionAndNoStaleLoadingDialog() {
        owner(false);
        queue("Tables");
        ActivityController<QueueManageActivity> screen = Robolectric.buildActivity(QueueManageActivity.class).setup();
        click(row(screen.get(), 0), R.id.queue_manage_item_button_delete);
        screen.recreate();
        // The delete question shown before the rebuild is still shown after it.
        assertEquals(context.getString(R.string.queue_delete_tips), dialogMessage(screen.get()));
        LoadingDialogFragment.newInstance().cancelable(false).show(screen.get()); // a request is running
        screen.recreate(); // the request ends with the old screen
        idle();
        // No LoadingDialogFragment survives the second rebuild, so a request that started before
        // it leaves no spinner behind.
        assertTrue(screen.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof LoadingDialogFragment));
    }

    @Test
    public void aManagerMayNotDeleteAQueue() {
        owner(false);
        queue("Tables");
        String storeId = storeId();
        Db.User bob = account("13800000002", "Bob");
        post("/api/queueCommon/storeEmployeeAdd", "storeId", storeId, "employeePhone", bob.phone, "employeeUid", bob.userId);
        // The added employee, the only one on record, is given type 12 before signing in as that
        // account.
        post("/api/queueCommon/storeEmployeeTypeUpdate", "storeId", storeId, "employeeId", server.db.employees.keySet().iterator().next(), "employeeType", "12");
        signIn(bob);
        initStore(storeId);
        // The local owner flag is set to 0, so the screen applies the employee's role; delete is
        // refused with a message and the queue stays.
        StoreUtils.setIsOwner(context, 0);
        QueueManageActivity activity = start(QueueManageActivity.class);
        click(row(activity, 0), R.id.queue_manage_item_button_delete);
        assertEquals(context.getString(R.string.store_tips_not_employee13), dialogMessage(activity));
        assertEquals(1, queues(storeId()).size());
    }

    @Test
    public void setsAQueuesAnnouncementText() {
        owner(false);
        Db.Queue q = queue("Tables");
        QueueManageActivity activity = start(QueueManageActivity.class);
        click(row(activity, 0), R.id.queue_manage_item_button_voice);
        Intent next = nextStarted(activity);
        VoiceSettingActivity voice = start(VoiceSettingActivity.class, next);
        type(voice, R.id.voice_setting_voice_content, "Number {n}, table please");
        click(voice, R.id.voice_setting_save);
        // The text, with its {n} placeholder, is saved unchanged on the queue.
        assertEquals("Number {n}, table please", q.voice);
        assertTrue(voice.isFinishing());

        activity = start(QueueManageActivity.class, new Intent(context, QueueManageActivity.class).putExtra("action", "voice"));
        // In voice mode the row's queuing field shows the queue's announcement text instead of the
        // waiting count.
        assertEquals("Number {n}, table please", text(row(activity, 0), R.id.queue_manage_item_receive_queuing));
    }
}
