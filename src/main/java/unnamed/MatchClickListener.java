package unnamed;

import android.view.View;

import com.elvelix.scores.ui.KOFragment;

/**
 * Opens the score dialog of the match button that was tapped. kind tells the three kinds of
 * button apart: 0 a match of the main tree, 1 a match of a repechage tree, 2 a match of a group
 * tree. The fields a kind does not use stay null (or 0).
 */
public final class MatchClickListener implements View.OnClickListener {
    public final KOFragment fragment;
    public final int kind;
    // kinds 0 and 1
    public final Match match;
    public final String[] names;
    // kind 2
    public final MatchGroup group;
    public final int ri;
    public final int mi;
    public final String nameA;
    public final String nameB;

    /** A match of the main tree (kind 0) or of a repechage tree (kind 1). */
    public MatchClickListener(KOFragment fragment, Match match, String[] names, int kind) {
        this.fragment = fragment;
        this.kind = kind;
        this.match = match;
        this.names = names;
        this.group = null;
        this.ri = 0;
        this.mi = 0;
        this.nameA = null;
        this.nameB = null;
    }

    /**
     * Match mi of round ri of a group tree (kind 2); nameA and nameB are the two names shown on the
     * button, "Empty" in place of null.
     */
    public MatchClickListener(KOFragment fragment, MatchGroup group, int ri, int mi, String nameA, String nameB) {
        this.fragment = fragment;
        this.kind = 2;
        this.match = null;
        this.names = null;
        this.group = group;
        this.ri = ri;
        this.mi = mi;
        this.nameA = nameA;
        this.nameB = nameB;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // main tree: the score dialog, with the round the match is found in
                this.fragment.showScoreDialog(this.match, this.names, this.fragment.findRoundIndex(this.match));
                return;
            case 1:
                // repechage tree: the bout dialog
                this.fragment.showBoutDialog(this.match, this.names);
                return;
            default:
                // group tree: the value picker; -1 means no score has been picked yet
                this.fragment.showValuePicker(this.group, this.ri, this.mi, this.nameA, this.nameB, -1);
                return;
        }
    }
}
