package unnamed;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.elvelix.scores.ui.KOFragment;

/**
 * "Yes" of the "Reload KO from Merged?" dialog: rebuilds the KO screen from Merged_backup.csv for
 * the current modus. reloadFromMerged2 redraws the container itself (and computes the rankings
 * through renderTable); the dialog closes on its own.
 */
public final class ReloadClickListener implements DialogInterface.OnClickListener {
    public final KOFragment fragment;
    public final LinearLayout container;

    public ReloadClickListener(KOFragment fragment, LinearLayout container) {
        this.fragment = fragment;
        this.container = container;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.reloadFromMerged2(this.container);
    }
}
