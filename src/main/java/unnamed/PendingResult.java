package unnamed;

/**
 * A score entered in a repechage tree, kept while the trees are rebuilt. It is put back only on
 * the match with the same tree, round and match id that still holds the same two fencers.
 */
public final class PendingResult {
    public final String treeName;
    public final int roundIndex;
    public final int matchId;
    public final String firstName;
    public final String secondName;
    public final int firstScore;
    public final int secondScore;

    public PendingResult(String treeName, int roundIndex, int matchId, String firstName, String secondName,
            int firstScore, int secondScore) {
        this.treeName = treeName;
        this.roundIndex = roundIndex;
        this.matchId = matchId;
        this.firstName = firstName;
        this.secondName = secondName;
        this.firstScore = firstScore;
        this.secondScore = secondScore;
    }

    /** Tree, round and match, e.g. "R1L|0|2". Tree tags contain no "|". */
    public final String key() {
        return treeName + "|" + roundIndex + "|" + matchId;
    }
}
