/*
 * Checks two UI controls under Robolectric. ColumnGridLayoutManager, built with 2 columns, should
 * choose 3 columns for a 1600 px wide mdpi grid, keep 3 when the same grid is attached again, and
 * stay at 2 once the adaptive-columns preference is off. CustomCheckboxPreference's binding should
 * lift the single-line limit on its title.
 */
package com.oblavan.ahmad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Each call makes a new RecyclerView whose layout manager starts at 2 columns, so the tests
     * can compare the chosen count against that starting value.
     */
    private static RecyclerView grid(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        return view;
    }

    private static int columnsOn1600PxGrid(Activity activity, RecyclerView view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the main-thread work that setContentView queued, including layout, so the span
        // count read next reflects the 1600 px width.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void gridPicksColumnsNearestPortraitCellWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = grid(activity);
        assertEquals(3, columnsOn1600PxGrid(activity, view));
        // Attaches the same grid twice more and expects 3 each time, so the column choice holds
        // across repeated attaches and layouts.
        for (int i = 0; i < 2; i++) { // attached again
            // Swapping the content view detaches the grid, so the next call attaches it anew.
            activity.setContentView(new View(activity));
            assertEquals(3, columnsOn1600PxGrid(activity, view));
        }

        // commit() writes synchronously, so the preference is already off when the next grid is
        // laid out.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(DisplayUtils.PREF_ADAPTIVE_COLUMNS, false).commit();
        assertEquals(2, columnsOn1600PxGrid(activity, grid(activity)));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        LinearLayout item = new LinearLayout(context);
        item.addView(title);

        // The view holder finds the title by android.R.id.title inside item; binding should change
        // its single-line setting to unlimited lines, which reads back as Integer.MAX_VALUE.
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
