/*
 * Shows the display-screen settings of one queue in the current store, and lets the user copy its
 * address and change its text and background colors. onViewCreated reads queueId from the
 * arguments and wires the click handlers. loadData fetches the display info into storeInfo and
 * stores each color twice: as a swatch background and as a raw string tag on that swatch. A color
 * pick rewrites one swatch and its tag, then submitColors sends both tags to the server and
 * reloads whether the update succeeds or fails.
 */
package cn.drabevex.queue.ui.queue.daping;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.BindHelper;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyColorPickDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.helper.BundleUtils;
import cn.drabevex.easyandroid.helper.ToastUtils;
import cn.drabevex.easyandroid.helper.app.ClipboardHelper;
import cn.drabevex.easyandroid.helper.json.JsonUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.queue.QueueApi;
import cn.drabevex.queue.ui.store.StoreApi;
import cn.drabevex.queue.ui.store.StoreHelper;

import com.google.gson.JsonObject;

/**
 * 取号大屏地址
 * 字段
 * queueId
 */
public class QueueDapingAddressFragment extends EasyFragment {

	protected TitleBar titleBar;
	/**
	 * Set from the fragment arguments in onViewCreated; when it is empty the host activity is
	 * finished before any view is wired.
	 */
	protected String queueId;
	/**
	 * Last successful display-info response; it stays null until a load returns code 0, and the
	 * copy button reads the url from it.
	 */
	protected JsonObject storeInfo;

	@SuppressLint("CheckResult")
	public void submitColors() {
		// Both colors come from the view tags rather than storeInfo, so a color just picked is
		// sent together with the other swatch's current value; both tags must already be set by
		// loadData or by a pick.
		String storeDapingTextColor = BindHelper.getTag(rootView, R.id.store_daping_text_color).toString();
		String storeDapingBackgroundColor = BindHelper.getTag(rootView, R.id.store_daping_background_color).toString();
		LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(activity);
		// Success and failure both call loadData, so after that reload succeeds the swatches show
		// the colors the server holds, not just the local pick.
		QueueApi.updateDapingColors(activity, queueId, storeDapingTextColor, storeDapingBackgroundColor)
				.observeToEasyBase()
				.subscribe(result -> loadData(),
						throwable -> loadData());
	}

	@SuppressLint("CheckResult")
	@Override
	public void loadData() {
		super.loadData();
		LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);
		// The store id comes from StoreHelper, the same saved id the hosting activity requires
		// before it adds this fragment.
		StoreApi.getDapingInfo(activity, StoreHelper.getStoreId(activity), queueId)
				.observeToEasyObject(JsonObject.class)
				.subscribe(response -> {
							AppCompatBaseDialogFragment.dismissDialog(activity);
							// Code 0 marks success; any other code only shows the server's message
							// and leaves storeInfo and the swatches unchanged.
							if (response.code == 0) {
								storeInfo = response.data;
								BindHelper.setText(rootView, R.id.store_daping_style, R.string.store_daping_style_1);
								// Color.parseColor takes strings such as "#FF0000" (opaque red) or
								// "#80FF0000" and throws IllegalArgumentException on other forms,
								// including the empty default used when the field is missing; the
								// tag keeps the raw string so it can be sent back unchanged.
								BindHelper.setBackgroundColor(rootView, R.id.store_daping_text_color, Color.parseColor(JsonUtils.getString(response.data, "dapingTextColor", "")));
								BindHelper.setTag(rootView, R.id.store_daping_text_color, JsonUtils.getString(response.data, "dapingTextColor", ""));
								BindHelper.setBackgroundColor(rootView, R.id.store_daping_background_color, Color.parseColor(JsonUtils.getString(response.data, "dapingBackgroundColor", "")));
								BindHelper.setTag(rootView, R.id.store_daping_background_color, JsonUtils.getString(response.data, "dapingBackgroundColor", ""));

							} else {
								ToastUtils.showText(activity, response.message);
							}

						},
						throwable -> {
							AppCompatBaseDialogFragment.dismissDialog(activity);
							ToastUtils.showText(activity, throwable.getMessage());
						});
	}

	/**
	 * Reloads only when a screen started from here returns RESULT_OK; cancelled results keep the
	 * current values.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			loadData();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.store_daping_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		queueId = BundleUtils.getBundleString(getArguments(), "queueId", "");
		if (TextUtils.isEmpty(queueId)) {
			activity.finish();
			return;
		}
		titleBar = BindHelper.findView(view, R.id.titlebar);
		this.titleBar.setTitle(R.string.queue_daping_title);
		this.titleBar.setLeftAction(new TitleBar.BackAction(activity));
		BindHelper.setOnClickListener(view, R.id.store_daping_address_copy, v -> {
			// Before a load has produced a url, tapping copy does nothing.
			if (!JsonUtils.has(storeInfo, "url")) {
				return;
			}
			// The listener only shows a success toast; its position and item arguments are not
			// used.
			ClipboardHelper.copy(activity, JsonUtils.getString(storeInfo, "url", ""), new ClipboardHelper.OnResultListener<CharSequence>() {
				@Override
				public void onResult(int position, CharSequence item) {
					ToastUtils.show(activity, R.string.social_copy_success);
				}
			});
		});

		BindHelper.setOnClickListener(view, R.id.store_daping_text_color_layout, v -> {
			EasyColorPickDialogFragment.newInstance().positiveButton(R.string.dialog_ok, new EasyColorPickDialogFragment.OnPositiveClickListener() {
						@Override
						public void onClick(EasyColorPickDialogFragment dialog, String color, int position) {
							// Swatch and tag are updated before the request so the choice shows at
							// once; the picker's color string is parsed the same way as the
							// server's.
							BindHelper.setBackgroundColor(view, R.id.store_daping_text_color, Color.parseColor(color));
							BindHelper.setTag(view, R.id.store_daping_text_color, color);
							submitColors();
						}
					})
					.negativeButton(R.string.dialog_cancel, new EasyColorPickDialogFragment.OnNegativeClickListener() {
						// Cancelling leaves the swatch, its tag and the server's value as they
						// were.
						@Override
						public void onClick(EasyColorPickDialogFragment dialog, int position) {

						}
					})
					.show(activity);
		});
		BindHelper.setOnClickListener(view, R.id.store_daping_background_color_layout, v -> {
			EasyColorPickDialogFragment.newInstance().positiveButton(R.string.dialog_ok, new EasyColorPickDialogFragment.OnPositiveClickListener() {
						@Override
						public void onClick(EasyColorPickDialogFragment dialog, String color, int position) {
							// Same flow as the text color, for the background swatch; either pick
							// submits both colors together.
							BindHelper.setBackgroundColor(view, R.id.store_daping_background_color, Color.parseColor(color));
							BindHelper.setTag(view, R.id.store_daping_background_color, color);
							submitColors();
						}
					})
					.negativeButton(R.string.dialog_cancel, new EasyColorPickDialogFragment.OnNegativeClickListener() {
						@Override
						public void onClick(EasyColorPickDialogFragment dialog, int position) {

						}
					})
					.show(activity);
		});
	}
}
