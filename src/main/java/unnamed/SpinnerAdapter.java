package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.elvelix.scores.ui.KOFragment;

/**
 * The bracket types of the modus spinner, one text row each. The closed spinner uses
 * simple_spinner_item; setupSpinner sets simple_spinner_dropdown_item for the open list.
 */
public final class SpinnerAdapter extends ArrayAdapter<String> {
    /** The KO screen that owns the spinner. */
    public final KOFragment fragment;

    public SpinnerAdapter(KOFragment fragment, Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.fragment = fragment;
    }
}
