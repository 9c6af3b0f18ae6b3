/*
 * Runs plain KO the way a user does, through KoScreen taps on shown texts. Reload reads
 * Merged_backup.csv after a confirmation dialog and places six participants in an 8-slot tree,
 * where the top two seeds get byes; a missing, empty or nameless file, or too few participants,
 * shows a toast and builds nothing. Scores entered in the bout dialog move winners on into the
 * final and losers into the bout for third place, and are written to KO_backup.csv. The recursive
 * helpers at the end find shown texts and read the colour spans inside a bout button.
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Plain KO (modus 0) as a user runs it: Reload from Merged, score entry, rankings. */
@RunWith(RobolectricTestRunner.class)
public class PlainKoTest {
    // FinalPos order: Ben 1, Anna 2, Cleo 3, Emil 4, Dora 5, Fritz 6.
    static final String MERGED = "Nr,Name,Club,Nation,V,M,TS,TR,FinalPos,P\n"
            + "1,Anna Berg,A,GER,4,4,20,9,2,1\n2,Ben Roth,B,GER,4,4,20,6,1,2\n"
            + "3,Cleo Marx,A,GER,1,4,12,19,3,1\n4,Dora Kim,A,GER,1,4,12,19,5,1\n"
            + "5,Emil Fox,B,GER,1,4,12,19,4,2\n6,Fritz Ott,B,GER,1,4,12,19,6,2\n";

    /**
     * Shared with PlainKoRulesTest: writes the six-person Merged data and confirms Reload.
     */
    static KoScreen reloaded() throws Exception {
        KoScreen.writeFile("Merged_backup.csv", MERGED);
        return KoScreen.start().tap("Reload").tap("Yes");
    }

    @Test
    public void reloadBuildsTheTreeFromMergedWithByes() throws Exception {
        KoScreen.writeFile("Merged_backup.csv", MERGED);
        KoScreen s = KoScreen.start().tap("Reload");
        // Reload first asks for confirmation, and nothing is built until Yes is tapped.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        s.tap("Yes");

        // Seeds follow FinalPos (Ben 1, Anna 2, Cleo 3, Emil 4, Dora 5, Fritz 6). Ben and Anna win
        // their byes 15:0 and already wait in round 2 against W2 and W4. Round 3 holds the final
        // W1 against W2, and a separate header holds L1 against L2; every unplayed bout shows x:x.
        assertEquals(Arrays.asList("Round 1", "1 BEN ROTH Vs EMPTY 15:0", "4 EMIL FOX Vs 5 DORA KIM x:x",
                "2 ANNA BERG Vs EMPTY 15:0", "3 CLEO MARX Vs 6 FRITZ OTT x:x",
                "Round 2", "1 BEN ROTH Vs W2 x:x", "2 ANNA BERG Vs W4 x:x",
                "Round 3", "W1 Vs W2 x:x", "Final 3rd:4th pos.", "L1 Vs L2 x:x"), s.texts());
        assertEquals("Loaded 6 participants for KO", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadErrorsShowToastsAndBuildNothing() throws Exception {
        // Each failing Reload shows its own toast: first the missing file, then an empty file,
        // then a row with only a blank name.
        KoScreen s = KoScreen.start().tap("Reload").tap("Yes");
        assertEquals("Merged backup not found. Please add participants in Merged first.",
                ShadowToast.getTextOfLatestToast());
        KoScreen.writeFile("Merged_backup.csv", "");
        s.tap("Reload").tap("Yes");
        assertEquals("Merged backup is empty", ShadowToast.getTextOfLatestToast());
        KoScreen.writeFile("Merged_backup.csv", "Nr,Name,FinalPos\n1, ,1\n");
        s.tap("Reload").tap("Yes");
        assertEquals("No valid participants found in Merged", ShadowToast.getTextOfLatestToast());
        assertTrue(s.texts().isEmpty());

        // Four participants are rejected: the toast appears, and both the rounds list and the
        // bracket area stay empty.
        KoScreen.writeMerged("A", "B", "C", "D");
        s.tap("Reload").tap("Yes");
        assertTrue(ShadowToast.showedToast("KO tree not available for 4 participants"));
        assertTrue(s.fragment.rounds.isEmpty());
        assertTrue(s.texts().isEmpty());
    }

    @Test
    public void scoresMoveWinnersOnAndFeedFinalAndThirdPlace() throws Exception {
        KoScreen s = reloaded();
        // Cancel after one score discards it, and the bout stays x:x.
        s.tap("EMIL FOX").tap("7").tap("Cancel");
        assertTrue(s.texts().contains("4 EMIL FOX Vs 5 DORA KIM x:x"));

        // The title names Dora (participant2) first, so the first tap is her score.
        s.tap("EMIL FOX");
        // The dialog title puts participant2 before participant1.
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "DORA KIM      Vs EMIL FOX"));
        s.tap("15").tap("3");
        List<String> texts = s.texts();
        // The bout shows scores in participant1:participant2 order whatever order they were
        // entered in, and Dora takes W2's place in Ben's round-2 bout.
        assertTrue(texts.toString(), texts.contains("4 EMIL FOX Vs 5 DORA KIM 3:15"));
        assertTrue(texts.contains("1 BEN ROTH Vs 5 DORA KIM x:x"));
        // The winner's name is drawn in ARGB 0xFF1976D2 and the loser's in 0xFFD32F2F.
        assertEquals(0xFF1976D2, colorOf(s, "4 EMIL FOX Vs 5 DORA KIM 3:15", "DORA KIM"));
        assertEquals(0xFFD32F2F, colorOf(s, "4 EMIL FOX Vs 5 DORA KIM 3:15", "EMIL FOX"));
        String backup = KoScreen.readFile("KO_backup.csv");
        // Scoring saves KO_backup.csv, with a row for this bout that holds both names, both scores
        // and the winner.
        assertTrue(backup, backup.contains("R1,1,2,4 Emil Fox,3,5 Dora Kim,15,5 Dora Kim\n"));

        // RESET clears both scores and the winner, puts W2 back in round 2 and blanks those fields
        // in the backup row.
        s.tap("EMIL FOX").tap("RESET");
        assertTrue(s.texts().contains("4 EMIL FOX Vs 5 DORA KIM x:x"));
        assertTrue(s.texts().contains("1 BEN ROTH Vs W2 x:x"));
        assertTrue(KoScreen.readFile("KO_backup.csv").contains("R1,1,2,4 Emil Fox,,5 Dora Kim,,\n"));

        // Dora, Fritz, Dora and Fritz win these four bouts, since each first entry goes to
        // participant2. That makes Dora against Fritz the final, with the two losers, Ben and
        // Anna, directly under the third-place header.
        s.score("EMIL FOX", 15, 3);
        s.score("FRITZ OTT", 15, 3);
        s.score("BEN ROTH Vs 5", 15, 10);
        s.score("ANNA BERG Vs 6", 15, 11);
        texts = s.texts();
        assertTrue(texts.toString(), texts.contains("5 DORA KIM Vs 6 FRITZ OTT x:x"));
        assertTrue(texts.contains("1 BEN ROTH Vs 2 ANNA BERG x:x"));
        assertEquals(texts.indexOf("Final 3rd:4th pos.") + 1, texts.indexOf("1 BEN ROTH Vs 2 ANNA BERG x:x"));
    }

    @Test
    public void rankingsFollowFinalThirdPlaceAndFinalPos() throws Exception {
        KoScreen s = reloaded();
        s.score("EMIL FOX", 15, 3);
        // Cleo beats Fritz, Anna beats Cleo, Anna wins the final 15:14 over Dora and Cleo beats
        // Ben for third. Emil and Fritz, both out in round 1, follow in FinalPos order (4 before
        // 6).
        s.score("FRITZ OTT", 3, 15);
        s.score("BEN ROTH Vs 5", 15, 10);
        s.score("ANNA BERG Vs 3", 11, 15);
        s.score("DORA KIM Vs 2", 15, 14);
        s.score("BEN ROTH Vs 3", 15, 5);
        ScoresViewModel vm = s.fragment.viewModel;
        assertEquals(Arrays.asList("Anna Berg", "Dora Kim", "Cleo Marx", "Ben Roth", "Emil Fox", "Fritz Ott"),
                vm.getFinalKORankings().getValue());

        // After the rankings are cleared, a recalculation request fills them again with six names
        // and resets the request flag to false.
        vm.setFinalKORankings(null);
        vm.requestKORankingsCalculation(true);
        KoScreen.idle();
        assertEquals(6, vm.getFinalKORankings().getValue().size());
        assertFalse(vm.getRequestKORankings().getValue());
    }

    /**
     * Matches any TextView whose text contains the given text, unlike button, which needs the
     * whole text to be equal.
     */
    static boolean find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Colour of name within the bout button showing text. */
    static int colorOf(KoScreen s, String text, String name) {
        TextView button = button(s.fragment.boxLayout, text);
        Spanned spanned = (Spanned) button.getText();
        // The button's text equals text exactly, so the name's offset in text is its offset in the
        // Spanned; the first ForegroundColorSpan over that range gives the colour.
        int at = text.indexOf(name);
        return spanned.getSpans(at, at + name.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    static TextView button(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = button(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
