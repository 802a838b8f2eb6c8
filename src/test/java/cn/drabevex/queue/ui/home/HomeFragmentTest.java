/*
 * Starts the main activity against the test server and checks the home tab through the texts it
 * shows. Those texts are read by walking the view tree with shown and the dialog windows with
 * dialogs. Customer mode lists the user's numbers, the stores queued at before and help topics,
 * and each entry is tappable. Switching to employee mode needs a sign-in first and is stored in
 * the employeeMode preference. Scans are driven by feeding camera results back to the activity. A
 * table maps every employee tile's title to the screen it opens or to the message that stops it.
 */
package cn.drabevex.queue.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.client.android.Intents;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.drabevex.android.help.HelpListActivity;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.easyandroid.EasyWebActivity;
import cn.drabevex.easyandroid.http.XSignUtils;
import cn.drabevex.easyandroid.qrcode.ZxingCaptureActivity;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.MainActivity;
import cn.drabevex.queue.ui.bluetooth.BluetoothPrinterSettingActivity;
import cn.drabevex.queue.ui.call.CallFastActivity;
import cn.drabevex.queue.ui.call.CallHistoryActivity;
import cn.drabevex.queue.ui.call.CallMixedActivity;
import cn.drabevex.queue.ui.call.CallSnapActivity;
import cn.drabevex.queue.ui.printer.WiFiPrinterSettingActivity;
import cn.drabevex.queue.ui.queue.QueueManageActivity;
import cn.drabevex.queue.ui.queue.detail.QueueStoreDetailActivity;
import cn.drabevex.queue.ui.receive.ReceiveDetailActivity;
import cn.drabevex.queue.ui.store.StoreAddActivity;
import cn.drabevex.queue.ui.store.StoreChangeActivity;
import cn.drabevex.queue.ui.store.StoreUpdateActivity;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.store.admin.StoreWebAdminActivity;
import cn.drabevex.queue.ui.store.block.StoreBlockListActivity;
import cn.drabevex.queue.ui.store.code.StoreQRCodeActivity;
import cn.drabevex.queue.ui.store.daping.StoreDapingActivity;
import cn.drabevex.queue.ui.store.employee.StoreEmployeeManageActivity;
import cn.drabevex.queue.ui.store.export.StoreDataExportActivity;
import cn.drabevex.queue.ui.store.feedback.FeedbackStoreListActivity;
import cn.drabevex.queue.ui.store.member.StoreMemberManageActivity;
import cn.drabevex.queue.ui.store.setting.StoreDisplaySettingActivity;
import cn.drabevex.queue.ui.store.weixinmp.StoreWeixinmpActivity;
import cn.drabevex.queue.ui.store.wifi.StoreWiFiUpdateActivity;
import cn.drabevex.queue.ui.tts.TTSManageActivity;
import cn.drabevex.queue.ui.user.UserComboInfoActivity;
import cn.drabevex.queue.ui.user.UserStoreVipInfoActivity;
import cn.drabevex.queue.ui.voice.VoiceSettingSplashActivity;
import queueserver.Db;

/** The home tab: what it shows in customer and employee mode, its tiles, scanning and help. */
public class HomeFragmentTest extends AppTestCase {

    /** Bob's store with an all-day queue; then Bob is signed out, as on another phone. */
    private Db.Queue bobsQueue() {
        // The owner account creates the store and the queue.
        signIn(account("13800000002", "Bob"));
        Db.Queue queue = allDayQueue(openStore("Bob's Cafe").getStoreId(), "Tables", "T");
        UserBaseUtils.clearCurUser(context);
        // Clearing both the current user and the saved store info leaves nothing of the owner's
        // session for the next account.
        StoreUtils.setStoreInfo(context, null);
        return queue;
    }

    @Test
    public void customerModeShowsMyNumberTheStoresQueuedBeforeAndHelp() {
        Db.Queue queue = bobsQueue();
        signIn(account("13800000003", "Cat"));
        // The second account takes a number; its receive id is what the home entry must open.
        String receiveId = take(queue, "1").receiveId;

        MainActivity main = start(MainActivity.class);
        View home = main.findViewById(R.id.home_layout);
        // shown joins the visible texts with newlines in tree order, so a whole block can match as
        // one substring: section title, queue name, number line and store line.
        assertTrue(shown(home).contains(main.getString(R.string.home_queuing_list_title) + "\nTables\nNumber: T001\nStore: Bob's Cafe\n"));
        assertTrue(shown(home).contains(main.getString(R.string.home_history_store_title) + "\nBob's Cafe\n"));
        assertTrue(shown(home).contains(main.getString(R.string.home_help_list_title) + "\nTaking a number\nCalling numbers\nEmployees\n"));
        // no one is ahead: the call-info notice comes up
        assertTrue(dialogs(main).contains(main.getString(R.string.user_receive_list_state_1)));

        // The queue entry starts a screen whose receiveId extra is this number's id.
        tap(home, "Tables");
        assertEquals(receiveId, nextStarted(main).getStringExtra("receiveId"));
        tap(home, "Bob's Cafe");
        Intent storeDetail = nextStarted(main);
        assertEquals(QueueStoreDetailActivity.class.getName(), storeDetail.getComponent().getClassName());
        assertEquals(queue.storeId, storeDetail.getStringExtra("storeId"));
        tap(home, "Employees");
        // The help topic opens a web page on the test server's help path with id 3.
        assertEquals(server.url() + "/help?id=3", nextStarted(main).getStringExtra("url"));
    }

    @Test
    public void aGuestSignsInFirstThenSwitchesToEmployeeModeAndBack() {
        Db.User cat = account("13800000003", "Cat");
        MainActivity main = start(MainActivity.class);
        // A guest start opens no screen by itself.
        assertNull(nextStarted(main));
        click(main, R.id.home_employee_mode_layout);
        // With no one signed in, the switch keeps customer mode, saves no mode and starts the
        // login screen.
        assertNotNull(main.findViewById(R.id.home_for_user_action_layout));
        assertEquals("", PreferencesUtils.get(context, "employeeMode", ""));
        Intent signIn = nextStarted(main);
        assertEquals(UserLoginActivity.class.getName(), signIn.getComponent().getClassName());

        UserLoginActivity login = start(UserLoginActivity.class, signIn);
        type(login, cn.drabevex.android.R.id.login_input_account, cat.phone);
        type(login, cn.drabevex.android.R.id.login_input_lpwd, cat.pwd);
        click(login, cn.drabevex.android.R.id.user_login_policy_agreement_layout);
        click(login, cn.drabevex.android.R.id.login_input_login_btn);
        // A successful login finishes the login screen, and the same switch then enters employee
        // mode, saved as 1.
        assertTrue(login.isFinishing());
        click(main, R.id.home_employee_mode_layout);
        assertNull(main.findViewById(R.id.home_for_user_action_layout));
        assertTrue(shown(main.findViewById(R.id.home_layout)).startsWith("Queues and calling\n"));
        assertEquals("1", PreferencesUtils.get(context, "employeeMode", ""));
        // a tile that needs a store offers to create one
        tap(main.findViewById(R.id.home_layout), main.getString(R.string.call_mixed_title));
        assertTrue(dialogs(main).contains(main.getString(R.string.store_add_first_or_join)));

        ((ViewGroup) main.findViewById(cn.drabevex.android.R.id.easy_titlebar_left)).getChildAt(0).performClick();
        // The first child of the title bar's left area switches back to customer mode, saved as 0.
        idle();
        assertNotNull(main.findViewById(R.id.home_for_user_action_layout));
        assertEquals("0", PreferencesUtils.get(context, "employeeMode", ""));
    }

    @Test
    public void scannedCodesOpenWhatTheyNameWhenTheirChecksPass() {
        Db.Queue queue = bobsQueue();
        signIn(account("13800000003", "Cat"));
        String receiveId = take(queue, "1").receiveId;
        // The camera permission is granted in advance for the scan tile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class);
        // Dismisses the call-info notice for this account's number, so later dialog checks see
        // only scan results.
        dialog(main).dismiss();
        // ticket is a receive-detail link prefix carrying this app's package; the signed
        // parameters from XSignUtils are appended to it.
        String pkg = main.getPackageName(), ticket = "https://queue.example/queue/receiveDetail?appPackage=" + pkg + "&";

        // A store link on the test server opens the store detail with its storeId.
        Intent opened = scan(main, server.url() + "/queue/storeDetail?storeId=" + queue.storeId);
        assertEquals(QueueStoreDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(queue.storeId, opened.getStringExtra("storeId"));
        // Signed for this package, the ticket link passes its checks and opens the receive detail.
        opened = scan(main, ticket + XSignUtils.createXSignParams("receiveId", receiveId, "", pkg, ""));
        assertEquals(ReceiveDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(receiveId, opened.getStringExtra("receiveId"));

        // Each row pairs a scanned text with the message it must show instead of opening a screen.
        // The rows are timestamp 1000 (timestamp error), a signature made for another package, a
        // store link with no id, plain text shown as it is, and a WeChat link.
        String[][] refused = {
                {ticket + XSignUtils.createXSignParams("receiveId", receiveId, "1000", pkg, ""), main.getString(R.string.store_scan_error_timestamp)},
                {ticket + XSignUtils.createXSignParams("receiveId", receiveId, "", "other.app", ""), main.getString(R.string.store_scan_error_xsign)},
                {server.url() + "/queue/storeDetail?storeId=", main.getString(R.string.store_scan_error_2)},
                {"Hello from a poster", "Hello from a poster"},
                {"https://weixin.qq.com/r/abc", main.getString(R.string.zxing_msg_use_wechat)},
        };
        for (String[] code : refused) {
            assertNull(code[0], scan(main, code[0]));
            assertTrue(code[0], dialogs(main).contains(code[1]));
            // All open dialog fragments are closed so that one code's message cannot satisfy the
            // next check.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
            }
            idle();
        }
    }

    /** Taps "scan", lets the camera read the contents and returns the screen that then opens, if any. */
    private static Intent scan(MainActivity main, String contents) {
        // The scan tile starts the capture screen for a result.
        click(main, R.id.home_user_scan_layout);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // Reading the launch from both started lists takes it off each, so the final nextStarted
        // sees only what the scan result opens.
        assertEquals(camera.intent, nextStarted(main));
        // The contents come back under the zxing result extra, as if the camera had read them.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        idle();
        // Null when the code was refused.
        return nextStarted(main);
    }

    @Test
    public void helpPhoneSupportAndTheOfficialAccountArticle() throws Exception {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        PreferencesUtils.set(context, "queue_scene_seted", "1");
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(dial, new ResolveInfo()); // a phone with a dialer
        MainActivity main = start(MainActivity.class);

        // The help center tile opens the help list, where the Employees topic shows its answer in
        // a dialog.
        tap(main.findViewById(R.id.home_layout), main.getString(R.string.help_center_title));
        HelpListActivity help = start(HelpListActivity.class, nextStarted(main));
        tap(help.findViewById(cn.drabevex.android.R.id.swipe_target), "Employees");
        assertTrue(dialogs(help).contains("The owner adds employees by their user id or phone and gives each a role."));

        tap(main.findViewById(R.id.home_layout), main.getString(R.string.kefu_title));
        // Because a dialer resolves, the support tile starts a dial action.
        assertEquals(Intent.ACTION_DIAL, nextStarted(main).getAction());

        ((ViewGroup) main.findViewById(cn.drabevex.android.R.id.easy_titlebar_left)).getChildAt(0).performClick(); // customer mode
        // In customer mode the subscribe entry opens a web page; its content is fetched and must
        // mention Official account.
        click(main, R.id.home_subscribe_layout);
        Intent article = nextStarted(main);
        assertEquals(EasyWebActivity.class.getName(), article.getComponent().getClassName());
        assertTrue(page(article.getStringExtra("url")).contains("Official account"));
    }

    @Test
    public void eachEmployeeTileOpensItsScreenOrStopsAtItsGate() {
        signIn(account("13800000001", "Ann"));
        openStore("Ann's Noodles");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PreferencesUtils.set(context, "queue_scene_seted", "1"); // the one-time prompt was answered before
        MainActivity main = start(MainActivity.class);
        // Each row gives a tile key, then either the screen class it must open, optionally with
        // one extra name and its expected value, or the string resource of the message that stops
        // it.
        Object[][] table = {
                {"call_mixed", CallMixedActivity.class}, {"call_fast", CallFastActivity.class},
                {"call_queue", QueueManageActivity.class, "action", "call"}, {"call_working", QueueManageActivity.class, "action", "callWorking"},
                {"call_flow", QueueManageActivity.class, "action", "callFlow"}, {"call_snap", CallSnapActivity.class},
                {"call_history", CallHistoryActivity.class}, {"queue_manage", QueueManageActivity.class},
                {"voice_setting", VoiceSettingSplashActivity.class}, {"tts_manage", TTSManageActivity.class},
                {"store_daping", StoreDapingActivity.class}, {"printer_setting_ticket", BluetoothPrinterSettingActivity.class},
                {"printer_setting_wifi_ticket", WiFiPrinterSettingActivity.class}, {"store_scan", ZxingCaptureActivity.class},
                {"store_qrcode", StoreQRCodeActivity.class}, {"store_code", R.string.store_tips_not_vip20},
                {"store_weixinmp", StoreWeixinmpActivity.class}, {"store_member_manage", StoreMemberManageActivity.class},
                {"store_member_goods_buy", R.string.store_tips_not_vip20_1}, {"store_member_goods_manage", R.string.store_tips_not_vip20_1},
                {"store_member_order_list", R.string.store_tips_not_vip20_1}, {"store_member_order_reduce_list", R.string.store_tips_not_vip20_1},
                {"store_member_order_statistics", R.string.store_tips_not_vip20_1},
                {"store_member_order_statistics_unused", R.string.store_tips_not_vip20_1},
                {"store_member_order_statistics_unused_expired", R.string.store_tips_not_vip20_1},
                {"store_member_order_statistics_unused_archived", R.string.store_tips_not_vip20_1},
                {"store_employee_manage", StoreEmployeeManageActivity.class}, {"store_block_list", StoreBlockListActivity.class},
                {"store_feedback_list", FeedbackStoreListActivity.class}, {"store_wifi_update", StoreWiFiUpdateActivity.class},
                {"store_data_export", StoreDataExportActivity.class}, {"web_url", StoreWebAdminActivity.class},
                {"store_update", StoreUpdateActivity.class, "storeId", StoreUtils.getStoreId(context)},
                {"store_add", StoreAddActivity.class}, {"store_switch", StoreChangeActivity.class},
                {"store_vip", UserStoreVipInfoActivity.class}, {"combo_info", UserComboInfoActivity.class},
                {"weixinapp", cn.drabevex.android.R.string.social_weixin_not_install},
                {"display_setting", StoreDisplaySettingActivity.class}, {"help_center", HelpListActivity.class, "showNumber", "1"},
        };
        for (Object[] row : table) {
            String key = (String) row[0];
            // Each tile is found by its title, the string resource named key + "_title"; for
            // example, call_mixed looks up call_mixed_title.
            tap(main.findViewById(R.id.home_layout), main.getString(main.getResources().getIdentifier(key + "_title", "string", main.getPackageName())));
            Intent next = nextStarted(main);
            if (row[1] instanceof Class) {
                assertNotNull(key, next);
                assertEquals(key, ((Class<?>) row[1]).getName(), next.getComponent().getClassName());
                // Rows longer than two carry one extra: row[2] is its name and row[3] its value,
                // as action=call for call_queue.
                if (row.length > 2) {
                    assertEquals(key, row[3], next.getStringExtra((String) row[2]));
                }
            } else {
                assertNull(key, next);
                String gate = main.getString((Integer) row[1]);
                // A stopped tile shows its message either in a dialog, which is dismissed so the
                // next tile starts clean, or as a toast.
                DialogFragment dialog = dialog(main);
                if (dialog != null) {
                    assertTrue(key, dialogs(main).contains(gate));
                    dialog.dismiss();
                } else {
                    assertEquals(key, gate, ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }

    /** The texts of every dialog on show. */
    static String dialogs(FragmentActivity activity) {
        // Lets pending work run first, so dialogs requested by the last action are counted.
        idle();
        StringBuilder b = new StringBuilder();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Dialog fragments with no dialog are skipped; each shown dialog's text is read from
            // its window's decor view.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) b.append(shown(((DialogFragment) f).getDialog().getWindow().getDecorView()));
        }
        return b.toString();
    }

    /** Every text on show under the view, one per line. */
    public static String shown(View view) {
        StringBuilder b = new StringBuilder();
        // A hidden or gone view returns nothing here, so its children are never visited either.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView adds its text on its own line; for example, a layout holding "Tables" and
        // "Number: T001" yields "Tables\nNumber: T001\n".
        if (view instanceof TextView) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first, so the output follows the layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
