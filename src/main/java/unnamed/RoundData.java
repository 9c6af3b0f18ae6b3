/*
 * Holds one bracket tree: its tag, such as R1, its rounds as lists of matches, and size, selection
 * and notes fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class RoundData {

    public int currentSize;
    public int selectedIndex;
    public final String tag;
    public final ArrayList<List<Match>> rounds = new ArrayList<>();
    public int maxSize;
    public final ArrayList notes = new ArrayList<>();

    public RoundData(String tag) {
        this.tag = tag;
    }
}
