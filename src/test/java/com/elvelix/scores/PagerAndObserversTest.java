/*
 * Checks the pager's page ids and how the KO fragment reacts to other parts of the app. The
 * adapter puts round pages with ids from 1000 upward ahead of three trailing pages with ids 2000
 * to 2002, and every page is a KOFragment. A long click on a bout moves the pager to page 2.
 * Changes to the ScoresViewModel's names, participant count and colour index each redraw the
 * bracket.
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import androidx.fragment.app.Fragment;
import com.elvelix.scores.ui.KOFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.KoPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class PagerAndObserversTest {

    @Test
    public void pagerHasOneRoundPageAndThreeTrailingPagesOfKoScreens() {
        KoScreen screen = KoScreen.start();
        KoPagerAdapter adapter = (KoPagerAdapter) screen.activity.pager.getAdapter();
        // The activity's adapter has one round page (1000) plus the three trailing pages, four in
        // all.
        assertEquals(4, adapter.getItemCount());
        long[] ids = {1000, 2000, 2001, 2002};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], adapter.getItemId(i));
            assertTrue(adapter.containsItem(ids[i]));
            Fragment page = adapter.createFragment(i);
            assertTrue(page instanceof KOFragment);
        }
        // Ids between the two ranges and past the end are rejected, so containsItem does not treat
        // 1000 to 2002 as a single range.
        assertFalse(adapter.containsItem(1001));
        assertFalse(adapter.containsItem(2003));
        assertTrue(screen.fragment.isResumed());

        // Nine requested round pages give 1000 to 1004 plus 2000 to 2002, eight in all; zero
        // requested still gives four, so at least one round page is kept.
        KoPagerAdapter big = new KoPagerAdapter(screen.activity, 9); // clamped to 5 round pages
        assertEquals(8, big.getItemCount());
        assertEquals(1004, big.getItemId(4));
        assertEquals(2000, big.getItemId(5));
        assertEquals(2002, big.getItemId(7));
        assertTrue(big.containsItem(1004));
        assertFalse(big.containsItem(1005));
        assertEquals(4, new KoPagerAdapter(screen.activity, 0).getItemCount());
    }

    @Test
    public void longClickOnAMatchMovesThePagerTwoPagesOn() throws Exception {
        KoScreen.writeMerged("Anna", "Ben", "Cleo", "Dan", "Eva", "Finn");
        // Reload, then Yes, builds the bracket from the six merged names so that a bout containing
        // DAN exists to long-click.
        KoScreen screen = KoScreen.start().tap("Reload").tap("Yes");
        assertTrue(match(screen, "DAN Vs").performLongClick());
        KoScreen.idle();
        // The pager moves from page 0 to page 2, and the fragment tagged f2001, the item id at
        // that position, is resumed.
        assertEquals(2, screen.activity.getCurrentPage());
        Fragment shown = screen.activity.getSupportFragmentManager().findFragmentByTag("f2001");
        assertTrue(shown instanceof KOFragment && shown.isResumed());
    }

    @Test
    public void viewModelChangesRedrawTheKoScreen() {
        KoScreen screen = KoScreen.start();
        ScoresViewModel vm = screen.fragment.viewModel;
        // With five names the top seed has no opponent and shows as a bye already won 15:0.
        vm.getParticipantNames().setValue(new String[] {"Anna", "Ben", "Cleo", "Dan", "Eva"});
        assertTrue(screen.texts().contains("ANNA Vs EMPTY 15:0"));

        // A stray extra view is added to the bracket area; after the count changes to 8 the child
        // count drops by one, so the redraw clears every child and rebuilds the bracket without
        // it.
        screen.fragment.boxLayout.addView(new View(screen.activity));
        int views = screen.fragment.boxLayout.getChildCount();
        vm.getNrPart().setValue(8);
        assertEquals(8, screen.fragment.currentIndex);
        assertEquals(views - 1, screen.fragment.boxLayout.getChildCount());

        int before = color(match(screen, "ANNA"));
        // Colour index 1 moves selectedIndex to 1 and changes the background colour of ANNA's bout
        // button.
        vm.getColorCycleIndex().setValue(1);
        assertEquals(1, screen.fragment.selectedIndex);
        assertNotEquals(before, color(match(screen, "ANNA")));
    }

    /**
     * Returns the solid fill of the button's GradientDrawable background.
     */
    private static int color(Button button) {
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }

    /**
     * Returns the last matching touchable button, not the first.
     */
    private static Button match(KoScreen screen, String text) {
        Button found = null;
        for (View v : screen.activity.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().contains(text)) found = (Button) v;
        }
        if (found == null) throw new AssertionError(text + " not in " + screen.texts());
        return found;
    }
}
