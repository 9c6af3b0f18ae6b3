package unnamed;

import java.util.Comparator;

/**
 * Orders CSV rows by the whole number in the given column, smallest first. Rows that are too short
 * for the column, or hold a blank or non-numeric value there, come last. kind only tells the call
 * sites apart and does not change the order.
 */
public final class RankComparator implements Comparator<String[]> {
    public final int column;
    public final int kind;

    public RankComparator(int column, int kind) {
        this.column = column;
        this.kind = kind;
    }

    @Override
    public final int compare(String[] a, String[] b) {
        return Integer.compare(rank(a), rank(b));
    }

    private int rank(String[] row) {
        if (column < 0 || column >= row.length || row[column] == null) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(row[column].trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
