package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.elvelix.scores.ui.KOFragment;

/**
 * Sizes a score dialog once it is shown: the window takes the full screen width, so the six
 * equally weighted button columns get room, and its height wraps the grid. kind only tells the
 * callers apart (0 bout dialog, 2 score dialog, 3 group value picker).
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final KOFragment fragment;
    public final AlertDialog dialog;
    public final int kind;

    public DialogShowListener(KOFragment fragment, AlertDialog dialog, int kind) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        int width = this.fragment.getResources().getDisplayMetrics().widthPixels;
        this.dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
