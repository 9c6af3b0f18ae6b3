package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.elvelix.scores.ui.KOFragment;

/**
 * Choosing a bracket type in the modus spinner. The position is the modus (the order of
 * KOFragment.bracketTypes); repechage is on only for "KO with Repechage". The KO screen is then
 * rebuilt from Merged_backup.csv for the chosen modus and redrawn into bkBar.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final KOFragment fragment;
    public final Spinner spinner;
    public final LinearLayout bkBar;

    public SpinnerSelectionListener(KOFragment fragment, Spinner spinner, LinearLayout bkBar) {
        this.fragment = fragment;
        this.spinner = spinner;
        this.bkBar = bkBar;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner also reports the selection it is given by setupSpinner or a restore
        // (setSelection(modus)) when it is laid out; that is no change and must not reset the
        // loaded rounds.
        if (position == this.fragment.modus) return;
        this.fragment.modus = position;
        this.fragment.repechage = "KO with Repechage".equals(this.spinner.getItemAtPosition(position));
        // Modus 0 and 1 build one KO tree (with or without repechage), higher values the groups.
        this.fragment.reloadFromMerged2(this.bkBar);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // The spinner always has an entry selected; the current modus stays.
    }
}
