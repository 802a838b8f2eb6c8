/*
 * Hosts a VideoPlayView taken from the fragment's layout and forwards the fragment's resume, pause
 * and destroy events to it, so subclasses need only supply a layout with that view and a list to
 * play.
 */
package cn.drabevex.queue.ui.common;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.video.VideoPlayView;
import cn.drabevex.queue.R;

import java.util.List;

public class VideoPlayBaseFragment extends EasyFragment {
    protected VideoPlayView videoPlayView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoPlayView = ViewFindUtils.findView(view, R.id.video_play_view);
        // The player is initialised as soon as the view exists, before any list is prepared.
        videoPlayView.initPlayer(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume is forwarded only while the fragment is marked visible to the user, whereas pause
        // and destroy are always forwarded.
        if (this.videoPlayView != null && getUserVisibleHint()) {
            this.videoPlayView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.videoPlayView != null) {
            this.videoPlayView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.videoPlayView != null) {
            this.videoPlayView.onDestroy();
        }
    }

    /**
     * Null or empty lists are ignored; videoPlayView must already be set by onViewCreated, or this
     * throws a NullPointerException.
     */
    public void prepareAndPlayVoices(List<String> pages) {
        if(pages != null && pages.size() > 0){
            videoPlayView.prepare(pages);
        }
    }
}
