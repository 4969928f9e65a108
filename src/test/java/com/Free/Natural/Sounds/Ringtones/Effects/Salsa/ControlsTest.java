/*
 * Checks two view behaviours under Robolectric: how ColumnGridLayoutManager changes its span count
 * to suit the screen, and whether CustomCheckboxPreference lets its title wrap where a stock
 * CheckBoxPreference keeps it on one line. spanCounts attaches a grid to a shown activity window
 * and reads the span count at three moments. boundTitle renders a preference through the support
 * library's adapter and returns its title view. Each span test sets its screen size through
 * @Config qualifiers.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.Activity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Span counts right after attaching a 3-column grid to a shown window, after its first layout, then after it is attached again. */
    private static int[] spanCounts() {
        // setupActivity takes the activity through to resumed, so the content view sits in a shown
        // window.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        // Idling lays out the empty frame before the grid is added.
        Host.idle();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        content.addView(recyclerView);
        // Read right after adding, before any layout pass.
        int afterAttach = layoutManager.getSpanCount();
        // Idling runs the pending layout pass, which is where the manager may choose a new count.
        Host.idle();
        int afterLayout = layoutManager.getSpanCount();
        // Removing and re-adding the grid tests that a second attach keeps the count chosen at
        // layout; the third value is read without another layout pass.
        content.removeView(recyclerView);
        content.addView(recyclerView);
        return new int[] {afterAttach, afterLayout, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land-mdpi")
    public void onALargeScreenColumnsKeepThePortraitWidth() {
        // 800 px upright over 3 columns is 266 px; 1280 px wide is closest to that with 5 columns.
        int[] counts = spanCounts();
        assertEquals(3, counts[0]);
        assertEquals(5, counts[1]);
        assertEquals(5, counts[2]);
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-port-mdpi")
    public void onANormalScreenTheSpanCountStays() {
        int[] counts = spanCounts();
        // On a normal portrait screen the requested 3 columns are kept through layout.
        assertEquals(3, counts[0]);
        assertEquals(3, counts[1]);
    }

    private static TextView boundTitle(PreferenceScreen screen, Preference preference) {
        // Sets a long title, adds the preference to the screen, and binds it in a detached
        // RecyclerView, returning the title TextView from that preference's own layout.
        preference.setTitle("A long title that needs more than one line to say what this setting does");
        screen.addPreference(preference);
        // The adapter is built after the preference is added, so it can find the preference's
        // position.
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView parent = new RecyclerView(screen.getContext());
        parent.setLayoutManager(new LinearLayoutManager(screen.getContext()));
        int position = adapter.getPreferenceAdapterPosition(preference);
        // Creating the holder for the preference's view type inflates that preference's own
        // layout, which is where the custom checkbox differs from the stock one.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return (TextView) holder.findViewById(android.R.id.title);
    }

    @Test
    public void customCheckboxTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The AppCompat theme plus the preference overlay supply the attributes that the support
        // preference layouts need in order to inflate.
        ContextThemeWrapper context = new ContextThemeWrapper(activity, android.support.v7.appcompat.R.style.Theme_AppCompat);
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);

        // The stock checkbox keeps the same long title on one line, so the long title alone does
        // not cause wrapping.
        assertTrue(boundTitle(screen, new CheckBoxPreference(context)).isSingleLine());
        TextView title = boundTitle(screen, new CustomCheckboxPreference(context));
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }
}
