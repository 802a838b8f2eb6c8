/*
 * Declares a fragment subclass with no members, inheriting everything from EasyFragment.
 */
package cn.drabevex.queue.ui.queue;

import cn.drabevex.easyandroid.EasyFragment;

public class QueueDetailFragment extends EasyFragment {

}
