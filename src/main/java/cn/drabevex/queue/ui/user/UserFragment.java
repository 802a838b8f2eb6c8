/*
 * Customizes the inherited "mine" screen. The constructor stores feature flags through put,
 * onViewCreated wires click handlers on the inflated layout, and refreshUserInfo adjusts the
 * employee-type badge after the parent refresh. Each receive-list shortcut logs an analytics event
 * and then opens UserReceiveListActivity with a receiveState extra, but only when a current user
 * exists. Password update is gated by the same user check, while help opens with no user check.
 * The get-VIP tip is hidden on the Google channel when the view is created and again on every
 * refresh, and the get-VIP click is overridden to do nothing.
 */
package cn.drabevex.queue.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.drabevex.android.help.HelpListActivity;
import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.android.user.UserLoginPwdUpdateActivity;
import cn.drabevex.android.user.UserMineFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.res.ResourceUtils;
import cn.drabevex.easyandroid.util.umeng.AppAgentUtils;
import cn.drabevex.easyandroid.util.umeng.ChannelUtils;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.receive.UserReceiveListActivity;

public class UserFragment extends UserMineFragment {

    /**
     * Stores three string flags through the inherited put as soon as the fragment is constructed:
     * "1" turns the referrer option on, and "0" turns the two VIP options off.
     */
    public UserFragment(){
        super();
        put("useReferrer", "1");
        put("useUserVip", "0");
        put("canExchangeVip", "0");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent setup runs first, so each change below is applied on top of whatever it does
        // to the same views.
        super.onViewCreated(view, savedInstanceState);
        // On the Google channel the get-VIP tip is hidden at creation; refreshUserInfo hides it on
        // every refresh anyway.
        if (ChannelUtils.isChannelGoogle(activity)) {
            ViewFindUtils.setVisible(view, R.id.user_mine_vip_get_tip, false);
        }
        // The five receive-list buttons differ only in event name and receiveState: "" for all
        // states, or "1", "4", "5" and "0".
        ViewFindUtils.setOnClickListener(view, R.id.user_receive_list_state_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "USER_MINE", "USER_RECEIVE_LIST_STATE_ALL");
                // The event is logged before this check, so taps by a user who is not logged in
                // are still counted even though nothing opens.
                if (UserBaseUtils.getCurUser(activity) != null) {
                    activity.startActivity(new Intent(activity, UserReceiveListActivity.class).putExtra("receiveState", ""));
                }
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.user_receive_list_state_1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "USER_MINE", "USER_RECEIVE_LIST_STATE_1");
                if (UserBaseUtils.getCurUser(activity) != null) {
                    activity.startActivity(new Intent(activity, UserReceiveListActivity.class).putExtra("receiveState", "1"));
                }
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.user_receive_list_state_4, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "USER_MINE", "USER_RECEIVE_LIST_STATE_4");
                if (UserBaseUtils.getCurUser(activity) != null) {
                    activity.startActivity(new Intent(activity, UserReceiveListActivity.class).putExtra("receiveState", "4"));
                }
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.user_receive_list_state_5, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "USER_MINE", "USER_RECEIVE_LIST_STATE_5");
                if (UserBaseUtils.getCurUser(activity) != null) {
                    activity.startActivity(new Intent(activity, UserReceiveListActivity.class).putExtra("receiveState", "5"));
                }
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.user_receive_list_state_0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "USER_MINE", "USER_RECEIVE_LIST_STATE_0");
                if (UserBaseUtils.getCurUser(activity) != null) {
                    activity.startActivity(new Intent(activity, UserReceiveListActivity.class).putExtra("receiveState", "0"));
                }
            }
        });
        ViewFindUtils.setOnClickListener(view, R.id.user_mine_pwd_update, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "USER_MINE", "USER_MINE_PWD_UPDATE");
                if (UserBaseUtils.getCurUser(activity) != null) {
                    activity.startActivity(new Intent(activity, UserLoginPwdUpdateActivity.class));
                }
            }
        });
        // Help needs no current user, so this handler has no user check.
        ViewFindUtils.setOnClickListener(view, R.id.user_mine_help, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAgentUtils.onEvent(activity, "USER_MINE", "USER_MINE_HELP");
                activity.startActivity(new Intent(activity, HelpListActivity.class));
            }
        });
        setThemeColor(R.id.user_mine_user_info);
    }

    @Override
    public void refreshUserInfo() {
        super.refreshUserInfo();
        // The badge shows only for employee types above 10. For type 12, the text and background
        // are looked up by the resource name user_type_12, with the user_type_10 ids passed as the
        // fallback.
        if (UserBaseUtils.getCurUser(activity, false) != null && UserBaseUtils.getCurUser(activity, false).getEmployeeType() > 10) {
            ViewFindUtils.setVisible(view, R.id.user_mine_employee_type, true);
            ViewFindUtils.setText(view, R.id.user_mine_employee_type, ResourceUtils.getStringId(activity, "user_type_" + UserBaseUtils.getCurUser(activity).getEmployeeType(), cn.drabevex.android.R.string.user_type_10));
            ViewFindUtils.setBackgroundRes(view, R.id.user_mine_employee_type, ResourceUtils.getDrawableId(activity, "user_type_" + UserBaseUtils.getCurUser(activity).getEmployeeType(), cn.drabevex.android.R.drawable.user_type_10));
            ViewFindUtils.setTextColorRes(view, R.id.user_mine_employee_type, cn.drabevex.android.R.color.white);
        } else {
            ViewFindUtils.setVisible(view, R.id.user_mine_employee_type, false);
        }
        // Hidden on every refresh, whatever the channel, so the get-VIP tip never stays visible
        // after user info loads.
        ViewFindUtils.setVisible(view, R.id.user_mine_vip_get_tip, false);
    }

    /**
     * Left empty, so a tap on the get-VIP action does nothing in this screen.
     */
    @Override
    public void onMineGetVipClick(View v) {

    }
}
