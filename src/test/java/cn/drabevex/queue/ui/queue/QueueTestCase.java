package cn.drabevex.queue.ui.queue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;

import cn.drabevex.easyandroid.ui.EasyChooseActivity;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.ui.store.StoreUtils;
import queueserver.Db;

/** Helpers of the queue-area tests: an owner with a store, its queues, the library's chooser and colour dialog. */
public abstract class QueueTestCase extends AppTestCase {

    /** Signs an owner in with a current store; paid marks the owner a VIP (vipType 22), as a purchase would. */
    protected Db.User owner(boolean paid) {
        Db.User ann = signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        if (paid) markPaid(ann, 22);
        return ann;
    }

    protected String storeId() {
        return StoreUtils.getStoreId(context);
    }

    /** A queue of the current store that takes numbers all day, as an owner adds it. */
    protected Db.Queue queue(String name) {
        return allDayQueue(storeId(), name, "A");
    }

    /** Flow steps of the queue, put on the server as a paid owner would have added them. */
    protected void flowSteps(Db.Queue q, String... names) {
        for (String name : names) {
            Db.FlowStep step = new Db.FlowStep();
            step.flowStepId = server.db.nextId();
            step.flowStepName = name;
            step.queueId = q.queueId;
            server.db.flowSteps.put(step.flowStepId, step);
        }
    }

    /** Runs the library's chooser the screen started, picks the row and hands the result back; the row's name. */
    public static String choose(Activity screen, int position) {
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EasyChooseActivity.class.getName(), className(intent));
        EasyChooseActivity chooser = Robolectric.buildActivity(EasyChooseActivity.class, intent).setup().get();
        View row = row(chooser, cn.drabevex.android.R.id.easy_choose_recyclerview, position);
        String name = text(row, cn.drabevex.android.R.id.easy_choose_item_name);
        row.performClick();
        returnFrom(screen, intent, chooser);
        return name;
    }

    /** Picks the colour swatch in the colour dialog now shown and confirms. */
    protected static void pickColour(FragmentActivity activity, int index) {
        ((ViewGroup) dialogView(activity).findViewById(cn.drabevex.android.R.id.easy_dialog_colors)).getChildAt(index).performClick();
        ok(activity);
    }

    public static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }
}
