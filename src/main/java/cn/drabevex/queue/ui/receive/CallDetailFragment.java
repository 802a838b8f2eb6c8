package cn.drabevex.queue.ui.receive;

import com.yuanhang.easyandroid.EasyFragment;

/**
 * Declares no members; all behaviour comes from EasyFragment.
 */
public class CallDetailFragment extends EasyFragment {
}
