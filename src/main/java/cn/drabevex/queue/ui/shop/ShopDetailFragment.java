/*
 * Shop detail fragment that adds no members to EasyFragment.
 */
package cn.drabevex.queue.ui.shop;

import cn.drabevex.easyandroid.EasyFragment;

public class ShopDetailFragment extends EasyFragment {
}
