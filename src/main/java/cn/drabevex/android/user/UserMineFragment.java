/*
 * Builds the Mine page from the stored user. onViewCreated shows or hides the optional entries
 * from the arguments and routes all four taps to onClick, which tells them apart by view id.
 * refreshUserInfo redraws the header on every resume and again right after sign-out. Every read of
 * the user here uses getCurUser with goLogin false, so only a tap on the header can open the
 * sign-in screen. onMineGetVipClick is empty for subclasses to fill.
 */
package cn.drabevex.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.ClickUtils;

/**
 * The "Mine" page: the user header (tap: sign in, or the profile when signed in), the referrer and
 * get-VIP entries and sign-out. Arguments, "1" or "0": useReferrer shows the referrer entry,
 * useUserVip the get-VIP entry (canExchangeVip is not read). The app's subclass wires its own rows.
 */
public class UserMineFragment extends EasyFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_mine_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both arguments default to "0", so a fragment created without arguments hides both
        // entries; only the exact string "1" shows one, and a value such as "true" keeps it
        // hidden.
        ViewFindUtils.setVisible(view, R.id.user_mine_referrer_info, "1".equals(BundleUtils.getExtra(getArguments(), "useReferrer", "0")));
        ViewFindUtils.setVisible(view, R.id.user_mine_vip_get_tip, "1".equals(BundleUtils.getExtra(getArguments(), "useUserVip", "0")));
        ViewFindUtils.setOnClickListener(view, R.id.user_mine_user_info, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_mine_referrer_info, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_mine_vip_get_tip, this);
        ViewFindUtils.setOnClickListener(view, R.id.user_mine_logout, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the sign-in or profile screen shows the user as now stored.
        refreshUserInfo();
    }

    @Override
    public void onClick(View v) {
        // Taps that isFastClick reports as too quick are dropped before any branch runs, so one
        // screen opens per tap.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.user_mine_user_info) {
            // Sign-in is checked at tap time rather than trusted from the last redraw; passing
            // false stops getCurUser from launching its own sign-in screen on top of the one
            // started here.
            if (UserBaseUtils.getCurUser(activity, false) == null) {
                activity.startActivity(new Intent(activity, UserLoginActivity.class));
            } else {
                activity.startActivity(new Intent(activity, UserBaseInfoActivity.class));
            }
        } else if (v.getId() == R.id.user_mine_referrer_info) {
            // A signed-out tap on the referrer entry is ignored.
            if (UserBaseUtils.getCurUser(activity, false) != null) {
                activity.startActivity(new Intent(activity, UserReferrerInfoActivity.class));
            }
        } else if (v.getId() == R.id.user_mine_vip_get_tip) {
            onMineGetVipClick(v);
        } else if (v.getId() == R.id.user_mine_logout) {
            // Sign-out asks first: only the OK button clears the stored user and token through
            // clearCurUser and then redraws the header as signed out, while cancel has a null
            // listener and changes nothing.
            EasyAlertDialogFragment.newInstance().center(true).title(R.string.dialog_notice).message(R.string.user_mine_logout_confirm)
                    .positiveButton(R.string.dialog_ok, new EasyAlertDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            UserBaseUtils.clearCurUser(activity);
                            refreshUserInfo();
                        }
                    }).negativeButton(R.string.dialog_cancel, null).show(activity);
        }
    }

    /**
     * Tap on the get-VIP entry; the app decides where it leads.
     */
    public void onMineGetVipClick(View v) {
    }

    /**
     * Redraws the header from the stored user; signed out shows the default avatar and the guest
     * label.
     */
    public void refreshUserInfo() {
        // With goLogin false a signed-out resume just draws the guest header instead of opening
        // the sign-in screen each time the page comes back.
        UserBase user = UserBaseUtils.getCurUser(activity, false);
        if (user != null) {
            ViewFindUtils.setImageUrl(view, R.id.user_mine_avatar, activity, user.getAvatar(), R.drawable.avatar_default, true);
            ViewFindUtils.setText(view, R.id.user_mine_nick_name, user.getNickName());
            ViewFindUtils.setText(view, R.id.user_mine_user_id, "ID: " + user.getUserId());
            // The label and badge come from resources named after the user type, both falling back
            // to user_type_10; for example type 30 with no user_type_30 resource shows the
            // user_type_10 label and badge.
            ViewFindUtils.setText(view, R.id.user_mine_user_type, UserBaseUtils.getUserTypeStringId(activity, user));
            ViewFindUtils.setBackgroundRes(view, R.id.user_mine_user_type, UserBaseUtils.getUserTypeDrawableId(activity, user));
        } else {
            ViewFindUtils.setImageUrl(view, R.id.user_mine_avatar, activity, "", R.drawable.avatar_default, true);
            ViewFindUtils.setText(view, R.id.user_mine_nick_name, R.string.user_type_0);
            ViewFindUtils.setText(view, R.id.user_mine_user_id, "");
        }
        // The signed-out branch never sets the type view, so it and the sign-out button are shown
        // only while a user is stored.
        ViewFindUtils.setVisible(view, R.id.user_mine_user_type, user != null);
        ViewFindUtils.setVisible(view, R.id.user_mine_logout, user != null);
    }
}
