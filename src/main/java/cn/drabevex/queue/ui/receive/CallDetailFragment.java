/*
 * Declares a fragment that adds nothing to EasyFragment.
 */
package cn.drabevex.queue.ui.receive;

import cn.drabevex.easyandroid.EasyFragment;

public class CallDetailFragment extends EasyFragment {
}
