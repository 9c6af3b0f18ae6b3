package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.elvelix.scores.ui.KOFragment;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A score button of the score dialog (showScoreDialog, main-tree matches). The title names
 * participant2 first, so the first tap is participant2's score, the second tap participant1's.
 * The first pick is kept with the open dialog (keyed by its holder array, which all buttons of
 * one dialog share), not in the match, so Cancel after one tap leaves the match as it was. With
 * both scores the result is recorded and applied. row is the button row (0: 0-5, 1: 6-10,
 * 2: 11-15); every row behaves the same.
 */
public final class ScoreClickListener2 implements View.OnClickListener {
    public final KOFragment fragment;
    public final Match match;
    public final int roundIndex;
    public final int score;
    public final AlertDialog[] dialog;
    public final int row;

    /** First pick of each open score dialog; the key is the dialog's holder array (identity). */
    private static final Map<AlertDialog[], Integer> FIRST_PICKS = new WeakHashMap<>();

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
        // First tap: participant2's score, kept until the second tap.
        Integer first = FIRST_PICKS.remove(this.dialog);
        if (first == null) {
            FIRST_PICKS.put(this.dialog, this.score);
            return;
        }
        m.score2 = first;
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
