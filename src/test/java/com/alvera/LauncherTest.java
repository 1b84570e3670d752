/*
 * Checks that the launcher lists five screens, that row 2 carries the Audio473785 title, and that
 * clicking that row starts that activity.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheFiveScreensAndOpensTheOneChosen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio473785_activity_title), list.getAdapter().getItem(2));

        // The null view is enough here, since the item-click listener is called with position 2
        // and id 2 and no row view.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.alvera.Audio473785", started.getComponent().getClassName());
    }
}
