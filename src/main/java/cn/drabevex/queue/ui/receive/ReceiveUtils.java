/*
 * Checks a cached list of receives and shows at most one alert dialog, about the first entry that
 * is being called or is near the front of the queue.
 */
package cn.drabevex.queue.ui.receive;

import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.util.character.Spanny;
import cn.drabevex.queue.ui.store.StoreUtils;

import java.util.List;

public class ReceiveUtils {

    /**
     * Scans in list order and stops at the first match, so an earlier state-1 entry with beforeQty
     * 2 wins over a later state-2 entry. A state-2 match shows the calling dialog and returns
     * false. A state-1 match with beforeQty 3 or less shows the queuing dialog and returns true. A
     * beforeQty of 4, a null list, or no match returns false with no dialog.
     */
    public static boolean showCallInfoDialog(EasyActivity activity, List<Receive> cacheReceiveList) {
        for(int i=0;cacheReceiveList!=null && i<cacheReceiveList.size();i++){
            Receive curReceive = cacheReceiveList.get(i);
            // state 2: being called
            if(curReceive.getReceiveState()==2){
                // The {n} placeholder in the calling text is replaced with this receive's queuing
                // number.
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.queue.R.string.user_receive_list_state_2)
                        .message(activity.getString(cn.drabevex.queue.R.string.receive_calling).replace("{n}", curReceive.getQueuingNumber())).positiveButton(R.string.dialog_know, null)
                        .show(activity);
                return false;
            } else if(curReceive.getReceiveState()==1 && curReceive.getBeforeQty()<=3){
                // state 1: still queuing, close to the front
                String message = activity.getString(cn.drabevex.queue.R.string.receive_queuing4).replace("{person}", StoreUtils.getQueueSceneString(activity, "queue_scene_person"));
                // The average queue time unit string is appended before the {m} and {n} spans are
                // applied.
                message = message + activity.getString(curReceive.getAverageQueueTimeUnitRes());

                // Each placeholder is three characters long, so the range from its index to
                // index+3 covers it exactly; both numbers are drawn in easy_action_color.
                EasyAlertDialogFragment.newInstance().center(true).title(cn.drabevex.queue.R.string.user_receive_list_state_1)
                        .message(new Spanny(message)
                                .replace(message.indexOf("{m}"), message.indexOf("{m}")+3, new Spanny(curReceive.getBeforeWaitTimeFixed()+"", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))))
                                .replace(message.indexOf("{n}"), message.indexOf("{n}")+3, new Spanny(curReceive.getBeforeQty()+"", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))))
                        .positiveButton(R.string.dialog_know, null)
                        .show(activity);
                return true;
            }
        }

        return false;
    }

}
