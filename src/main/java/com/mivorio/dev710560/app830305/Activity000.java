/*
 * Shows the root screen: a list with one title per entry of R.array.activity_000_screens, where a
 * tap starts the entry at that position by its class name. The remaining overrides turn the
 * toolbar on, mark the screen as not a detail screen and give the analytics type and title.
 */
package com.mivorio.dev710560.app830305;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen (activity 000): lists every screen by its title and opens the one tapped.
 * Every other screen names it as its parent in R.array.activity_000_classes.
 */
public class Activity000 extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        final String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        // titles keeps the order and length of screens, so a list position is also an index into
        // screens. An entry without a <Class>_activity_title string shows the app name.
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            titles[i] = ActivityNames.getName(this, i);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // screens holds full class names, and the class is looked up in this app's
                // package.
                startActivity(new Intent().setClassName(Activity000.this, screens[position]));
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
