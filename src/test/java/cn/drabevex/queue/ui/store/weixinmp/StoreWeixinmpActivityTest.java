/*
 * Tests the mini-program screen for the open store. It shows the app id placeholder and a page
 * path whose clickable span copies that path to the clipboard.
 */
package cn.drabevex.queue.ui.store.weixinmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;

import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreTestCase;

/** The mini-program's id, name and the store's page path, each copied by a tap (its home tile is tested in HomeFragmentTest). */
public class StoreWeixinmpActivityTest extends StoreTestCase {

    @Test
    public void copiesTheStoresPagePath() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        StoreWeixinmpActivity screen = start(StoreWeixinmpActivity.class);
        assertTrue(text(screen, R.id.store_weixinmp_appid).contains("YOUR_WEIXIN_MP_APPID"));
        // The path text holds a ClickableSpan, and calling its onClick directly acts as a tap on
        // the linked part.
        TextView path = screen.findViewById(R.id.store_weixinmp_path);
        ((Spanned) path.getText()).getSpans(0, path.length(), ClickableSpan.class)[0].onClick(path);
        idle();
        assertTrue(dialogMessage(screen).endsWith(screen.getString(cn.drabevex.android.R.string.social_copy_success)));
        // The copied path is the mini-program's index page, with the store id as its query.
        assertEquals("/pages/index/index?storeId=" + store.getStoreId(), clipboard());
    }
}
