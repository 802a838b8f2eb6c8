/*
 * Shows the store's mini-program setup details and lets the user copy each one with a tap.
 * onCreate closes the screen unless there is a current user and a store id. It then swaps the
 * placeholders in two layout texts for colored clickable spans: {appid} and {appname} in one,
 * {path} in the other. Tapping a ClickableColorSpan copies its value to the clipboard and confirms
 * with a dialog naming the copied item.
 */
package cn.drabevex.queue.ui.store.weixinmp;

import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.easyandroid.util.system.ClipboardUtils;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

public class WeixinmpActivity extends EasyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both checks run before setContentView, so the screen never shows without a user, and the
		// path below always has a store id.
		if(UserBaseUtils.getCurUser(this) == null) {
			finish();
			return;
		}
		if(TextUtils.isEmpty(StoreUtils.getStoreId(this))) {
			finish();
			return;
		}
		setContentView(R.layout.weixinmp_activity);
		TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
		titleBar.setTitle(R.string.weixinmp_title);
		titleBar.setLeftAction(new TitleBar.BackAction(activity));
		// The store id goes straight into the query string, so store id 42 gives
		// "/pages/index/index?storeId=42".
		String path = "/pages/index/index?storeId=" + StoreUtils.getStoreId(activity);
		TextView appid = ViewFindUtils.findView(view, R.id.weixinmp_appid);
		String appidStr = appid.getText().toString();
		Spanny appidSpanny = new Spanny(appidStr);
		// The start and end offsets come from the raw layout text, so that text must contain
		// "{appid}" for the range to be valid.
		appidSpanny.replace(appidStr.indexOf("{appid}"), appidStr.indexOf("{appid}") + "{appid}".length(),new Spanny("YOUR_WEIXINMP_APPID",new ClickableColorSpan("小程序APPID","YOUR_WEIXINMP_APPID", ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
		// Offsets are found again in appidSpanny.toString() because the first replacement changed
		// the text length and shifted where "{appname}" now sits.
		appidSpanny.replace(appidSpanny.toString().indexOf("{appname}"), appidSpanny.toString().indexOf("{appname}") + "{appname}".length(),new Spanny("排队一点通",new ClickableColorSpan("小程序名称","排队一点通", ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
		// Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so onClick
		// would never fire.
		appid.setMovementMethod(LinkMovementMethod.getInstance());
		appid.setText(appidSpanny);
		TextView pathTv = ViewFindUtils.findView(view, R.id.weixinmp_path);
		String pathStr = pathTv.getText().toString();
		Spanny pathSpanny = new Spanny(pathStr);
		pathSpanny.replace(pathStr.indexOf("{path}"), pathStr.indexOf("{path}") + "{path}".length(),new Spanny(path,new ClickableColorSpan("小程序路径",path, ContextCompat.getColor(activity, cn.drabevex.android.R.color.easy_action_color))));
		pathTv.setMovementMethod(LinkMovementMethod.getInstance());
		pathTv.setText(pathSpanny);
	}
	
	/**
	 * This is an inner class, not a static one, so it uses the enclosing activity for the
	 * clipboard call and the dialog.
	 */
	public class ClickableColorSpan extends ClickableSpan {
        String name;
        String value;
        int color;
		ClickableColorSpan(String name, String value, int color){
			this.name = name;
			this.value = value;
			this.color = color;
		}
		@Override
		public void updateDrawState( TextPaint ds) {
			ds.setColor(color);
			ds.setUnderlineText(false);
		}
		@Override
		public void onClick( View widget) {
			// The listener ignores the result code and always shows the label followed by the
			// copy-success message.
			ClipboardUtils.copyToClipboard(activity, value, new ClipboardUtils.ClipboardListener<CharSequence>() {
				@Override
				public void onClipboard(int code, CharSequence copy) {
					EasyAlertDialogFragment.newInstance().title(cn.drabevex.android.R.string.dialog_notice).content(name + activity.getString(cn.drabevex.android.R.string.social_copy_success)).positiveButton(cn.drabevex.android.R.string.dialog_ok, null).show(activity);
				}
			});
		}
	}
}
