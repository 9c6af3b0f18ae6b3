/*
 * Takes no action on item clicks, but the parent must still be a ListView or the cast throws
 * ClassCastException.
 */
package unnamed;

import android.view.View;

public final class NoOpItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(android.widget.AdapterView parent, View view, int position, long id) {
        // only casts the parent; no further action
        android.widget.ListView lv = (android.widget.ListView) parent;
    }
}
