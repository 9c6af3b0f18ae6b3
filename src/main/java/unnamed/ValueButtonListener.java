package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.elvelix.scores.ui.KOFragment;

/**
 * A value button of the group value picker (showValuePicker). target is the score already picked
 * in this match, -1 while none is. The title names nameB first, so the first pick is nameB's score
 * (score2): it closes the picker and opens it again with that score as target. The second pick
 * is nameA's score (score1); with both scores the winner is recorded and moved on in the group.
 * row is the button row (0: 0-5, 1: 6-10, 2: 11-15); every row behaves the same.
 */
public final class ValueButtonListener implements View.OnClickListener {
    public final KOFragment fragment;
    public final Match match;
    public final int target;
    public final int value;
    public final String nameA;
    public final String nameB;
    public final MatchGroup group;
    public final AlertDialog[] dialog;
    public final int row;

    public ValueButtonListener(KOFragment fragment, Match match, int target, int value, String nameA,
            String nameB, MatchGroup group, AlertDialog[] dialog, int row) {
        this.fragment = fragment;
        this.match = match;
        this.target = target;
        this.value = value;
        this.nameA = nameA;
        this.nameB = nameB;
        this.group = group;
        this.dialog = dialog;
        this.row = row;
    }

    @Override
    public final void onClick(View view) {
        Match m = this.match;
        this.dialog[0].dismiss();
        if (this.target < 0) {
            // First pick: ask again for nameA's score; buildKoTree stamps each group match with its
            // round (roundIndex) and its place in the round (index).
            this.fragment.showValuePicker(this.group, m.roundIndex, m.index, this.nameA, this.nameB, this.value);
            return;
        }

        // Both fencers have a score: nameA's is score1, nameB's score2. The winner is the name
        // shown, null on a tie.
        m.score1 = this.value;
        m.score2 = this.target;
        m.winner = m.score1 > m.score2 ? this.nameA : (m.score2 > m.score1 ? this.nameB : null);
        // Winners into the next rounds, placeholders where no winner is known (as after loading
        // group results), then save KO_backup.csv and redraw.
        KOFragment.propagateWinners(this.group);
        KOFragment.propagateSlotLabels(this.group);
        this.fragment.backupToFile();
        this.fragment.renderTable(this.fragment.boxLayout);
    }
}
