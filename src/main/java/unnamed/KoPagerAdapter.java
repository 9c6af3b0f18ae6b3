package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.elvelix.scores.ui.KOFragment;

public final class KoPagerAdapter extends FragmentStateAdapter {
    public final int pageCount;

    public KoPagerAdapter(FragmentActivity activity, int pageCount) {
        super(activity);
        // Clamped to 1..5, so 0 gives 1 page and 9 gives 5.
        this.pageCount = Math.max(1, Math.min(5, pageCount));
    }

    /** Every page is a new KO screen; it is the only fragment of the app. */
    @Override
    public final Fragment createFragment(int position) {
        return new KOFragment();
    }

    @Override
    public final int getItemCount() { return pageCount + 3; }

    // Round pages use ids from 1000, the three trailing pages use 2000 to 2002
    @Override
    public final long getItemId(int position) {
        if (position < pageCount) return 1000L + position;
        switch (position - pageCount) {
            case 0: return 2000L;
            case 1: return 2001L;
            default: return 2002L;
        }
    }

    @Override
    public final boolean containsItem(long itemId) {
        // This must match getItemId exactly, or the adapter drops or recreates page fragments.
        if (itemId >= 1000L && itemId < 1000L + pageCount) return true;
        return itemId == 2000L || itemId == 2001L || itemId == 2002L;
    }
}
