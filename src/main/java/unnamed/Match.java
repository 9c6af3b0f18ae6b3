package unnamed;

/**
 * One bout of a tree. The participant slots hold a name, a 1-based seed number or a reference
 * such as "W3", "L_R1_R1_2" or "W_R1L_R1_1". A score of -1 means the bout is not fought yet, and
 * winner stays null until it is decided.
 */
public final class Match {
    public String participant1;
    public String participant2;
    public int score1 = -1;
    public int score2 = -1;
    public String winner;
    /** 0-based position of the bout in its round. */
    public final int index;
    /** Main rounds are stamped with their round, repechage bouts with their level. */
    public int roundIndex;
    public boolean bye;
    public boolean isRepechage;

    public Match(String participant1, int index, String participant2) {
        this.participant1 = participant1;
        this.index = index;
        this.participant2 = participant2;
    }
}
