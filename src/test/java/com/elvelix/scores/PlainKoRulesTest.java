/*
 * Checks the rules plain KO rests on by calling KOFragment methods directly instead of tapping.
 * Most tests use an 8-slot tree whose participants are the names A to H. They cover how byes carry
 * into later rounds, how W and L slot references resolve against earlier bouts, how references are
 * displayed, how seed numbers are parsed and collected, and how final rankings are ordered. The
 * ranking test plays real bouts on a bracket reloaded from the six-person Merged data.
 */
package com.elvelix.scores;

import static com.elvelix.scores.ui.KOFragment.collectParticipant;
import static com.elvelix.scores.ui.KOFragment.parseSeedNumber;
import static com.elvelix.scores.ui.KOFragment.resolveParticipant;
import static com.elvelix.scores.ui.KOFragment.stripSeedNumber;
import static org.junit.Assert.assertEquals;

import com.elvelix.scores.ui.KOFragment;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.Match;

/** The rules plain KO rests on: byes, slot references, display names, seeds, ranking order. */
@RunWith(RobolectricTestRunner.class)
public class PlainKoRulesTest {
    /**
     * Eight names fill seeds 1 to 8 of the 8-slot tree exactly.
     */
    static final String[] NAMES = {"A", "B", "C", "D", "E", "F", "G", "H"};

    /** The KO screen with the tree for 8 loaded and the names A..H as participants. */
    static KOFragment tree() {
        KOFragment f = KoScreen.start().fragment;
        f.participantNames = NAMES;
        // The rounds list is indexed so that 0 is round 1, 1 holds the semifinals, 2 the final and
        // 3 the bout for third place, as the W1 and L1 references below show.
        f.loadKoTree(8, false);
        return f;
    }

    static Match match(KOFragment f, int round, int index) {
        return f.rounds.get(round).get(index);
    }

    /**
     * Writes the result fields straight into the match, with no save and no redraw.
     */
    static void result(Match m, int score1, int score2, String winner) {
        m.score1 = score1;
        m.score2 = score2;
        m.winner = winner;
    }

    @Test
    public void byesAdvanceThroughLaterRounds() {
        KOFragment f = tree();
        // Seeds 4 to 8 empty: 4:5 is a double bye, whose "Empty" meets A in round 2.
        f.advanceByes(new String[] {"A", "B", "C", "Empty", "Empty", "Empty", "Empty", "Empty"});
        // The all-Empty bout records 0:0 with Empty as winner, while A, the top seed, is moved on
        // by its own bye.
        assertEquals(Arrays.asList(0, 0, "Empty"), Arrays.asList(match(f, 0, 1).score1, match(f, 0, 1).score2, match(f, 0, 1).winner));
        Match semi = match(f, 1, 0);
        assertEquals(Arrays.asList("A", "Empty", 15, 0, "A"),
                Arrays.asList(semi.participant1, semi.participant2, semi.score1, semi.score2, semi.winner));
        // B against C has two real sides, so it stays unplayed: -1:-1 and no winner.
        Match real = match(f, 1, 1);
        assertEquals(Arrays.asList("B", "C", -1, -1, null),
                Arrays.asList(real.participant1, real.participant2, real.score1, real.score2, real.winner));
        Match fin = match(f, 2, 0);
        // A reaches the final through byes, but the other finalist and the third-place slot stay
        // as references until those bouts are decided.
        assertEquals(Arrays.asList("A", "W2", null), Arrays.asList(fin.participant1, fin.participant2, fin.winner));
        assertEquals("L1", match(f, 3, 0).participant1);
    }

    @Test
    public void resolveSlotReadsWinnersAndLosers() {
        KOFragment f = tree();
        // The raw cast makes the fragment's rounds list fit the parameter type of resolveSlot.
        List<List<Match>> r = (List) f.rounds;
        result(match(f, 0, 0), 15, 3, "A");
        result(match(f, 0, 1), 10, 15, "E");
        // Asked from round index 1, W1 reads the winner of the first bout in round index 0, which
        // is A.
        assertEquals("A", f.resolveSlot("W1", r, 1));
        assertEquals("W3", f.resolveSlot("W3", r, 1));     // undecided
        assertEquals("W9", f.resolveSlot("W9", r, 1));     // no such match
        assertEquals("W1", f.resolveSlot("W1", r, 0));     // no round before
        // Plain names and bare numbers come back unchanged, and a null slot becomes Empty.
        assertEquals("Walter", f.resolveSlot("Walter", r, 1));
        assertEquals("5", f.resolveSlot("5", r, 1));
        assertEquals("Empty", f.resolveSlot(null, r, 1));

        // L reads the semifinals whatever round asks: the lower score loses.
        Match semi = match(f, 1, 0);
        result(semi, 15, 9, "A");
        assertEquals("E", f.resolveSlot("L1", r, 3));
        result(semi, 9, 15, "E");
        assertEquals("A", f.resolveSlot("L1", r, 0));
        result(semi, 15, 15, "A");                          // tie: the side not recorded as winner
        assertEquals("E", f.resolveSlot("L1", r, 3));
        // When the recorded winner names neither side of a tie, participant1 (A) is treated as the
        // loser.
        result(semi, 15, 15, "X");
        assertEquals("A", f.resolveSlot("L1", r, 3));
        assertEquals("L2", f.resolveSlot("L2", r, 3));     // undecided
    }

    @Test
    public void resolveParticipantAndFormatDisplayRefEdgeCases() {
        // Positions 2 to 4 point at a blank, a null and a literal Empty, and position 6 is past
        // the five entries; all of them resolve to Empty.
        String[] names = {"A", " ", null, "Empty", "Walter"};
        assertEquals("Empty", resolveParticipant(null, names));
        assertEquals("Empty", resolveParticipant("Empty", names));
        assertEquals("A", resolveParticipant("1", names));
        assertEquals("Empty", resolveParticipant("2", names));
        assertEquals("Empty", resolveParticipant("3", names));
        assertEquals("Empty", resolveParticipant("4", names));
        assertEquals("Empty", resolveParticipant("6", names));
        // W references and names that are not numbers pass through as they are.
        assertEquals("W3", resolveParticipant("W3", names));
        assertEquals("Anna", resolveParticipant("Anna", names));

        KOFragment f = tree();
        result(match(f, 0, 0), 15, 3, "A");
        // A dash and null both display as Empty, and LBW shows as LW.
        assertEquals("Empty", f.formatDisplayRef("-", NAMES));
        assertEquals("Empty", f.formatDisplayRef(null, NAMES));
        assertEquals("LW", f.formatDisplayRef("LBW", NAMES));
        // A number is a 1-based seed: 3 gives the third name, C.
        assertEquals("C", f.formatDisplayRef("3", NAMES));
        // ML1_1 shows a participant name (H), while ML1_2 is shown as the reference L1.2.
        assertEquals("H", f.formatDisplayRef("ML1_1", NAMES));
        assertEquals("L1.2", f.formatDisplayRef("ML1_2", NAMES));
        // Underscore forms carrying R<round>_<bout> display as W2.3 or L2.3; when that part is
        // unreadable, L_X and W_X show a question mark.
        assertEquals("W2.3", f.formatDisplayRef("LW2_3", NAMES));
        assertEquals("L2.3", f.formatDisplayRef("L_R2_3", NAMES));
        assertEquals("L?", f.formatDisplayRef("L_X", NAMES));
        assertEquals("W2.3", f.formatDisplayRef("W_R2_3", NAMES));
        assertEquals("W?", f.formatDisplayRef("W_X", NAMES));
    }

    @Test
    public void seedParsingHelpers() {
        // A seed needs a leading number followed by a name; a bare number, a trailing number or
        // one too big for an int gives -1.
        assertEquals(3, parseSeedNumber("3 Hans Meier"));
        assertEquals(-1, parseSeedNumber("3"));
        assertEquals(-1, parseSeedNumber("Hans 3"));
        assertEquals(-1, parseSeedNumber("99999999999 Hans"));

        // Stripping trims the text and drops a leading number with its spaces, but "0 Hans" stays
        // whole because 0 is not taken as a seed; null gives an empty string.
        assertEquals("Hans Meier", stripSeedNumber(" 3  Hans Meier "));
        assertEquals("0 Hans", stripSeedNumber("0 Hans"));
        assertEquals("Hans", stripSeedNumber("Hans"));
        assertEquals("", stripSeedNumber(null));

        TreeMap<Integer, String> seeds = new TreeMap<>();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // The first "2 Anna" keeps seed 2, so the later "2 Ben" is listed only among the names.
        // Null, blank, Empty, W3, a bare 7 and "3 LFL" are all skipped, "0 Dora" is kept whole,
        // and the set keeps Anna only once.
        for (String entry : new String[] {"2 Anna", "2 Ben", "Anna", "1 Cleo", null, " ", "Empty", "W3", "7",
                "3 LFL", "Lena", "0 Dora"}) {
            collectParticipant(entry, seeds, names);
        }
        assertEquals("{1=Cleo, 2=Anna}", seeds.toString());
        assertEquals("[Anna, Ben, Cleo, Lena, 0 Dora]", names.toString());
    }

    @Test
    public void rankingOrdersRoundsThenLossThenFinalPos() throws Exception {
        // Uses PlainKoTest's six participants, reloaded through the Reload and Yes taps.
        KoScreen s = PlainKoTest.reloaded();
        // The first score entered goes to the side the dialog names first, participant2 here, so
        // Dora beats Emil 15:3 and then Ben 15:10.
        s.score("EMIL FOX", 15, 3);
        s.score("BEN ROTH Vs 5", 15, 10);
        // Dora won two rounds; Anna (bye) and Ben (bye, then lost) one; Cleo and Fritz none yet,
        // Emil lost: FinalPos orders only within the same round and loss.
        assertEquals(Arrays.asList("Dora Kim", "Anna Berg", "Ben Roth", "Cleo Marx", "Fritz Ott", "Emil Fox"),
                s.fragment.viewModel.getFinalKORankings().getValue());
    }
}
