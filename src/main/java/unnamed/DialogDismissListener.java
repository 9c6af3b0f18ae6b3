package unnamed;

import android.app.AlertDialog;
import android.view.View;

/**
 * Cancel of the score dialogs: closes the dialog held in dialog[0] without recording anything.
 * kind only tells the callers apart (0 bout dialog, 2 score dialog, 3 group value picker).
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final AlertDialog[] dialog;
    public final int kind;

    public DialogDismissListener(AlertDialog[] dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        this.dialog[0].dismiss();
    }
}
