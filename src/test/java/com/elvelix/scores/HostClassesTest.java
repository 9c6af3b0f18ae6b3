/*
 * Checks three small host classes under Robolectric. ChainLayoutParams gets index -1 from the
 * width and height constructor and 0 when copied from other params, and it still sizes a view
 * inside a ConstraintLayout. ActivityViewHost passes view lookup, the has-view check, the
 * ViewModelStore and the Lifecycle through to the activity it wraps. NoOpItemClickListener handles
 * clicks from a ListView but throws ClassCastException when its parent is a GridView.
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import androidx.constraintlayout.widget.ConstraintLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.ActivityViewHost;
import unnamed.ChainLayoutParams;
import unnamed.NoOpItemClickListener;

@RunWith(RobolectricTestRunner.class)
public class HostClassesTest {

    @Test
    public void chainLayoutParamsSetIndexOnlyFromSizesAndLayOutAView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChainLayoutParams sized = new ChainLayoutParams(30, 20);
        // Only the (width, height) constructor leaves index at -1; both copy constructors below
        // give 0.
        assertEquals(-1, sized.index);
        assertEquals(0, new ChainLayoutParams(new ViewGroup.LayoutParams(1, 2)).index);
        ChainLayoutParams copy = new ChainLayoutParams(new ViewGroup.MarginLayoutParams(1, 2));
        assertEquals(0, copy.index);
        // The margin-params copy keeps the source height of 2.
        assertEquals(2, copy.height);

        ConstraintLayout layout = new ConstraintLayout(activity);
        View view = new View(activity);
        layout.addView(view, sized);
        // addView keeps this same params object instead of swapping in one of its own, so the 30
        // by 20 size reaches layout.
        assertSame(sized, view.getLayoutParams());
        // The parent is forced to exactly 200 by 100, yet the child still measures 30 by 20 from
        // its params.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 100);
        assertEquals(30, view.getWidth());
        assertEquals(20, view.getHeight());
    }

    @Test
    public void activityViewHostAnswersForTheStartedActivity() {
        MainActivity activity = KoScreen.start().activity;
        ActivityViewHost host = new ActivityViewHost(activity);
        assertSame(activity.pager, host.onFindViewById(R.id.pager));
        // An id far beyond any real one finds nothing, and the lookup returns null rather than
        // throwing.
        assertNull(host.onFindViewById(R.id.ko_saveBtn + 100000));
        assertTrue(host.onHasView());
        assertSame(activity.getViewModelStore(), host.getViewModelStore());
        assertSame(activity.getLifecycle(), host.getLifecycle());

        // This activity is built but never set up, so onCreate has not run and it has no content;
        // the host reports no view.
        MainActivity notCreated = Robolectric.buildActivity(MainActivity.class).get();
        assertFalse(new ActivityViewHost(notCreated).onHasView());
    }

    @Test
    public void noOpItemClickIgnoresListViewClicksAndRejectsOtherParents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> items = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b"});
        ListView list = new ListView(activity);
        list.setAdapter(items);
        list.setOnItemClickListener(new NoOpItemClickListener());
        // performItemClick returns true because a listener is set, and the click leaves the
        // adapter's two items as they are.
        assertTrue(list.performItemClick(null, 1, 1));
        assertEquals(2, list.getCount());

        GridView grid = new GridView(activity);
        grid.setAdapter(items);
        grid.setOnItemClickListener(new NoOpItemClickListener());
        // The listener throws when the parent is a GridView, so reaching the AssertionError means
        // no exception was thrown and the test fails.
        try {
            grid.performItemClick(null, 0, 0);
            throw new AssertionError("no ClassCastException");
        } catch (ClassCastException expected) {
        }
    }
}
