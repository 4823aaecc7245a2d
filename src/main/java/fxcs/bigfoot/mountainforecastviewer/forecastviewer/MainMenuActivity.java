/*
 * Builds the region menu from ForecastRegions: one group row per section name and, under it,
 * REGIONS_PER_SECTION child rows taken in order from regionNames, all shown expanded. A tap on a
 * child turns its section and row back into the flat region index and opens ForecastViewerActivity
 * with it.
 */
package fxcs.bigfoot.mountainforecastviewer.forecastviewer;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.forecast.ForecastRegions;

/**
 * The region menu: each section of forecasts with its five regions under it. A tap on a region
 * opens its forecast.
 */
public class MainMenuActivity extends ExpandableListActivity {

    /**
     * Section s owns regionNames entries s*5 to s*5+4, so regionNames needs five entries for every
     * section name or get throws.
     */
    public static final int REGIONS_PER_SECTION = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, String>> sections = new ArrayList<>();
        List<List<Map<String, String>>> regions = new ArrayList<>();
        for (int section = 0; section < ForecastRegions.sectionNames.length; section++) {
            sections.add(Collections.singletonMap("name", ForecastRegions.sectionNames[section]));
            List<Map<String, String>> sectionRegions = new ArrayList<>();
            for (int region = 0; region < REGIONS_PER_SECTION; region++) {
                // Example: section 1, row 1 reads regionNames entry 1*5+1 = 6.
                sectionRegions.add(Collections.singletonMap("name",
                        ForecastRegions.regionNames.get(section * REGIONS_PER_SECTION + region)));
            }
            regions.add(sectionRegions);
        }
        // Both levels bind the single "name" key of each row map to the text1 view of the built-in
        // layouts.
        String[] from = {"name"};
        int[] to = {android.R.id.text1};
        setListAdapter(new SimpleExpandableListAdapter(this,
                sections, android.R.layout.simple_expandable_list_item_1, from, to,
                regions, android.R.layout.simple_list_item_1, from, to));
        // Groups start collapsed, so each is expanded once the adapter is set.
        for (int section = 0; section < sections.size(); section++) {
            getExpandableListView().expandGroup(section);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int section, int region, long id) {
        // Reverses the grouping used to build the rows, so section 1, row 1 sends 6, the index
        // ForecastViewerActivity reads. Returning true marks the click as handled.
        startActivity(new Intent(this, ForecastViewerActivity.class)
                .putExtra(ForecastViewerActivity.REGION, section * REGIONS_PER_SECTION + region));
        return true;
    }
}
