package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the group modes with its own knockout tree. name is the tree id ("G1") written to
 * the CSV Tree column, label is the title shown above the tree, and participants are the seeded
 * slots, padded with "Empty" to a power of two.
 */
public final class MatchGroup {
    public final String name;
    public final String label;
    public final String[] participants;
    public final int size;
    public final ArrayList<List<Match>> rounds = new ArrayList<>();

    public MatchGroup(String name, String label, String[] participants) {
        this.name = name;
        this.label = label;
        this.participants = participants;
        this.size = participants.length;
    }
}
