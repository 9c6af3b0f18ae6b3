package unnamed;

import android.widget.Spinner;

import com.elvelix.scores.ui.KOFragment;

/**
 * Posted to the modus spinner from onCreateView, so it runs once setupSpinner has finished and
 * the spinner is attached.
 */
public final class SpinnerPostRunnable implements Runnable {
    public final KOFragment fragment;
    public final int kind;
    public final Spinner spinner;

    public SpinnerPostRunnable(KOFragment fragment, int kind, Spinner spinner) {
        this.fragment = fragment;
        this.kind = kind;
        this.spinner = spinner;
    }

    @Override
    public final void run() {
        // 2 (the only kind): show the fragment's current modus without animation. The selection
        // listener ignores it, since the position equals modus.
        this.spinner.setSelection(this.fragment.modus, false);
    }
}
