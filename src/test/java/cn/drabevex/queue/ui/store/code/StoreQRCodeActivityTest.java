package cn.drabevex.queue.ui.store.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreTestCase;
import queueserver.Db;

/**
 * The store's QR code (shown, saved; the switch to the code image needs an unexpired store) and its code image
 * (it scans when cut to a circle, as the screen shows it; saving needs VIP20).
 */
public class StoreQRCodeActivityTest extends StoreTestCase {

    @Test
    public void showsAndSavesTheQRCodeAndSwitchesOnlyBeforeExpiry() throws Exception {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        StoreQRCodeActivity screen = start(StoreQRCodeActivity.class);
        assertEquals(server.url() + "/queue/storeDetail?storeId=" + store.getStoreId(), qrText(screen));

        click(screen, R.id.store_qrcode_save);
        assertEquals(screen.getString(cn.drabevex.android.R.string.social_save_image_success), ShadowToast.getTextOfLatestToast());

        click(screen, R.id.store_qrcode_switch);
        assertEquals(screen.getString(R.string.store_tips_not_vip20), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(screen));
        server.db.stores.get(store.getStoreId()).storeExpireTime = "2099-01-01 00:00:00";
        initStore(store.getStoreId());
        click(screen, R.id.store_qrcode_switch);
        assertEquals(StoreCodeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    /**
     * What the store's code image reads when cut to the circle the screen shows (Glide's circleCrop; outside the circle
     * is transparent). Cut here on the image the screen is given, as Robolectric's default graphics draw no pixels.
     */
    private String circleCutText(Store store) throws Exception {
        BufferedImage image = ImageIO.read(new URL(GsonUtils.get(post("/api/queueCommon/storeCode", "storeId", store.getStoreId()), "data", "")));
        int size = image.getWidth(), r = size / 2;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = (x - r) * (x - r) + (y - r) * (y - r) <= r * r ? image.getRGB(x, y) : 0;
            }
        }
        return qrText(size, size, pixels);
    }

    @Test
    public void savesTheCodeImageOnlyForAVipOwner() throws Exception {
        Db.User ann = signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        StoreCodeActivity screen = start(StoreCodeActivity.class);
        assertEquals(server.url() + "/queue/storeDetail?storeId=" + store.getStoreId(), circleCutText(store));
        click(screen, R.id.store_qrcode_save);
        assertEquals(screen.getString(R.string.store_tips_not_vip20_1), dialogMessage(screen));
        dialog(screen).dismiss();

        markPaid(ann, 20);
        ShadowToast.reset();
        click(screen, R.id.store_qrcode_save);
        assertEquals(screen.getString(cn.drabevex.android.R.string.social_save_image_success), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.store_qrcode_switch);
        assertEquals(StoreQRCodeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
