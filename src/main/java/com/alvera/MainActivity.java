/*
 * Shows the screen titles as a tappable list and starts the screen at the tapped position. SCREENS
 * and TITLES are parallel arrays: the list is built from TITLES in order, and a click's position
 * indexes SCREENS, so both must keep the same length and order.
 */
package com.alvera;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the five audio screens by their titles and opens the one chosen. */
public class MainActivity extends ListActivity {

    private static final Class<?>[] SCREENS = {
            Audio473779.class, Audio473784.class, Audio473785.class, Audio473786.class, Audio473787.class};
    private static final int[] TITLES = {
            R.string.Audio473779_activity_title, R.string.Audio473784_activity_title,
            R.string.Audio473785_activity_title, R.string.Audio473786_activity_title,
            R.string.Audio473787_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Position 2, for example, opens Audio473785, whose title is third in the list.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
