package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Final order of a knockout with repechage (placement) trees:
 * 1. highest main round won, highest first;
 * 2. not lost in the main rounds before lost;
 * 3. lowest depth ('L' count of the tag) of a lower tree with a win, lowest first; no win last;
 * 4. highest round won in a lower tree, highest first;
 * 5. not lost in a lower tree before lost;
 * 6. final position (seeding), smallest first.
 * The depth comes before the lower round because a deeper tree plays for lower places: the winner
 * of the 13-16 tree (2 rounds won, depth 2) ranks behind the loser of the 11-12 bout (depth 1).
 * Missing entries count as 0, not lost, no lower win and no position (last).
 */
public final class ProgressComparator implements Comparator<String> {
    public final Map<String, Integer> matchWins;
    public final Map<String, Boolean> lostOnce;
    public final Map<String, Integer> lostInLower;
    public final Map<String, Integer> lastMainLevel;
    public final Map<String, Boolean> reachedFinal;
    public final Map<String, Integer> finalPositions;

    public ProgressComparator(Map<String, Integer> matchWins, Map<String, Boolean> lostOnce,
            Map<String, Integer> lostInLower, Map<String, Integer> lastMainLevel,
            Map<String, Boolean> reachedFinal, Map<String, Integer> finalPositions) {
        this.matchWins = matchWins;
        this.lostOnce = lostOnce;
        this.lostInLower = lostInLower;
        this.lastMainLevel = lastMainLevel;
        this.reachedFinal = reachedFinal;
        this.finalPositions = finalPositions;
    }

    @Override
    public final int compare(String a, String b) {
        int c = Integer.compare(matchWins.getOrDefault(b, 0), matchWins.getOrDefault(a, 0));
        if (c != 0) return c;
        c = Boolean.compare(lostOnce.getOrDefault(a, false), lostOnce.getOrDefault(b, false));
        if (c != 0) return c;
        c = Integer.compare(lastMainLevel.getOrDefault(a, Integer.MAX_VALUE),
                lastMainLevel.getOrDefault(b, Integer.MAX_VALUE));
        if (c != 0) return c;
        c = Integer.compare(lostInLower.getOrDefault(b, 0), lostInLower.getOrDefault(a, 0));
        if (c != 0) return c;
        c = Boolean.compare(reachedFinal.getOrDefault(a, false), reachedFinal.getOrDefault(b, false));
        if (c != 0) return c;
        return Integer.compare(finalPositions.getOrDefault(a, Integer.MAX_VALUE),
                finalPositions.getOrDefault(b, Integer.MAX_VALUE));
    }
}
