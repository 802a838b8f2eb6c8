/*
 * Hosts the app's main screen. It has a two-tab bottom bar whose tabs create a home fragment and a
 * user fragment. While the activity lives, a receiver listens for Bluetooth link and adapter state
 * changes. Scan results are handled in onActivityResult. onResume clears store info when no user
 * is logged in and may prompt once to set up a queue scene.
 */
package cn.drabevex.queue.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.qrcode.ZxingCapture;
import cn.drabevex.easyandroid.ui.EasyMainActivity;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.view.bottomnavbar.BottomNavBar;
import cn.drabevex.queue.ui.bluetooth.BluetoothStateBroadcastReceiver;
import cn.drabevex.queue.ui.home.HomeFragment;
import cn.drabevex.queue.ui.store.StoreUpdateActivity;
import cn.drabevex.queue.ui.store.StoreUtils;
import cn.drabevex.queue.ui.user.UserFragment;

import com.google.zxing.integration.android.IntentResult;

import java.net.URLDecoder;

public class MainActivity extends EasyMainActivity {

	protected BottomNavBar bottomNavBar;
	protected BluetoothStateBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.showExitDialog = true;

		// The filter covers device connect and disconnect as well as adapter on/off changes, so
		// the receiver sees both link events and radio events.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		receiver = new BluetoothStateBroadcastReceiver();
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate, and the null check skips unregistering
		// when no receiver was assigned.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onInitData() {
		super.onInitData();

		bottomNavBar = ViewFindUtils.findView(view, cn.drabevex.android.R.id.main_bottomnavbar);
		// The tag strings set here are the keys createFragment matches on, so the two must stay
		// identical. Tabs take positions in the order they are added: 0 is home, 1 is user.
		bottomNavBar.addBottomNav(bottomNavBar.newBottomNav().tag("main_radio_item_0").textRes(cn.drabevex.queue.R.string.main_radio_item_0).icon(cn.drabevex.queue.R.drawable.tab_0_selector));
		bottomNavBar.addBottomNav(bottomNavBar.newBottomNav().tag("main_radio_item_3").textRes(cn.drabevex.queue.R.string.main_radio_item_3).icon(cn.drabevex.queue.R.drawable.tab_3_selector));
		bottomNavBar.setFragments(activity, cn.drabevex.android.R.id.main_frameLayout, new BottomNavBar.BottomNavFragmentCreateAdapter() {
			@Override
			public Fragment createFragment(int position) {
				final BottomNavBar.BottomNav bottomNavItem = bottomNavBar.getBottomNavItem(position);

				// A position whose tag matches neither string yields a null fragment.
				Fragment fragment = null;
				if (bottomNavItem != null && TextUtils.equals(bottomNavItem.tag().toString(), "main_radio_item_0")) {
					fragment = new HomeFragment();
				}
				if (bottomNavItem != null && TextUtils.equals(bottomNavItem.tag().toString(), "main_radio_item_3")) {
					fragment = new UserFragment();
				}
				return fragment;
			}
		});
	}

	/**
	 * The index follows the order tabs were added in onInitData: 0 selects home and 1 selects
	 * user.
	 */
	public void setCurItem(int index) {
		bottomNavBar.selected(index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is parsed with the fixed request code 10051. A null result or empty contents
		// ends the handling with nothing shown.
		IntentResult result = ZxingCapture.parseActivityResult(10051, resultCode, data);
		if (result != null && !TextUtils.isEmpty(result.getContents())) {
			// The contents are URL-decoded before the check, so a percent-encoded WeChat link
			// still matches the "weixin.qq.com" test.
			String contents = URLDecoder.decode(result.getContents());
			if (contents.contains("weixin.qq.com")) {
				EasyAlertDialogFragment.newInstance()
						.center(true)
						.title(cn.drabevex.android.R.string.dialog_notice)
						.message(cn.drabevex.queue.R.string.zxing_msg_use_wechat)
						.positiveButton(cn.drabevex.android.R.string.dialog_know, null)
						.show(activity);
			} else {
				LogUtils.e(result.getContents());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no logged-in user, the saved store info is cleared before the store values below
		// are read.
		if(UserBaseUtils.getCurUser(activity, false) == null){
			StoreUtils.setStoreInfo(activity, null);
		}

		final String queueSceneSeted = PreferencesUtils.get(activity, "queue_scene_seted", "");
		final String queueScene = StoreUtils.getQueueScene(activity);
		final String storeId = StoreUtils.getStoreId(activity);

		// The prompt appears only when all four hold: the flag isn't "1", the queue scene is
		// empty, a store id exists, and that id is numerically below 8690. For example, flag "",
		// scene "" and store "120" show the dialog, while store "9000" shows nothing.
		if(!TextUtils.equals(queueSceneSeted, "1") && TextUtils.isEmpty(queueScene) && !TextUtils.isEmpty(storeId) && Integer.parseInt(storeId)<8690){
			EasyAlertDialogFragment.newInstance()
					.center(true)
					.title(cn.drabevex.android.R.string.dialog_notice)
					.content(cn.drabevex.queue.R.string.store_add_queue_scene_seted_tips)
					.positiveButton(cn.drabevex.queue.R.string.store_update_title, new EasyAlertDialogFragment.OnClickListener() {
						@Override
						public void onClick(EasyAlertDialogFragment fragment, int which) {
							// Both buttons set the flag to "1", so whichever one is tapped, the
							// prompt won't return on later resumes.
							PreferencesUtils.set(activity, "queue_scene_seted", "1");
							Intent intent = new Intent(activity, StoreUpdateActivity.class);
							// The store id is read again at click time rather than captured when
							// the dialog was built.
							intent.putExtra("storeId", StoreUtils.getStoreId(activity));
							activity.startActivity(intent);
						}
					}).negativeButton(cn.drabevex.android.R.string.dialog_cancel, new EasyAlertDialogFragment.OnClickListener() {
						@Override
						public void onClick(EasyAlertDialogFragment fragment, int which) {
							PreferencesUtils.set(activity, "queue_scene_seted", "1");
						}
					}).show(activity);
		}
	}
}
