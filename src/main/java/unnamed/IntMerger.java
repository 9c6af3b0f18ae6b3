package unnamed;

import java.util.function.BiFunction;

/**
 * Remapping function for Map.merge of Integer values: kind 1 adds the values (counting), any other
 * kind keeps the larger one.
 */
public final class IntMerger implements BiFunction<Integer, Integer, Integer> {
    public final int kind;

    public IntMerger(int kind) {
        this.kind = kind;
    }

    @Override
    public final Integer apply(Integer oldValue, Integer value) {
        if (kind == 1) {
            return oldValue + value;
        }
        return Math.max(oldValue, value);
    }
}
