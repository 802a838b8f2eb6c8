package cn.drabevex.queue.ui.receive;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreUtils;
import queueserver.Db;

/** A store with one queue open all day (its owner signed in), numbers taken in it, and the dialogs they show. */
public abstract class ReceiveTestCase extends AppTestCase {

    protected Store store;
    protected Db.Queue queue;

    /** The owner's store and its queue "Tables" (numbers A001, A002, ...), with the given extra queue fields. */
    protected Db.Queue ownerQueue(String... fields) {
        signIn(account("13800000001", "Owner"));
        store = openStore("Lake Cafe");
        return queue = allDayQueue(store.getStoreId(), "Tables", "A", fields);
    }

    /** A customer signed in on the app, with no store of their own. */
    protected Db.User customer(String phone) {
        StoreUtils.setStoreInfo(context, null);
        return signIn(account(phone, "Ann"));
    }

    /** The list row whose view textId shows text, with every row laid out. */
    protected static View row(RecyclerView list, int textId, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }
}
