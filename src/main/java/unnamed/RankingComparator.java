package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Final order of a plain knockout: the highest round won first; on equal rounds a fencer who has
 * not lost comes before one who has; then the placement bout after the final (winner 0 before
 * loser 1, fencers without one after); then the final position, smallest first. Missing entries
 * count as round 0, not lost and no position (last).
 */
public final class RankingComparator implements Comparator<String> {
    public final Map<String, Integer> roundReached;
    public final Map<String, Boolean> lostMatch;
    public final Map<String, Integer> placementResult;
    public final Map<String, Integer> finalPositions;

    public RankingComparator(Map<String, Integer> roundReached, Map<String, Boolean> lostMatch,
            Map<String, Integer> placementResult, Map<String, Integer> finalPositions) {
        this.roundReached = roundReached;
        this.lostMatch = lostMatch;
        this.placementResult = placementResult;
        this.finalPositions = finalPositions;
    }

    @Override
    public final int compare(String a, String b) {
        int c = Integer.compare(roundReached.getOrDefault(b, 0), roundReached.getOrDefault(a, 0));
        if (c != 0) return c;
        c = Boolean.compare(lostMatch.getOrDefault(a, false), lostMatch.getOrDefault(b, false));
        if (c != 0) return c;
        c = Integer.compare(placementResult.getOrDefault(a, Integer.MAX_VALUE),
                placementResult.getOrDefault(b, Integer.MAX_VALUE));
        if (c != 0) return c;
        return Integer.compare(finalPositions.getOrDefault(a, Integer.MAX_VALUE),
                finalPositions.getOrDefault(b, Integer.MAX_VALUE));
    }
}
