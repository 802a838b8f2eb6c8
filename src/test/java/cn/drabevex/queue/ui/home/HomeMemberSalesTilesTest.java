package cn.drabevex.queue.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.MainActivity;
import cn.drabevex.queue.ui.store.member.StoreMemberManageActivity;

/** The VIP20 gate of jobs 71-81: an unpaid owner's tiles lead to the VIP offer, not to the screens; members need none. */
public class HomeMemberSalesTilesTest extends AppTestCase {

    private static View find(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the employee-mode tile of the key, labelled by the string "key_title". */
    private static void tap(MainActivity main, String key) {
        View tile = find(main.getWindow().getDecorView(), main.getString(main.getResources().getIdentifier(key + "_title", "string", main.getPackageName())));
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tile.performClick();
        idle();
    }

    @Test
    public void sendsAnUnpaidOwnerToTheVipOffer() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Salon");
        MainActivity main = start(MainActivity.class);
        dialog(main).dismiss(); // the one-time queue-scene prompt
        idle();
        String[] gated = {"store_member_goods_buy", "store_member_goods_manage", "store_member_order_list", "store_member_order_reduce_list",
                "store_member_order_statistics", "store_member_order_statistics_unused", "store_member_order_statistics_unused_expired",
                "store_member_order_statistics_unused_archived"};
        for (String key : gated) {
            tap(main, key);
            assertEquals(key, main.getString(R.string.store_tips_not_vip20_1), dialogMessage(main));
            assertNull(nextStarted(main));
            dialog(main).dismiss();
            idle();
        }
        tap(main, "store_member_manage");
        assertEquals(StoreMemberManageActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
