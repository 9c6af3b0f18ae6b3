package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.elvelix.scores.ui.KOFragment;

/**
 * A score button of the score dialog (showScoreDialog, main-tree matches). The dialog has no
 * array for the picked values, so the match holds them: the title names participant2 first, so
 * the first tap sets score2 (and clears score1), the second tap sets score1. When both fencers
 * have a score the winner is recorded and the result applied. row is the button row (0: 0-5,
 * 1: 6-10, 2: 11-15); every row behaves the same.
 */
public final class ScoreClickListener2 implements View.OnClickListener {
    public final KOFragment fragment;
    public final Match match;
    public final int roundIndex;
    public final int score;
    public final AlertDialog[] dialog;
    public final int row;

    public ScoreClickListener2(KOFragment fragment, Match match, int roundIndex, int score,
            AlertDialog[] dialog, int row) {
        this.fragment = fragment;
        this.match = match;
        this.roundIndex = roundIndex;
        this.score = score;
        this.dialog = dialog;
        this.row = row;
    }

    @Override
    public final void onClick(View view) {
        Match m = this.match;
        // First tap (no score yet, or a complete result being replaced): participant2's score.
        if (m.score2 < 0 || m.score1 >= 0) {
            m.score2 = this.score;
            m.score1 = -1;
            m.winner = null;
            return;
        }
        m.score1 = this.score;

        // Both fencers have a score: the winner is the resolved name of the higher score, null on
        // a tie.
        String winner = this.fragment.resolveMatchWinner(m, this.fragment.getParticipantNameList(), this.roundIndex);
        m.winner = winner.equals("Empty") ? null : winner;
        this.dialog[0].dismiss();
        // Moves the winner on, rebuilds the repechage trees, saves KO_backup.csv and redraws.
        this.fragment.propagateResults();
    }
}
