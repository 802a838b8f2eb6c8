/*
 * Reads the area table into memory once, then runs a three-step pick through a single list. Each
 * tap on a name records it as the province or the city and redraws the list with the next level,
 * and the third tap returns the district. The province and city fields are the only state, and
 * showChoices builds both the list and the title from them.
 */
package cn.drabevex.android.choosearea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import cn.drabevex.android.R;
import cn.drabevex.easyandroid.EasyActivity;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.util.file.FileUtils;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.CommonAdapter;
import cn.drabevex.easyandroid.view.recyclerview.baseadapter.ViewHolder;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;

/**
 * Picks province, then city, then district from assets/area.txt (one "province/city/district"
 * line per district) and returns the three as extras with RESULT_OK.
 */
public class ChooseAreaActivity extends EasyActivity {

    /**
     * Each entry holds exactly three names, province, city and district, split from one line of
     * the file.
     */
    private final List<String[]> areas = new ArrayList<>();
    private String province;
    private String city;
    private TitleBar titleBar;
    private CommonAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_area_activity);
        titleBar = ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setLeftAction(new TitleBar.BackAction(this));
        // Each line is trimmed so a trailing "\r" or spaces do not spoil the split, and any line
        // that does not give exactly three parts, such as a blank one, is dropped.
        for (String line : FileUtils.readAssetsFile(this, "area.txt").split("\n")) {
            String[] parts = line.trim().split("/");
            if (parts.length == 3) {
                areas.add(parts);
            }
        }
        mAdapter = new CommonAdapter<String>(activity, R.layout.choose_area_item) {
            @Override
            public void convert(ViewHolder holder, final String item, int position) {
                holder.setText(R.id.choose_area_item, item);
                holder.setOnClickListener(R.id.choose_area_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onChoose(item);
                    }
                });
            }
        };
        RecyclerView recyclerView = ViewFindUtils.findView(view, R.id.choose_area_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        showChoices();
    }

    /**
     * A null province means the first level is showing, and a null city means the second; taps on
     * "A", "B" and "C" set province A, then city B, then return district C.
     */
    private void onChoose(String name) {
        if (province == null) {
            province = name;
        } else if (city == null) {
            city = name;
        } else {
            setResult(RESULT_OK, new Intent().putExtra("province", province).putExtra("city", city).putExtra("district", name));
            finish();
            // Returning right after finishing keeps the list from being redrawn for a level that
            // does not exist.
            return;
        }
        showChoices();
    }

    /**
     * Lists the names of the next level under what is chosen so far, in file order.
     */
    private void showChoices() {
        // The set drops repeats but keeps the order names are first seen; with lines A/B/C, A/B/D
        // and A/E/F it yields [A], then [B, E] after A, then [C, D] after B.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String[] area : areas) {
            if (province == null) {
                names.add(area[0]);
            } else if (area[0].equals(province) && city == null) {
                names.add(area[1]);
            } else if (area[0].equals(province) && area[1].equals(city)) {
                names.add(area[2]);
            }
        }
        mAdapter.setItems(new ArrayList<>(names));
        if (province == null) {
            titleBar.setTitle(R.string.choose_area_title);
        } else {
            titleBar.setTitle(city == null ? province : province + " " + city);
        }
    }
}
