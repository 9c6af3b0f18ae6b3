package unnamed;

import android.widget.LinearLayout;

import androidx.lifecycle.Observer;

import com.elvelix.scores.ui.KOFragment;

/**
 * Watches the shared view model for the KO screen and redraws it into layout on every change.
 * kind 0: participant names, 1: participant count, 2: colour cycle index.
 */
public final class KoObserver implements Observer<Object> {
    public final KOFragment fragment;
    public final LinearLayout layout;
    public final int kind;

    public KoObserver(KOFragment fragment, LinearLayout layout, int kind) {
        this.fragment = fragment;
        this.layout = layout;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object value) {
        switch (this.kind) {
            case 0:
                // Names: getParticipantNameList falls back to the view model's names, so a redraw
                // shows the new ones.
                this.fragment.renderTable(this.layout);
                return;
            case 1:
                // Count: kept as currentIndex, the participant count of the KO screen.
                if (value != null) {
                    this.fragment.currentIndex = (Integer) value;
                }
                this.fragment.renderTable(this.layout);
                return;
            default:
                // Colour cycle: renderTable reads the colour pair index from the view model.
                this.fragment.renderTable(this.layout);
                return;
        }
    }
}
