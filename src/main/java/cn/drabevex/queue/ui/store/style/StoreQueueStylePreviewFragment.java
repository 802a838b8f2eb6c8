/*
 * Reuses the store detail screen from QueueStoreDetailFragment, setting queueStylePreview once the
 * parent has finished its view setup.
 */
package cn.drabevex.queue.ui.store.style;

import android.os.Bundle;
import android.view.View;

import cn.drabevex.queue.ui.queue.detail.QueueStoreDetailFragment;

public class StoreQueueStylePreviewFragment extends QueueStoreDetailFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        queueStylePreview = true;
    }
}
