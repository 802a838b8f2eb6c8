package cn.drabevex.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.crop.CropActivity;
import cn.drabevex.easyandroid.util.ClickUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreUtils;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import queueserver.Db;
import queueserver.QueueServer;

/**
 * Runs each test against its own replacement server (in-process, on a free loopback port) that the
 * app is pointed at. io work runs at once on the calling thread; what it posts to the main thread
 * runs when the main looper is idled; timed work (the screens' debounced searches) when the test
 * moves the clock on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected QueueServer server;
    protected Context context;
    protected final TestScheduler clock = new TestScheduler();

    @Before
    public void startServer() throws Exception {
        server = QueueServer.start(0);
        System.setProperty("queue.server.url", server.url());
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        context = RuntimeEnvironment.getApplication();
        // The library's tap guard keeps its last tap time in a static, and each test's clock starts over: no recent tap.
        Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, Long.MIN_VALUE / 2);
    }

    @After
    public void stopServer() {
        RxJavaPlugins.reset();
        System.clearProperty("queue.server.url");
        server.stop();
    }

    /** An account that the server holds, with the password "secret123". */
    protected Db.User account(String phone, String nickName) {
        Db.User user = new Db.User();
        user.userId = server.db.nextId();
        user.phone = phone;
        user.nickName = nickName;
        user.pwd = "secret123";
        server.db.users.put(user.userId, user);
        return user;
    }

    /** Signs the account in on the app as the login screen leaves it: the user and token stored. */
    protected Db.User signIn(Db.User user) {
        JsonObject reply = post("/api/user/login", "account", user.phone, "pwd", user.pwd);
        UserBaseUtils.parseUserLogin(context, reply, "ACCOUNT", true);
        return user;
    }

    /** A store of the signed-in user, made current on the app as the home screen's init leaves it. */
    protected Store openStore(String storeName) {
        JsonObject added = post("/api/queueCommon/storeAdd", "storeName", storeName, "phone", "13900000000",
                "province", "Zhejiang", "city", "Hangzhou", "district", "Xihu", "address", "1 Lake Road",
                "createDefaultQueue", "0");
        return initStore(GsonUtils.get(GsonUtils.getJsonObject(GsonUtils.getJsonObject(added, "data"), "storeInfo"), "storeId", ""));
    }

    /** Loads the store on the app as the home screen's init does: made current, with its owner and the signed-in user as the server has them now. */
    protected Store initStore(String storeId) {
        JsonObject init = post("/api/queueCommon/init", "storeId", storeId);
        JsonObject extra = GsonUtils.getJsonObject(init, "extra");
        Store store = GsonUtils.fromJson(GsonUtils.getJsonObject(GsonUtils.getJsonObject(init, "data"), "storeInfo"), Store.class);
        StoreUtils.setStoreInfo(context, store);
        StoreUtils.setStoreOwner(context, GsonUtils.fromJson(extra.get("storeOwner"), UserBase.class));
        UserBaseUtils.setCurUser(context, GsonUtils.fromJson(extra.get("userInfo"), UserBase.class));
        return store;
    }

    /** The owner bought the VIP level (test data only: the billing stand-in answers unpaid); the app then loads the current store again. */
    protected void markPaid(Db.User owner, int vipType) {
        owner.vipType = vipType;
        initStore(StoreUtils.getStoreId(context));
    }

    /** A queue of the store that takes numbers the whole day, added as an owner adds it, with the form's other fields. */
    /** The store's queues on the server (which also holds a sample store's). */
    protected List<Db.Queue> queues(String storeId) {
        List<Db.Queue> list = new ArrayList<>();
        for (Db.Queue q : server.db.queues.values()) if (q.storeId.equals(storeId)) list.add(q);
        return list;
    }

    protected Db.Queue allDayQueue(String storeId, String name, String prefix, String... fields) {
        post("/api/queueCommon/queueAdd", join(new String[]{"storeId", storeId, "queueName", name, "numberPrefix", prefix,
                "startHour", "00:00", "endHour", "23:59"}, fields));
        Db.Queue added = null;
        for (Db.Queue q : server.db.queues.values()) if (q.queueName.equals(name)) added = q;
        assertNotNull(name, added);
        return added;
    }

    /** A number taken in the queue by the signed-in user (receiveType 1 a customer, 2 staff for one), with the form's other fields. */
    protected Db.Receive take(Db.Queue queue, String receiveType, String... fields) {
        JsonObject reply = post("/api/queueCommon/receive", join(new String[]{"queueId", queue.queueId, "receiveType", receiveType}, fields));
        return server.db.receives.get(reply.getAsJsonObject("data").get("receiveId").getAsString());
    }

    private static String[] join(String[] form, String[] more) {
        String[] all = Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return all;
    }

    /** A form POST to the replacement server with the signed-in user's token; the reply envelope. */
    protected JsonObject post(String path, String... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("X-Token", PreferencesUtils.get(context, "user_token", ""));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(bytes);
            }
            return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(context, activityClass));
    }

    /** Starts the screen with the Intent its caller builds, shown and resumed. */
    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the keyword into the screen's search box and lets its 300 ms debounce pass. */
    protected void search(Activity screen, String keyword) {
        type(screen, R.id.search_input, keyword);
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        idle();
    }

    /** The screen's list (the library's pull-to-refresh target). */
    protected static RecyclerView list(Activity activity) {
        return activity.findViewById(cn.drabevex.android.R.id.swipe_target);
    }

    /** The list laid out on a phone-wide screen tall enough for all its rows. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /** The list row at the adapter position, laid out. */
    protected static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = laidOut(list).findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    protected static View row(Activity activity, int listId, int position) {
        return row((RecyclerView) activity.findViewById(listId), position);
    }

    protected static View row(Activity activity, int position) {
        return row(list(activity), position);
    }

    /** Runs what is due on the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view as a user does: past the library's half-second double-tap guard. */
    protected static void click(View root, int id) {
        View target = root.findViewById(id);
        if (target == null) {
            throw new AssertionError("no view " + root.getResources().getResourceEntryName(id));
        }
        tap(target);
    }

    protected static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    /** Taps the text as a user does: the nearest view around it that takes taps. */
    protected static void tap(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("nothing shows " + text);
        }
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        tap(found);
    }

    protected static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    private static void tap(View target) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        target.performClick();
        idle();
    }

    /** The text view on show under the root whose text is exactly this, or null. */
    protected static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The dialog fragment now shown on top of the screen, or null. */
    protected static DialogFragment dialog(FragmentActivity activity) {
        idle();
        DialogFragment top = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded()) {
                top = (DialogFragment) fragment;
            }
        }
        return top;
    }

    protected static View dialogView(FragmentActivity activity) {
        DialogFragment dialog = dialog(activity);
        assertNotNull("no dialog", dialog);
        return dialog.getDialog().getWindow().getDecorView();
    }

    protected static String dialogMessage(FragmentActivity activity) {
        return text(dialogView(activity), cn.drabevex.android.R.id.easy_dialog_message);
    }

    /** Taps OK on the dialog now shown. */
    protected static void ok(FragmentActivity activity) {
        click(dialogView(activity), cn.drabevex.android.R.id.easy_dialog_button_positive);
    }

    /** Picks an item of the list dialog now shown. */
    protected static void pick(FragmentActivity activity, int index) {
        ((ViewGroup) dialogView(activity).findViewById(cn.drabevex.android.R.id.easy_dialog_items)).getChildAt(index).performClick();
        idle();
    }

    /** Types into the input dialog now shown and confirms. */
    protected static void input(FragmentActivity activity, String text) {
        View view = dialogView(activity);
        ((TextView) view.findViewById(cn.drabevex.android.R.id.easy_dialog_input)).setText(text);
        click(view, cn.drabevex.android.R.id.easy_dialog_button_positive);
    }

    /** Hands the result the child screen finished with back to the screen that started it. */
    protected static void returnFrom(Activity screen, Intent started, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The system picker that the screen opened gives back a PNG; the crop screen it then opens hands back the cut. */
    protected void pickPhoto(Activity screen) throws IOException {
        Intent pick = nextStarted(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        Intent crop = nextStarted(screen);
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        returnFrom(screen, crop, start(CropActivity.class, crop));
    }

    /** The text on the clipboard, or null. */
    protected String clipboard() {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return manager.hasPrimaryClip() ? manager.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    /** Sets the date in the date picker now shown and confirms it. */
    protected static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The page at the URL, as the web screen loads it. */
    protected static String page(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The next screen the given one started. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
