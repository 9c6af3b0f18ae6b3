package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.elvelix.scores.ui.KOFragment;

/**
 * A score button of the bout dialog (showBoutDialog, repechage matches). All buttons of one
 * dialog share sel: the first tap puts its value in sel[0], the score of the fencer named first
 * in the title (participant1), the second tap in sel[1], the score of participant2. When both
 * fencers have a score the result is written into the match and applied. row is the button row
 * (0: 0-5, 1: 6-10, 2: 11-15); every row behaves the same.
 */
public final class ScoreClickListener implements View.OnClickListener {
    public final KOFragment fragment;
    public final int[] sel;
    public final int value;
    public final AlertDialog[] dialog;
    public final Match match;
    public final String[] names;
    public final int row;

    public ScoreClickListener(KOFragment fragment, int[] sel, int value, AlertDialog[] dialog,
            Match match, String[] names, int row) {
        this.fragment = fragment;
        this.sel = sel;
        this.value = value;
        this.dialog = dialog;
        this.match = match;
        this.names = names;
        this.row = row;
    }

    @Override
    public final void onClick(View view) {
        // First tap: participant1's score; the dialog stays open for the second one.
        if (this.sel[0] < 0) {
            this.sel[0] = this.value;
            return;
        }
        this.sel[1] = this.value;

        // Both fencers have a score: record it, with the winner under the name shown in the dialog
        // (null on a tie), the same way propagateResults re-applies kept repechage results.
        Match m = this.match;
        m.score1 = this.sel[0];
        m.score2 = this.sel[1];
        String p1 = this.fragment.formatDisplayRef(m.participant1, this.names);
        String p2 = this.fragment.formatDisplayRef(m.participant2, this.names);
        m.winner = m.score1 > m.score2 ? p1 : (m.score2 > m.score1 ? p2 : null);
        this.dialog[0].dismiss();
        // Moves the winner on, rebuilds the repechage trees, saves KO_backup.csv and redraws.
        this.fragment.propagateResults();
    }
}
