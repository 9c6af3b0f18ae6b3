package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.elvelix.scores.ui.KOFragment;

/**
 * RESET of the bout dialog (kind 0, repechage matches) and of the score dialog (kind 1, main-tree
 * matches): both kinds clear the match the same way and apply the change.
 */
public final class ResetClickListener implements View.OnClickListener {
    public final KOFragment fragment;
    public final Match match;
    public final AlertDialog[] dialog;
    public final int kind;

    public ResetClickListener(KOFragment fragment, Match match, AlertDialog[] dialog, int kind) {
        this.fragment = fragment;
        this.match = match;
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
        // refreshBracket puts the placeholders back in the later main rounds, the repechage trees
        // are rebuilt without this result, then KO_backup.csv is saved and the screen redrawn.
        this.fragment.propagateResults();
    }
}
