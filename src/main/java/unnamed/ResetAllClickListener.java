package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.elvelix.scores.ui.KOFragment;

/**
 * RESET of the group value picker: clears the match and everything that followed from it in the
 * group's later rounds. kind is 1, the only caller.
 */
public final class ResetAllClickListener implements View.OnClickListener {
    public final KOFragment fragment;
    public final Match match;
    public final MatchGroup group;
    public final AlertDialog[] dialog;
    public final int kind;

    public ResetAllClickListener(KOFragment fragment, Match match, MatchGroup group, AlertDialog[] dialog, int kind) {
        this.fragment = fragment;
        this.match = match;
        this.group = group;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Back to unplayed: both scores -1 and no winner.
        this.match.score1 = -1;
        this.match.score2 = -1;
        this.match.winner = null;
        this.dialog[0].dismiss();
        // propagateSlotLabels puts "W<n>" back where this winner went and resets the results
        // there, round by round; propagateWinners then decides the byes again.
        KOFragment.propagateSlotLabels(this.group);
        KOFragment.propagateWinners(this.group);
        this.fragment.backupToFile();
        this.fragment.renderTable(this.fragment.boxLayout);
    }
}
