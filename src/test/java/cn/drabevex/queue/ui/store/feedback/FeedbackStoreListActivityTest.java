package cn.drabevex.queue.ui.store.feedback;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreTestCase;
import queueserver.Db;

/** Job 17: staff read the feedback customers sent to the store. */
public class FeedbackStoreListActivityTest extends StoreTestCase {

    @Test
    public void listsTheStoresFeedback() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        Db.Feedback sent = new Db.Feedback();
        sent.feedbackId = server.db.nextId();
        sent.storeId = store.getStoreId();
        sent.title = "Waiting";
        sent.content = "The queue moved fast, thanks";
        server.db.feedback.add(sent);
        FeedbackStoreListActivity screen = start(FeedbackStoreListActivity.class);
        assertNotNull(find(screen.getWindow().getDecorView(), "The queue moved fast, thanks"));
    }
}
