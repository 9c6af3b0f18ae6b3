package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Final order inside one group: highest advancement level first, then the final position,
 * smallest first. A name without a level comes after every level; one without a position last.
 */
public final class SeedComparator implements Comparator<String> {
    public final Map<String, Integer> advancementLevel;
    public final Map<String, Integer> finalPositions;

    public SeedComparator(Map<String, Integer> advancementLevel, Map<String, Integer> finalPositions) {
        this.advancementLevel = advancementLevel;
        this.finalPositions = finalPositions;
    }

    @Override
    public final int compare(String a, String b) {
        int c = Integer.compare(advancementLevel.getOrDefault(b, Integer.MIN_VALUE),
                advancementLevel.getOrDefault(a, Integer.MIN_VALUE));
        if (c != 0) return c;
        return Integer.compare(finalPositions.getOrDefault(a, Integer.MAX_VALUE),
                finalPositions.getOrDefault(b, Integer.MAX_VALUE));
    }
}
