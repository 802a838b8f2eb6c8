package cn.drabevex.queue.ui.call;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.drabevex.easyandroid.util.encryption.MD5Utils;
import cn.drabevex.easyandroid.util.file.CacheUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreUtils;
import queueserver.Db;

/** An owner signed in with a current store; queues open all day, numbers taken by staff. */
abstract class CallTestCase extends AppTestCase {
    protected Db.User owner;
    protected Store store;

    @Before
    public void ownerWithStore() {
        owner = signIn(account("13800000010", "Olga"));
        store = openStore("Cut and Go");
    }

    /** A queue open the whole day; voice is its call text (null: none). */
    protected Db.Queue queue(String name, String prefix, String voice) {
        Db.Queue added = allDayQueue(store.getStoreId(), name, prefix);
        if (voice != null) post("/api/queueCommon/voiceUpdate", "storeId", store.getStoreId(), "queueId", added.queueId, "voice", voice);
        return added;
    }

    /** The list rows as shown (the list laid out on a phone-sized screen). */
    protected static List<View> rows(Activity activity) {
        idle();
        RecyclerView list = laidOut(list(activity));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup && ((ViewGroup) list.getChildAt(i)).getChildCount() > 0) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The row whose number (or queue name) starts with the given text. */
    protected static View row(Activity activity, String start) {
        for (View row : rows(activity)) {
            TextView head = row.findViewById(R.id.call_item_queuing_number);
            if (head == null) head = row.findViewById(R.id.call_item_name);
            if (head.getText().toString().startsWith(start)) return row;
        }
        throw new AssertionError("no row " + start);
    }

    /** The chime and the spoken text as the screen hands them to its player (Playback.playlist): the text as audio fetched from the server. */
    protected List<String> announcement(String text) throws Exception {
        File audio = new File(CacheUtils.getCacheFileDir(context), MD5Utils.md5(StoreUtils.getSpd(context) + "," + StoreUtils.getPit(context)
                + "," + StoreUtils.getVol(context) + "," + StoreUtils.getSpeaker(context) + "," + text) + ".mp3");
        assertTrue(new String(Files.readAllBytes(audio.toPath())).startsWith("RIFF"));
        List<String> items = new ArrayList<>();
        items.add("asset:///dingdong.mp3");
        items.add(audio.getPath());
        return items;
    }
}
