/*
 * Checks navigation between the root list screen and the other screens. The root shows one row per
 * entry of its screens string array, and tapping a row starts the matching activity. The Up item
 * on a screen starts the root with CLEAR_TOP and finishes the screen itself.
 */
package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void rootListsEveryScreenAndOpensTheOneTapped() {
        Activity000 root = Robolectric.setupActivity(Activity000.class);
        ListView list = root.findViewById(R.id.screen_list);
        String[] screens = root.getResources().getStringArray(R.array.activity_000_screens);
        assertEquals(screens.length, list.getAdapter().getCount());
        // Row 1 is checked both for its label and for the activity it starts, which ties that
        // label to the Website618412 screen.
        assertEquals(root.getString(R.string.Website618412_activity_title), list.getAdapter().getItem(1));

        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(root).getNextStartedActivity();
        assertEquals(Website618412.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upReturnsToTheRoot() {
        Activity screen = Robolectric.setupActivity(Website618411.class);
        // A menu item with android.R.id.home is what the action bar's Up button delivers.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowActivity shadow = shadowOf(screen);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Activity000.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
