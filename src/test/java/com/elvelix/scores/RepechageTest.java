/*
 * Robolectric tests for the knockout screen in "KO with Repechage" mode. Each screen test writes a
 * merged roster, starts the screen through KoScreen, switches mode and reloads. It then enters
 * scores by tapping rows and checks the consolation bracket's row texts, the KO_backup.csv rows
 * and the final rankings. The remaining tests call KOFragment's key and placeholder helpers,
 * regroupRowsByLevel and ProgressComparator directly on hand-built RoundData trees, without going
 * through the screen.
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import com.elvelix.scores.ui.KOFragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.Match;
import unnamed.ProgressComparator;
import unnamed.RoundData;

@RunWith(RobolectricTestRunner.class)
public class RepechageTest {
    /**
     * Eight names give the three main rounds and four trees asserted in the first test.
     */
    private static final String[] EIGHT = {"Anna", "Ben", "Cleo", "Dora", "Emil", "Fritz", "Gina", "Hugo"};

    /** Writes the names, starts the screen, chooses "KO with Repechage" and reloads. */
    private static KoScreen repechage(String... names) throws Exception {
        KoScreen.writeMerged(names);
        // The mode must be chosen before Reload so the rebuild uses it; "Yes" confirms the reload
        // dialog. Each tap returns the same screen, so the calls chain.
        return KoScreen.start().tap("KO with Repechage").tap("Reload").tap("Yes");
    }

    private static List<String> consolation(KoScreen s) {
        List<String> texts = s.texts();
        // Takes every row text after the consolation header. If the header were missing, indexOf
        // gives -1 and subList starts at 0, returning the whole screen.
        return texts.subList(texts.indexOf("CONSOLATION BRACKET (Repechage)") + 1, texts.size());
    }

    @Test
    public void choosingRepechageAndReloadingDrawsTheLosersTrees() throws Exception {
        KoScreen s = repechage(EIGHT);

        assertEquals(3, s.fragment.rounds.size());
        // With repechage chosen, the third-place final row must not be shown.
        assertFalse(s.texts().contains("Final 3rd:4th pos."));
        List<String> tags = new ArrayList<>();
        for (RoundData tree : s.fragment.brackets) tags.add(tree.tag);
        // Tree order is the main tree R1 first, then the lower trees in the order they are listed
        // here.
        assertEquals(Arrays.asList("R1", "R1L", "R1L2L", "R1W2L"), tags);
        // Undecided slots show placeholders such as L1.3 (loser of round 1, bout 3) and W1.1 until
        // their source bout is scored. Each lower tree after the first is introduced by its tag as
        // a row.
        assertEquals(Arrays.asList("Round 1", "Round 2", "L1.1 Vs L1.2 x:x", "L1.3 Vs L1.4 x:x",
                "Round 3", "W1.1 Vs W1.2 x:x", "R1L2L", "L1.1 Vs L1.2 x:x", "R1W2L", "L2.1 Vs L2.2 x:x"),
                consolation(s));
    }

    @Test
    public void decidedMainBoutPutsItsLoserIntoTheConsolationTreeAndByesAdvance() throws Exception {
        KoScreen s = repechage("Anna", "Ben", "Cleo", "Dora", "Emil", "Fritz");
        // Six names leave an EMPTY slot, so one consolation bout pairs EMPTY with L1.2 before
        // anything is scored.
        assertTrue(consolation(s).contains("EMPTY Vs L1.2 x:x"));

        s.score("DORA Vs", 5, 15);

        List<String> shown = consolation(s);
        // Once the main bout is decided, EMIL fills the L1.2 slot. The bye bout then reads 0:15,
        // and EMIL moves on to meet L1.4.
        assertTrue(shown.toString(), shown.contains("EMPTY Vs 5 EMIL 0:15"));
        assertTrue(shown.toString(), shown.contains("5 EMIL Vs L1.4 x:x"));
    }

    @Test
    public void consolationScoresSurviveTheRebuildAndGoToTheBackup() throws Exception {
        KoScreen s = repechage(EIGHT);
        s.score("ANNA Vs", 3, 15);
        s.score("DORA Vs", 5, 15);
        s.score("BEN Vs", 7, 15);
        s.score("CLEO Vs", 6, 15);

        s.tap("8 HUGO Vs 5 EMIL");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Tapping a row opens a score dialog whose title pads the first name before "Vs". The next
        // two taps enter the first and second score in that order.
        assertEquals("HUGO      Vs EMIL", shadowOf(dialog).getTitle().toString());
        s.tap("15").tap("10");
        s.score("7 GINA Vs 6 FRITZ", 10, 15);
        s.score("5 EMIL Vs 7 GINA", 15, 12);

        List<String> shown = consolation(s);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("8 HUGO Vs 5 EMIL 15:10",
                "8 HUGO Vs 6 FRITZ x:x", "5 EMIL Vs 7 GINA 15:12")));
        String backup = KoScreen.readFile("KO_backup.csv");
        // Backup row layout: tree tag, round, bout (both 1-based), first name, first score, second
        // name, second score, winner.
        assertTrue(backup, backup.contains("\nR1L,1,1,Hugo,15,Emil,10,Hugo\n"));
        // An unscored bout keeps empty score and winner fields.
        assertTrue(backup, backup.contains("\nR1L,2,1,Hugo,,Fritz,,\n"));
        assertTrue(backup, backup.contains("\nR1L2L,1,1,Emil,15,Gina,12,Emil\n"));

        // Emil now wins the first bout: Hugo meets Gina, whose bout with Emil is dropped.
        s.score("8 HUGO Vs 5 EMIL", 10, 15);
        // Rescoring rebuilds the tree: the old Emil–Gina score is not carried over, and Hugo and
        // Gina now meet unscored.
        shown = consolation(s);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("8 HUGO Vs 5 EMIL 10:15",
                "5 EMIL Vs 6 FRITZ x:x", "8 HUGO Vs 7 GINA x:x")));
    }

    @Test
    public void rankingsFollowMainWinsThenLowerTreeProgress() throws Exception {
        KoScreen s = repechage(EIGHT);
        s.score("ANNA Vs", 3, 15);
        s.score("DORA Vs", 5, 15);
        s.score("BEN Vs", 7, 15);
        s.score("CLEO Vs", 6, 15);
        s.score("ANNA Vs 4", 4, 15);
        s.score("BEN Vs 3", 3, 15);
        s.score("ANNA Vs 2", 2, 15);
        s.score("DORA Vs 3", 10, 15);
        s.score("HUGO Vs 5", 10, 15);
        s.score("GINA Vs 6", 10, 15);
        s.score("EMIL Vs 6", 10, 15);
        s.score("HUGO Vs 7", 15, 10);

        // Anna, Ben, Cleo and Dora are ordered by main-tree progress. The four first-round losers
        // follow in the order of their lower-tree results.
        assertEquals(Arrays.asList("Anna", "Ben", "Cleo", "Dora", "Fritz", "Emil", "Hugo", "Gina"),
                s.fragment.viewModel.getFinalKORankings().getValue());
    }

    /**
     * A score of -1 marks a side as unfenced; index is the 0-based bout position and level is
     * stored as roundIndex.
     */
    private static Match match(String a, int sa, String b, int sb, int index, int level) {
        Match m = new Match(a, index, b);
        m.score1 = sa;
        m.score2 = sb;
        m.roundIndex = level;
        return m;
    }

    @Test
    public void placeholderKeysReadTreeNamesWithUnderscores() {
        // Keys read as W_<tree>_R<round>_<bout>, where the tree name may contain underscores.
        // Another tree, round or bout, an L_ prefix or a non-numeric round all fail to match.
        assertTrue(KOFragment.matchesRepechageKey("W_Main_Table_R2_3", "Main_Table", 2, 3));
        assertFalse(KOFragment.matchesRepechageKey("W_Main_Table_R2_3", "Table", 2, 3));
        assertFalse(KOFragment.matchesRepechageKey("W_Main_Table_R2_3", "Main_Table", 1, 3));
        assertFalse(KOFragment.matchesRepechageKey("W_Main_Table_R2_3", "Main_Table", 2, 1));
        assertFalse(KOFragment.matchesRepechageKey("L_Main_Table_R2_3", "Main_Table", 2, 3));
        assertFalse(KOFragment.matchesRepechageKey("W_Main_Table_Rx_3", "Main_Table", 2, 3));

        KOFragment f = KoScreen.start().fragment;
        String[] p = {"Anna", "Ben", "Cleo", "Dora", "Emil"};
        RoundData tree = new RoundData("Main_Table");
        tree.rounds.add(new ArrayList<>(Arrays.asList(match("Anna", 15, "Ben", 3, 0, 1),
                match("Cleo", -1, "Empty", -1, 1, 1), match("Dora", -1, "Emil", -1, 2, 1),
                match("Dora", 5, "Emil", 5, 3, 1))));
        // A 5:5 tie is settled by the explicit winner field, so bout 4 resolves to Emil.
        tree.rounds.get(0).get(3).winner = "Emil";
        f.brackets.add(tree);

        // Bout numbers in keys are 1-based: R1_1 is rounds.get(0).get(0), Anna 15 against Ben 3.
        assertEquals("Anna", f.resolveLabel("W_Main_Table_R1_1", p));
        // A bout against "Empty" counts as a bye, so Cleo advances without scores.
        assertEquals("Cleo", f.resolveLabel("W_Main_Table_R1_2", p));
        // An unscored bout, a missing round (R2), a missing bout (R1_5) or an unknown tree leaves
        // the key unchanged.
        assertEquals("W_Main_Table_R1_3", f.resolveLabel("W_Main_Table_R1_3", p));
        assertEquals("Emil", f.resolveLabel("W_Main_Table_R1_4", p));
        assertEquals("W_Main_Table_R2_1", f.resolveLabel("W_Main_Table_R2_1", p));

        assertEquals("Ben", f.resolveLoserRef("L_Main_Table_R1_1", p));
        // The loser of a bye is the Empty slot itself.
        assertEquals("Empty", f.resolveLoserRef("L_Main_Table_R1_2", p));
        assertEquals("L_Main_Table_R1_3", f.resolveLoserRef("L_Main_Table_R1_3", p));
        assertEquals("Dora", f.resolveLoserRef("L_Main_Table_R1_4", p));
        assertEquals("L_Main_Table_R1_5", f.resolveLoserRef("L_Main_Table_R1_5", p));
        assertEquals("L_Other_R1_1", f.resolveLoserRef("L_Other_R1_1", p));
        // An unresolved loser key is shortened for display to L<round>.<bout>.
        assertEquals("L1.3", f.formatDisplayRef("L_Main_Table_R1_3", p));
    }

    @Test
    public void regroupRowsByLevelMergesTreesByLevelInAscendingOrder() {
        KOFragment f = KoScreen.start().fragment;
        RoundData main = new RoundData("R1");
        main.rounds.add(new ArrayList<>(Arrays.asList(match("1", -1, "2", -1, 0, 0))));
        RoundData later = new RoundData("R1W2L");
        Match w = match("a", -1, "b", -1, 0, 2);
        later.rounds.add(new ArrayList<>(Arrays.asList(w)));
        RoundData first = new RoundData("R1L");
        Match l1 = match("c", -1, "d", -1, 0, 1), l2 = match("e", -1, "f", -1, 1, 1);
        Match l3 = match("g", -1, "h", -1, 0, 2);
        first.rounds.add(new ArrayList<>(Arrays.asList(l1, l2)));
        first.rounds.add(new ArrayList<>(Arrays.asList(l3)));
        f.brackets.clear();
        // The trees are added out of level order, with the main tree first, to test the sort and
        // the filtering.
        f.brackets.addAll(Arrays.asList(main, later, first));

        f.regroupRowsByLevel();

        // The main tree's level-0 bout appears in no group. Level 1 holds l1 and l2; level 2 holds
        // w before l3, because bouts within a level follow the order of the brackets list.
        assertEquals(Arrays.asList(Arrays.asList(l1, l2), Arrays.asList(w, l3)), f.bracketGroups);
    }

    @Test
    public void progressComparatorRanksMainWinsThenLowerTreeDepthRoundAndSeed() {
        // 16 fencers: a semifinalist, one not yet fenced, then the first-round losers placed by
        // R1L (9, 10), R1L3L (11), R1L2L (13, 14), R1L2L3L (15) and no lower win (16).
        Object[][] rows = { // name, main wins, lost, lower round, depth, lost lower, seed
                {"semi", 2, true, 0, Integer.MAX_VALUE, false, 9},
                {"fresh", 0, false, 0, Integer.MAX_VALUE, false, 10},
                {"p9", 0, true, 3, 1, false, 16}, {"p10", 0, true, 2, 1, true, 1},
                {"p11", 0, true, 1, 1, true, 2}, {"p13", 0, true, 2, 2, true, 3},
                {"p14", 0, true, 1, 2, true, 4}, {"p15", 0, true, 1, 3, true, 5},
                {"p16", 0, true, 0, Integer.MAX_VALUE, true, 6}};
        Map<String, Integer> wins = new HashMap<>(), lower = new HashMap<>(), depth = new HashMap<>();
        Map<String, Integer> seed = new HashMap<>();
        Map<String, Boolean> lost = new HashMap<>(), lostLower = new HashMap<>();
        List<String> expected = new ArrayList<>();
        for (Object[] r : rows) {
            String name = (String) r[0];
            expected.add(name);
            wins.put(name, (Integer) r[1]);
            lost.put(name, (Boolean) r[2]);
            lower.put(name, (Integer) r[3]);
            depth.put(name, (Integer) r[4]);
            lostLower.put(name, (Boolean) r[5]);
            seed.put(name, (Integer) r[6]);
        }
        List<String> names = new ArrayList<>(expected);
        // Reversing the input means the sort must move every entry, so leaving the list as it is
        // cannot pass.
        java.util.Collections.reverse(names);

        names.sort(new ProgressComparator(wins, lost, lower, depth, lostLower, seed));

        assertEquals(expected, names);
    }
}
