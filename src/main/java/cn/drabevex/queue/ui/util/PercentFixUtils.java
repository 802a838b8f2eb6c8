/*
 * Corrects rounding so that up to four percentage views add up to 100. The tag of each view holds
 * its integer percent, and an id of 0 marks an unused slot that counts as 0. When the total lies
 * strictly between 0 and 100, the view with the largest percent takes the remainder. For example,
 * tags 33, 33 and 33 sum to 99, so the first view becomes 34. A total of 0, or of 100 or more,
 * changes nothing. The two-id overload passes 0 for the third and fourth slots.
 */
package cn.drabevex.queue.ui.util;

import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;

public class PercentFixUtils {

    public static void fix100(EasyActivity activity, int viewId1, int viewId2) {
        fix100(activity, viewId1, viewId2, 0, 0);
    }

    public static void fix100(EasyActivity activity, int viewId1, int viewId2, int viewId3, int viewId4) {
        // Each used view must carry a tag whose text is an integer, or parseInt throws.
        int percent1 = viewId1 == 0 ? 0 : Integer.parseInt(ViewFindUtils.getTag(activity, viewId1).toString());
        int percent2 = viewId2 == 0 ? 0 : Integer.parseInt(ViewFindUtils.getTag(activity, viewId2).toString());
        int percent3 = viewId3 == 0 ? 0 : Integer.parseInt(ViewFindUtils.getTag(activity, viewId3).toString());
        int percent4 = viewId4 == 0 ? 0 : Integer.parseInt(ViewFindUtils.getTag(activity, viewId4).toString());
        int percent = percent1 + percent2 + percent3 + percent4;
        if (percent <= 0 || percent >= 100) {
            return;
        }
        int maxPercent = Math.max(0, percent1);
        maxPercent = Math.max(maxPercent, percent2);
        maxPercent = Math.max(maxPercent, percent3);
        maxPercent = Math.max(maxPercent, percent4);
        // On ties the earliest slot wins, because the branches are checked in order.
        if (maxPercent == percent1 && viewId1 != 0) {
            int newPercent = 100 - percent2 - percent3 - percent4;
            // The tag is updated as well as the text, so a later call reads the corrected value.
            ViewFindUtils.setTag(activity, viewId1, newPercent);
            ViewFindUtils.setText(activity, viewId1, newPercent + "%");
        } else if (maxPercent == percent2 && viewId2 != 0) {
            int newPercent = 100 - percent1 - percent3 - percent4;
            ViewFindUtils.setTag(activity, viewId2, newPercent);
            ViewFindUtils.setText(activity, viewId2, newPercent + "%");
        } else if (maxPercent == percent3 && viewId3 != 0) {
            int newPercent = 100 - percent1 - percent2 - percent4;
            ViewFindUtils.setTag(activity, viewId3, newPercent);
            ViewFindUtils.setText(activity, viewId3, newPercent + "%");
        } else if (maxPercent == percent4 && viewId4 != 0) {
            int newPercent = 100 - percent1 - percent2 - percent3;
            ViewFindUtils.setTag(activity, viewId4, newPercent);
            ViewFindUtils.setText(activity, viewId4, newPercent + "%");
        }
    }
}
