/*
 * Lists the text-to-speech speakers returned by the server in tabs grouped by each item's scene,
 * and returns the tapped speaker to the caller as an activity result. onInitData fetches the list
 * on an io thread and passes the response to onEventMainThread; a failure is first turned into an
 * empty event. onEventMainThread rebuilds the full list and the distinct scenes, then calls
 * initTab, which builds the tabs and only then attaches this fragment as the tab listener.
 * onTabSelected filters the full list into selectedList for the adapter. Each row also has an
 * audition control that synthesizes a sample phrase and plays it through the base class player.
 */
package cn.drabevex.queue.ui.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyListEvent;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.util.gson.GsonUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.swiperefreshlayout.RefreshLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.call.CallUtils;
import cn.drabevex.queue.ui.common.VideoPlayBaseFragment;
import cn.drabevex.queue.ui.tts.TTSUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SpeakerChooseFragment extends VideoPlayBaseFragment implements TabLayout.OnTabSelectedListener {

    protected RefreshLayout mRefreshLayout;
    protected TabLayout mTabLayout;
    protected RecyclerView mRecyclerView;

    /**
     * Distinct scene names in order of first appearance, led by an empty string that stands for
     * the all tab; null until the first response arrives.
     */
    protected List<String> scenes;
    /**
     * Full server result; selectedList holds the subset shown for the current tab. Both are
     * created in onEventMainThread, and onTabSelected can only run after that because the tab
     * listener is attached there.
     */
    protected List<JsonObject> list;
    protected List<JsonObject> selectedList;
    /**
     * Index of the tab selected after loading; nothing changes it, so it is always 0, the
     * unfiltered tab.
     */
    protected int selected = 0;
    protected CommonAdapter<JsonObject> mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speaker_choose_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TitleBar titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));
        titleBar.setTitle(activity.getString(R.string.speaker_setting_speaker_choose));
        mRefreshLayout = ViewFindUtils.findView(view, R.id.refresh_layout);
        mRecyclerView = ViewFindUtils.findView(view, cn.drabevex.android.R.id.swipe_target);
        mTabLayout = ViewFindUtils.findView(view, R.id.speaker_choose_tablayout);
        mAdapter = new CommonAdapter<JsonObject>(activity, R.layout.speaker_choose_item) {

            @Override
            public void convert(ViewHolder holder, JsonObject item, int position) {
                // The avatar follows the type field: the three known type strings map to the male,
                // female and child drawables, and anything else, including a missing type, gets
                // the default avatar.
                if (item != null) {
                    String type = GsonUtils.get(item, "type", "");
                    if (TextUtils.equals(type, "男声")) {
                        holder.setImageResource(R.id.speaker_choose_item_avatar, R.drawable.ic_speaker_male);
                    } else if (TextUtils.equals(type, "女声")) {
                        holder.setImageResource(R.id.speaker_choose_item_avatar, R.drawable.ic_speaker_female);
                    } else if (TextUtils.equals(type, "童声")) {
                        holder.setImageResource(R.id.speaker_choose_item_avatar, R.drawable.ic_speaker_child);
                    } else {
                        holder.setImageResource(R.id.speaker_choose_item_avatar, cn.drabevex.android.R.drawable.avatar_default);
                    }

                    holder.setText(R.id.speaker_choose_item_name, GsonUtils.get(item, "speakerName", ""));
                    holder.setText(R.id.speaker_choose_item_scene, GsonUtils.get(item, "scene", ""));
                    // Returning true consumes every touch on the audition control, so the request
                    // fires only on ACTION_UP and performClick is called by hand to keep click
                    // behaviour.
                    holder.setOnTouchListener(R.id.speaker_choose_item_audition, new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                                String speaker = GsonUtils.get(item, "speaker", "");
                                String test = activity.getString(R.string.speaker_setting_test);
                                // Speakers whose supportLanguageCode is en get an English sentence
                                // and others get the localized test string. Zero is passed for the
                                // dingdong and repeat arguments that the setting screen fills from
                                // its controls.
                                List<String> testList = CallUtils.getReceiveVoiceList(TextUtils.equals(GsonUtils.get(item, "supportLanguageCode", ""), "en") ? "Welcome to use Queue Now" : test, 0, 0);
                                // Speed, pitch and volume are fixed at 5 for the audition. The
                                // dialog is dismissed when voices come back, and nothing plays on
                                // an empty or null list.
                                TTSUtils.requestVoices(activity, testList, speaker, 5, 5, 5, new Consumer<List<String>>() {
                                    @Override
                                    public void accept(List<String> list) throws Throwable {
                                        LoadingDialogFragment.dismissCurrent(activity);
                                        if (list != null && list.size() > 0) {
                                            prepareAndPlayVoices(list);
                                        }
                                    }
                                });
                                v.performClick();
                            }
                            return true;
                        }
                    });
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // speaker and speakerName are the extra keys that
                            // SpeakerSettingFragment.onActivityResult reads; missing fields are
                            // sent as empty strings.
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("speaker", GsonUtils.get(item, "speaker", "")).putExtra("speakerName", GsonUtils.get(item, "speakerName", "")));
                            activity.onBackClick();
                        }
                    });
                }
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Builds tabs only when none exist, so later calls keep the first tab set and return false.
     * Each tab's tag is the raw scene, and an empty scene is labelled with the all text. Listeners
     * are cleared so this fragment is registered once. It is attached only after all tabs exist,
     * so the automatic selection of the first added tab does not trigger filtering.
     */
    public boolean initTab(List<String> roomList) {
        if (mTabLayout.getTabCount() > 0) {
            return false;
        } else {
            mTabLayout.clearOnTabSelectedListeners();
            mTabLayout.removeAllTabs();

            for (int i = 0; i < roomList.size(); i++) {
                mTabLayout.addTab(mTabLayout.newTab().setText(TextUtils.isEmpty(roomList.get(i)) ? "全部" : roomList.get(i)).setTag(roomList.get(i)));
            }
            mTabLayout.addOnTabSelectedListener(this);
            return true;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Filters the full list by the tab's tag: an empty tag keeps every item, otherwise only
        // items whose scene equals it. Example: with tabs "", "A" and "B", tab "A" keeps only the
        // A items.
        selectedList.clear();
        String roomId = tab.getTag().toString();
        for (int i = 0; i < list.size(); i++) {
            String room = GsonUtils.get(list.get(i), "scene", "");
            if (TextUtils.isEmpty(roomId) || TextUtils.equals(roomId, room)) {
                selectedList.add(list.get(i));
            }
        }
        mAdapter.setItems(selectedList);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Needed for the initial load. The first tab is already selected when tabs are added, so
        // selectTab on it in onEventMainThread arrives here instead of in onTabSelected.
        this.onTabSelected(tab);
    }

    @Override
    public void onInitData() {
        super.onInitData();

        // Runs the blocking post on an io thread and delivers the result on the main thread; the
        // request carries an empty parameter map.
        mRefreshLayout.setRefreshing(true);
        Observable.just("").map(new Function<String, EasyListEvent<JsonObject>>() {
            @Override
            public EasyListEvent<JsonObject> apply(String s) throws Throwable {
                ArrayMap<String, String> params = new ArrayMap<>();
                EasyListEvent<JsonObject> event = EasyHttp.post(activity)
                        .url("/api/tts/speakerList")
                        .params(params)
                        .executeToEasyList(JsonObject.class);
                return event;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListEvent<JsonObject>>() {
            @Override
            public void accept(EasyListEvent<JsonObject> event) throws Throwable {
                onEventMainThread(event);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                // Failures become an event with code -1 and an empty list. On first load,
                // onEventMainThread then builds only the all tab and shows no rows.
                onEventMainThread(new EasyListEvent<>(-1, throwable.getMessage(), new ArrayList<JsonObject>(), null));
            }
        });
    }

    public void onEventMainThread(EasyListEvent<JsonObject> event) {
        // Stops both indicators and turns off pull-to-refresh, so the list is loaded only through
        // onInitData.
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshEnabled(false);

        scenes = new ArrayList<>();
        list = new ArrayList<>();
        selectedList = new ArrayList<>();
        list.addAll(event.list);
        // The empty entry comes first so tab 0 is the unfiltered tab. Scenes follow in the order
        // they first appear; for example, items with scenes B, A, B give tabs "", B, A.
        scenes.add("");
        for (int i = 0; i < list.size(); i++) {
            String scene = GsonUtils.get(list.get(i), "scene", "");
            if (!scenes.contains(scene)) {
                scenes.add(scene);
            }
        }

        initTab(scenes);
        // Selecting tab 0 reaches onTabSelected, directly or through onTabReselected, which fills
        // the adapter.
        mTabLayout.selectTab(mTabLayout.getTabAt(selected));
    }
}
