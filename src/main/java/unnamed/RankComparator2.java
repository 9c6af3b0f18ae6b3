package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders names by their saved position, smallest first. Names without a position come last. kind
 * only tells the call sites apart and does not change the order.
 */
public final class RankComparator2 implements Comparator<String> {
    public final Map<String, Integer> positions;
    public final int kind;

    public RankComparator2(Map<String, Integer> positions, int kind) {
        this.positions = positions;
        this.kind = kind;
    }

    @Override
    public final int compare(String a, String b) {
        return Integer.compare(positions.getOrDefault(a, Integer.MAX_VALUE),
                positions.getOrDefault(b, Integer.MAX_VALUE));
    }
}
