package unnamed;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * Mapping function for Map.computeIfAbsent: every call returns a new, empty ArrayList, whatever the
 * key. kind only tells the call sites apart and does not change the result.
 */
public final class ArrayListFactory implements Function<Object, ArrayList<Object>> {
    public final int kind;

    public ArrayListFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final ArrayList<Object> apply(Object key) {
        return new ArrayList<>();
    }
}
