/*
 * Robolectric tests of group brackets. Quick KO and Mix-Rounds modes cut the names from
 * Merged_backup.csv into groups, and the group value picker records scores and moves winners on.
 * Rankings follow the group results, and the static helpers buildKoTree, propagateWinners,
 * resolveSlotName and SeedComparator are also called directly. Screen texts are compared in order,
 * joined by "|".
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import com.elvelix.scores.ui.KOFragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import unnamed.Match;
import unnamed.MatchGroup;
import unnamed.SeedComparator;

@RunWith(RobolectricTestRunner.class)
public class GroupModesTest {

    /**
     * The spinner entry is tapped by its label, bracketTypes[modus], so the index passed is the
     * modus chosen.
     */
    private static void choose(KoScreen s, int modus) {
        s.tap(KOFragment.bracketTypes[modus]);
    }

    private static String shown(KoScreen s) {
        return String.join("|", s.texts());
    }

    /**
     * The wide screen leaves room for both groups of mode 3 in one row of boxLayout, which the
     * test checks.
     */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void quickKoCutsGroupsInFinalPosOrderPadsAndTitlesThem() throws Exception {
        // The FinalPos order is Al, Bo, Cy, Di, Eve, Fay, Gus; the row with an empty name is left
        // out, so seven fencers remain.
        KoScreen.writeFile("Merged_backup.csv", "Nr,Name,Club,Nation,V,M,TS,TR,FinalPos,P\n"
                + "1,Eve,C,N,0,0,0,0,5,1\n2,Al,C,N,0,0,0,0,1,1\n3,Cy,C,N,0,0,0,0,3,1\n4,Bo,C,N,0,0,0,0,2,1\n"
                + "5,Fay,C,N,0,0,0,0,6,1\n6,,C,N,0,0,0,0,8,1\n7,Di,C,N,0,0,0,0,4,1\n8,Gus,C,N,0,0,0,0,7,1\n");
        KoScreen s = KoScreen.start();
        choose(s, 2);
        assertEquals("Loaded 4 groups for Quick KO 1:2 3:4 5:6...", ShadowToast.getTextOfLatestToast());
        // Mode 2 pairs by position, 1:2, 3:4 and 5:6; the seventh fencer forms group 7:7 alone,
        // with no match shown.
        assertEquals("Quick 1:2|1 AL Vs 2 BO x:x|Quick 3:4|3 CY Vs 4 DI x:x|Quick 5:6|5 EVE Vs 6 FAY x:x|Quick 7:7",
                shown(s));
        choose(s, 3);
        assertEquals("Loaded 2 groups for Quick KO 1-4 5-8 9-12...", ShadowToast.getTextOfLatestToast());
        // Mode 3 takes four per group and seeds 1-4 and 2-3. The second group has three fencers
        // and is padded with EMPTY, so Eve wins 15:0 and already stands in round 2; the title
        // shows the real range, 5-7.
        assertEquals("Quick 1-4|1 AL Vs 4 DI x:x|2 BO Vs 3 CY x:x|W1 Vs W2 x:x"
                + "|Quick 5-7|5 EVE Vs EMPTY 15:0|6 FAY Vs 7 GUS x:x|5 EVE Vs W2 x:x", shown(s));
        // both groups side by side in the first row
        assertEquals(1, s.fragment.boxLayout.getChildCount());
        assertEquals(3, ((ViewGroup) s.fragment.boxLayout.getChildAt(0)).getChildCount());
        choose(s, 4);
        assertEquals("Loaded 1 groups for Quick KO 1-8 9-16 17-24...", ShadowToast.getTextOfLatestToast());
        // Mode 4 puts all seven in one group of eight in the 1-8, 4-5, 2-7, 3-6 order; the bye
        // falls to seed 1, who already sits in round 2.
        assertEquals("Quick 1-7|1 AL Vs EMPTY 15:0|4 DI Vs 5 EVE x:x|2 BO Vs 7 GUS x:x|3 CY Vs 6 FAY x:x"
                + "|1 AL Vs W2 x:x|W3 Vs W4 x:x|W1 Vs W2 x:x", shown(s));
    }

    @Test
    public void mixRoundsGroupByPoolColumn() throws Exception {
        // P = 1,2,3,4,1,2,3,4,1,2
        KoScreen.writeMerged("A1", "B2", "C3", "D4", "E5", "F6", "G7", "H8", "I9", "J10");
        KoScreen s = KoScreen.start();
        choose(s, 5);
        // Mode 5 makes one group per P value, and the number before each name is that value. P 1
        // and 2 hold three names, padded so that the first gets a bye, while P 3 and 4 hold two
        // and play one match.
        assertEquals("Loaded 4 groups for Mix-Rounds 1:1 2:2 3:3", ShadowToast.getTextOfLatestToast());
        assertEquals("Mix P=1|1 A1 Vs EMPTY 15:0|1 E5 Vs 1 I9 x:x|1 A1 Vs W2 x:x"
                + "|Mix P=2|2 B2 Vs EMPTY 15:0|2 F6 Vs 2 J10 x:x|2 B2 Vs W2 x:x"
                + "|Mix P=3|3 C3 Vs 3 G7 x:x|Mix P=4|4 D4 Vs 4 H8 x:x", shown(s));
        choose(s, 6);
        assertEquals("Loaded 2 groups for Mix-Rounds 1-2:1-2 3-4:3-4", ShadowToast.getTextOfLatestToast());
        // Mode 6 merges P 1-2 and P 3-4 into groups of four.
        assertTrue(shown(s), shown(s).startsWith("Mix P=1-2|1 A1 Vs EMPTY 15:0|2 B2 Vs 2 F6 x:x|"));
        assertTrue(shown(s), shown(s).contains("|Mix P=3-4|3 C3 Vs 4 H8 x:x|3 G7 Vs 4 D4 x:x|W1 Vs W2 x:x"));
        choose(s, 7);
        assertEquals("Loaded 1 groups for Mix-Rounds 1-4:1-4 5-8:5-8", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(s), shown(s).startsWith("Mix P=1-4|1 A1 Vs EMPTY 15:0|3 G7 Vs 4 D4 x:x|"));

        // Without a P column a Mix mode shows the toast and leaves the screen empty; showedToast
        // also finds it if another toast follows.
        KoScreen.writeFile("Merged_backup.csv", "Nr,Name,Club,Nation,V,M,TS,TR,FinalPos\n1,Al,C,N,0,0,0,0,1\n");
        choose(s, 5);
        assertTrue(ShadowToast.showedToast("P column not found in Merged"));
        assertEquals("", shown(s));
    }

    @Test
    public void groupScoresAreStoredMoveOnResetAndCancel() throws Exception {
        KoScreen.writeMerged("Al", "Bo", "Cy", "Di");
        KoScreen s = KoScreen.start();
        choose(s, 3);
        // the picker is titled "DI Vs AL": Di's score first, then Al's
        s.tap("AL Vs").tap("3").tap("15");
        assertEquals("Quick 1-4|1 AL Vs 4 DI 15:3|2 BO Vs 3 CY x:x|1 AL Vs W2 x:x", shown(s));
        assertTrue(KoScreen.readFile("KO_backup.csv").contains("G1,1,1,Al,15,Di,3,Al\nG1,1,2,Bo,,Cy,,\nG1,2,1,Al,,W2,,\n"));

        // Cancel after one pick, or before any pick, leaves the match unchanged, because nothing
        // is written until the second pick.
        s.tap("BO Vs").tap("5").tap("Cancel");
        s.tap("BO Vs").tap("Cancel");
        assertEquals("Quick 1-4|1 AL Vs 4 DI 15:3|2 BO Vs 3 CY x:x|1 AL Vs W2 x:x", shown(s));

        // Bo against Cy with picks 4 then 6 gives 6:4 to Bo. In round 2 Bo is the second name, so
        // picks 1 then 2 give Al 2 and Bo 1.
        s.tap("BO Vs").tap("4").tap("6");
        s.tap("AL Vs 2 BO").tap("1").tap("2");
        assertEquals("Quick 1-4|1 AL Vs 4 DI 15:3|2 BO Vs 3 CY 6:4|1 AL Vs 2 BO 2:1", shown(s));
        // RESET clears Al's first-round result, and round 2 falls back to W1 with its own score
        // gone, while Bo stays in place.
        s.tap("AL Vs 4").tap("RESET");
        assertEquals("Quick 1-4|1 AL Vs 4 DI x:x|2 BO Vs 3 CY 6:4|W1 Vs 2 BO x:x", shown(s));
        assertTrue(KoScreen.readFile("KO_backup.csv").contains("G1,1,1,Al,,Di,,\nG1,1,2,Bo,6,Cy,4,Bo\nG1,2,1,W1,,Bo,,\n"));
    }

    @Test
    public void groupRankingsFollowLevelsGroupAfterGroup() throws Exception {
        KoScreen.writeMerged("Al", "Bo", "Cy", "Di", "Eve", "Fay");
        KoScreen s = KoScreen.start();
        choose(s, 3);
        s.tap("BO Vs").tap("1").tap("5");
        s.tap("AL Vs").tap("9").tap("3");
        s.tap("EVE Vs").tap("8").tap("2");
        // Bo and Di have each won once, so they lead, Bo first by FinalPos 2 before 4. The losers
        // Al and Cy follow by position, and the second group comes after all of the first, with
        // Fay having beaten Eve 8:2.
        assertEquals(Arrays.asList("Bo", "Di", "Al", "Cy", "Fay", "Eve"),
                s.fragment.viewModel.getFinalKORankings().getValue());
        // Di beats Bo 7:4 in the group final and moves ahead on level.
        s.tap("DI Vs").tap("4").tap("7");
        assertEquals(Arrays.asList("Di", "Bo", "Al", "Cy", "Fay", "Eve"),
                s.fragment.viewModel.getFinalKORankings().getValue());
    }

    @Test
    public void spinnerRebuildsForChosenModusWithRepechageOnlyForKoWithRepechage() throws Exception {
        KoScreen.writeMerged("A1", "B2", "C3", "D4", "E5");
        KoScreen s = KoScreen.start();
        // Going from 1 to 3, back to 1 and then to 0 checks that real changes still rebuild, since
        // only a position equal to the current modus is ignored.
        int[] modi = {1, 3, 1, 0, 5};
        boolean[] rep = {true, false, true, false, false};
        String[] toasts = {"Loaded 5 participants for KO", "Loaded 2 groups for Quick KO 1-4 5-8 9-12...",
                "Loaded 5 participants for KO", "Loaded 5 participants for KO", "Loaded 4 groups for Mix-Rounds 1:1 2:2 3:3"};
        String[] titles = {null, "Quick 1-4", null, null, "Mix P=1"};
        for (int i = 0; i < modi.length; i++) {
            ShadowToast.reset();
            choose(s, modi[i]);
            assertEquals(modi[i], s.fragment.modus);
            assertEquals(rep[i], s.fragment.repechage);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            boolean groupsShown = shown(s).contains("Quick") || shown(s).contains("Mix P=");
            assertEquals(titles[i], groupsShown ? s.texts().get(0) : null);
        }
    }

    /**
     * The tree is built from the names "1" to "n". For n above 2 the check also requires the final
     * to pair W1 and W2 in the last round index.
     */
    private static List<String> firstRound(int n) {
        String[] p = new String[n];
        for (int i = 0; i < n; i++) p[i] = String.valueOf(i + 1);
        MatchGroup g = new MatchGroup("G1", "t", p);
        KOFragment.buildKoTree(g);
        List<String> out = new ArrayList<>();
        for (Match m : g.rounds.get(0)) out.add(m.participant1 + "-" + m.participant2);
        // For the powers of two used here, the trailing zeros give log2 n, so 16 names make 4
        // rounds.
        assertEquals(Integer.numberOfTrailingZeros(n), g.rounds.size());
        Match last = g.rounds.get(g.rounds.size() - 1).get(0);
        if (n > 2) assertEquals("W1-W2-" + (g.rounds.size() - 1), last.participant1 + "-" + last.participant2 + "-" + last.roundIndex);
        return out;
    }

    @Test
    public void buildKoTreeSeedsTwoFourEightSixteen() {
        assertEquals(Arrays.asList("1-2"), firstRound(2));
        assertEquals(Arrays.asList("1-4", "2-3"), firstRound(4));
        assertEquals(Arrays.asList("1-8", "4-5", "2-7", "3-6"), firstRound(8));
        // Seeds 1 and 2 open opposite halves of the round, and so do 3 and 4 within each half.
        assertEquals(Arrays.asList("1-16", "8-9", "4-13", "5-12", "2-15", "7-10", "3-14", "6-11"), firstRound(16));
    }

    @Test
    public void propagateWinnersDecidesByesAndDoubleByes() {
        // A lone bye: Empty as the first name loses 0:15 and Bo wins.
        MatchGroup pair = new MatchGroup("G1", "t", new String[]{"Empty", "Bo"});
        KOFragment.buildKoTree(pair);
        KOFragment.propagateWinners(pair);
        Match m = pair.rounds.get(0).get(0);
        assertEquals("Bo 0:15", m.winner + " " + m.score1 + ":" + m.score2);

        MatchGroup g = new MatchGroup("G2", "t", new String[]{"Al", "Bo", "Cy", "Empty", "Empty", "Empty", "Empty", "Empty"});
        KOFragment.buildKoTree(g);
        KOFragment.propagateWinners(g);
        StringBuilder sb = new StringBuilder();
        for (List<Match> round : g.rounds) {
            for (Match x : round) sb.append(x.participant1).append('-').append(x.participant2).append(' ')
                    .append(x.score1).append(':').append(x.score2).append(' ').append(x.winner).append('|');
        }
        // Empty against Empty ends 0:0 with "Empty" as the winner, which gives Al a second bye in
        // round 2. Unplayed matches keep -1 scores and a null winner, and the final still shows
        // the unresolved W2.
        assertEquals("Al-Empty 15:0 Al|Empty-Empty 0:0 Empty|Bo-Empty 15:0 Bo|Cy-Empty 15:0 Cy|"
                + "Al-Empty 15:0 Al|Bo-Cy -1:-1 null|Al-W2 -1:-1 null|", sb.toString());
    }

    @Test
    public void resolveSlotNameReadsWinnerOfPreviousRound() {
        MatchGroup g = new MatchGroup("G1", "t", new String[]{"Al", "Bo", "Cy", "Di"});
        KOFragment.buildKoTree(g);
        g.rounds.get(0).get(1).winner = "Bo";
        // In round 1, W2 reads the winner of match 2 in round 0. W1 without a winner, the
        // out-of-range W5, the first round, a plain name and null to "Empty" show the cases where
        // the label is not replaced.
        assertEquals("Bo", KOFragment.resolveSlotName("W2", g, 1));
        assertEquals("W1", KOFragment.resolveSlotName("W1", g, 1));
        assertEquals("W5", KOFragment.resolveSlotName("W5", g, 1));
        assertEquals("W2", KOFragment.resolveSlotName("W2", g, 0));
        assertEquals("Walter", KOFragment.resolveSlotName("Walter", g, 1));
        assertEquals("Empty", KOFragment.resolveSlotName(null, g, 1));
    }

    @Test
    public void seedComparatorOrdersByLevelThenFinalPosition() {
        Map<String, Integer> level = new HashMap<>();
        Map<String, Integer> pos = new HashMap<>();
        level.put("A", 3); level.put("B", 5); level.put("C", 3); level.put("E", 3);
        pos.put("A", 2); pos.put("B", 9); pos.put("C", 1); pos.put("D", 0);
        List<String> names = new ArrayList<>(Arrays.asList("D", "E", "A", "B", "C"));
        names.sort(new SeedComparator(level, pos));
        // B leads on level 5, and the level-3 names follow by position: C at 1, A at 2, then E,
        // which has no position. D comes last despite position 0 because it has no level.
        assertEquals(Arrays.asList("B", "C", "A", "E", "D"), names);
    }
}
