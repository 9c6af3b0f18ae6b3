package unnamed;

import android.view.View;

import com.elvelix.scores.ui.KOFragment;

/**
 * Long click on a match button: moves the pager on (KOFragment.selectNextRound). kind only tells
 * the callers apart (0 repechage match, 1 main-tree match); both behave the same.
 */
public final class BracketLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final KOFragment fragment;

    public BracketLongClickListener(int kind, KOFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.fragment.selectNextRound();
        // Consumed, so no click follows the long click.
        return true;
    }
}
