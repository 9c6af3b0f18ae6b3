/*
 * Robolectric tests of KO file handling: saving to and replacing from a file chosen in the system
 * picker, restoring from KO_backup.csv, the backup written on leaving the page, and
 * applyMatchLines parsing. Each test drives the screen through KoScreen taps and answers the
 * picker intent with a file URI. It then compares file text, on-screen texts, spinner position and
 * the latest toast. Files start with a #META line whose last two fields come back as repechage and
 * modus, then a header, then one row per match.
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;
import com.elvelix.scores.ui.KOFragment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final String[] NAMES = {"Anna", "Ben", "Cleo", "Dora", "Emil", "Fritz", "Gina", "Hugo"};

    @After
    public void noCrash() {
        // crashDetected is static; without this reset, a test that sets it would make later starts
        // rebuild from the backup.
        MainActivity.crashDetected = false;
    }

    /** Merged with eight names, the given mode picked, Reload, Anna beats Hugo 5:3. */
    private static KoScreen scored(int mode) throws Exception {
        KoScreen.writeMerged(NAMES);
        // The mode is chosen by its spinner label and Reload is confirmed with Yes. Picks of 3
        // then 5 save as Anna 5 and Hugo 3, so the first pick is the opponent's score.
        return KoScreen.start().tap(KOFragment.bracketTypes[mode]).tap("Reload").tap("Yes").tap("ANNA").tap("3").tap("5");
    }

    private static Spinner spinner(KoScreen screen) {
        return screen.fragment.getView().findViewById(R.id.ko_modusSpinner);
    }

    /** Answers the picker the last tap opened with file; returns the picker's intent. */
    private static Intent pick(KoScreen screen, File file) {
        // The intent started by the last tap is answered with RESULT_OK and the file's URI; idle
        // lets the result be handled before callers read files or toasts.
        Intent request = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        shadowOf(screen.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        KoScreen.idle();
        return request;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static File backup(KoScreen screen) {
        // The automatic backup sits under this fixed name in the app's files directory.
        return new File(screen.activity.getFilesDir(), "KO_backup.csv");
    }

    @Test
    public void saveWritesMetaHeaderAndOneRowPerMatch() throws Exception {
        KoScreen screen = scored(0);
        File out = new File(screen.activity.getFilesDir(), "out.csv");
        Intent request = pick(screen.tap("Save"), out);

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("text/csv", request.getType());
        // Eight names seed 1-8, 4-5, 2-7 and 3-6, later rounds hold W placeholders, and a fourth
        // round pairs L1 and L2. Only the finished match has a winner, and Anna already stands in
        // round 2.
        assertEquals("#META,8,false,0\n"
                + "Tree,Round,Match,Participant1,Score1,Participant2,Score2,Winner\n"
                + "R1,1,1,1 Anna,5,8 Hugo,3,1 Anna\nR1,1,2,4 Dora,,5 Emil,,\n"
                + "R1,1,3,2 Ben,,7 Gina,,\nR1,1,4,3 Cleo,,6 Fritz,,\n"
                + "R1,2,1,1 Anna,,W2,,\nR1,2,2,W3,,W4,,\nR1,3,1,W1,,W2,,\nR1,4,1,L1,,L2,,\n", read(out));
        assertEquals("KO results saved successfully", ShadowToast.getTextOfLatestToast());

        // A file in a directory that does not exist cannot be written, so the toast carries the
        // failure prefix followed by the exception text.
        pick(screen.tap("Save"), new File("/no/such/dir/out.csv"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to save KO results: "));
    }

    @Test
    public void replaceLoadsASavedFileBackToTheSameBracket() throws Exception {
        // Mode 1 is the one with repechage on, so the round trip also has to restore that mode.
        KoScreen saved = scored(1);
        File out = new File(saved.activity.getFilesDir(), "out.csv");
        pick(saved.tap("Save"), out);

        KoScreen screen = KoScreen.start();
        Intent request = pick(screen.tap("Replace"), out);

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Replacing on a fresh screen gives the same texts, and the spinner goes back to 1 through
        // the modus field of #META.
        assertEquals(saved.texts(), screen.texts());
        assertTrue(screen.texts().contains("1 ANNA Vs 8 HUGO 5:3"));
        assertEquals(1, spinner(screen).getSelectedItemPosition());
        assertEquals("KO state loaded from file", ShadowToast.getTextOfLatestToast());

        // A non-numeric first #META field throws a NumberFormatException; its message lands in the
        // toast and the bracket on screen stays unchanged.
        pick(screen.tap("Replace"), KoScreen.writeFile("broken.csv", "#META,eight,false,0\n"));
        assertEquals("Error loading KO file: For input string: \"eight\"", ShadowToast.getTextOfLatestToast());
        assertEquals(saved.texts(), screen.texts());
    }

    @Test
    public void replaceAndSaveKeepNamesStartingWithWOrLAndLeaveOneScoreUnwon() throws Exception {
        KoScreen screen = KoScreen.start();
        // Walter and Lena begin like W and L slot labels but are kept as names. Walter has 5 while
        // Hugo has no score, so that match stays without a winner.
        pick(screen.tap("Replace"), KoScreen.writeFile("in.csv", "#META,8,false,0\nR1,1,1,1 Walter,5,8 Hugo,,\n"
                + "R1,1,2,4 Dora,,5 Emil,,\nR1,1,3,2 Lena,,7 Gina,,\nR1,1,4,3 Cleo,,6 Fritz,,\n"));
        File out = new File(screen.activity.getFilesDir(), "out.csv");
        pick(screen.tap("Save"), out);
        assertTrue(read(out).contains("R1,1,1,1 Walter,5,8 Hugo,,\nR1,1,2,4 Dora,,5 Emil,,\nR1,1,3,2 Lena,,7 Gina,,\n"));
    }

    @Test
    public void restoreRebuildsTheBracketFromTheBackup() throws Exception {
        KoScreen screen = scored(0);
        List<String> before = screen.texts();
        // Reload with Yes removes the score from the screen but not from KO_backup.csv, which
        // Restore then reads back.
        screen.tap("Reload").tap("Yes");
        assertFalse(screen.texts().contains("1 ANNA Vs 8 HUGO 5:3"));

        screen.tap("Restore");
        assertEquals(before, screen.texts());
        // the restored bracket plays on: Dora's win meets Anna in round 2
        assertTrue(screen.tap("DORA").tap("3").tap("5").texts().contains("1 ANNA Vs 4 DORA x:x"));
        assertEquals("Restored from KO_backup.csv", ShadowToast.getTextOfLatestToast());

        // An empty backup and a missing one each give their own toast.
        KoScreen.writeFile("KO_backup.csv", "");
        screen.tap("Restore");
        assertEquals("KO_backup.csv is empty", ShadowToast.getTextOfLatestToast());
        backup(screen).delete();
        screen.tap("Restore");
        assertEquals("KO_backup.csv not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingThePageBacksUpAndOnlyACrashedStartRestores() throws Exception {
        KoScreen screen = scored(1);
        backup(screen).delete();
        // The backup was deleted just before, so its return shows that moving the pager off this
        // page writes it.
        screen.activity.pager.setCurrentItem(1, false);
        KoScreen.idle();
        assertTrue(backup(screen).exists());

        // A normal start shows nothing even though the backup exists; only with crashDetected set
        // does start rebuild from it, spinner mode included.
        assertEquals(List.of(), KoScreen.start().texts());

        MainActivity.crashDetected = true;
        KoScreen restarted = KoScreen.start();
        assertEquals(screen.texts(), restarted.texts());
        assertEquals(1, spinner(restarted).getSelectedItemPosition());
    }

    @Test
    public void applyMatchLinesTakesTheModeFromMetaOrInfersIt() throws Exception {
        KoScreen screen = KoScreen.start();
        String[] ko = {"R1,1,1,1 Anna,5,8 Hugo,3,", "R1,1,2,4 Dora,,5 Emil,,", "R1,1,3,2 Ben,,7 Gina,,",
                "R1,1,4,3 Cleo,,6 Fritz,,"};
        String[][] cases = {
                {"#META,8,true,1", "Tree,Round,Match,Participant1,Score1,Participant2,Score2,Winner"},
                {"R1L,1,1,Hugo,,L1.2,,"},
                {},
        };
        // Expected modus and repechage for each case: #META gives 1 and true, an R1L row alone
        // also gives 1 and true, and plain R1 rows give 0 and false.
        int[][] expected = {{1, 1}, {1, 1}, {0, 0}};
        for (int i = 0; i < cases.length; i++) {
            ArrayList<String> lines = new ArrayList<>(Arrays.asList(cases[i]));
            // In case 0 the KO rows go after #META and the header; in the other cases they go in
            // front.
            lines.addAll(i == 0 ? 2 : 0, Arrays.asList(ko));
            screen.fragment.applyMatchLines(lines);
            assertEquals("case " + i, expected[i][0], screen.fragment.modus);
            assertEquals("case " + i, expected[i][1] == 1, screen.fragment.repechage);
            assertEquals("case " + i, expected[i][0], spinner(screen).getSelectedItemPosition());
            // The 5:3 shows even though the winner column of that row is empty.
            assertTrue("case " + i, screen.texts().contains("ANNA Vs HUGO 5:3"));
        }

        // groups: two first-round matches in G1 make groups of four (Quick 1-4); #META may name a Mix mode
        String[] groups = {"G1,1,1,Anna,5,Ben,3,", "G1,1,2,Cleo,,Dora,,", "G2,1,1,Emil,,Fritz,,"};
        screen.fragment.applyMatchLines(new ArrayList<>(Arrays.asList(groups)));
        assertEquals(3, screen.fragment.modus);
        assertEquals(List.of("G1", "ANNA Vs BEN 5:3", "CLEO Vs DORA x:x", "ANNA Vs W2 x:x", "G2", "EMIL Vs FRITZ x:x"),
                screen.texts());
        ArrayList<String> mix = new ArrayList<>(Arrays.asList(groups));
        // The mode in #META overrides the one the rows suggest, while the groups still come from
        // the rows.
        mix.add(0, "#META,6,false,6");
        screen.fragment.applyMatchLines(mix);
        assertEquals(6, spinner(screen).getSelectedItemPosition());
        assertEquals(2, screen.fragment.groups.size());
    }

    @Test
    public void backupRowsLabelTheMainTreeAndLeaveUnfinishedWinnersEmpty() throws Exception {
        KoScreen screen = scored(0);
        List<String> rows = Files.readAllLines(backup(screen).toPath());
        assertEquals("#META,8,false,0", rows.get(0));
        assertEquals("R1,1,1,1 Anna,5,8 Hugo,3,1 Anna", rows.get(2));
        assertEquals("R1,1,2,4 Dora,,5 Emil,,", rows.get(3));
        assertEquals("R1,2,1,1 Anna,,W2,,", rows.get(6));

        // The written backup keeps the given #META line and fills Fritz as winner from 7:2. It
        // leaves the 4:4 tie and the one-sided 5 without a winner, and it lists a G4 of Gina and
        // Hugo that the lines did not contain.
        screen.fragment.applyMatchLines(new ArrayList<>(Arrays.asList("#META,8,false,2",
                "G1,1,1,Anna,4,Ben,4,", "G2,1,1,Cleo,5,Dora,,", "G3,1,1,Emil,2,Fritz,7,")));
        screen.fragment.backupToFile();
        assertEquals(List.of("#META,8,false,2", "Tree,Round,Match,Participant1,Score1,Participant2,Score2,Winner",
                        "G1,1,1,Anna,4,Ben,4,", "G2,1,1,Cleo,5,Dora,,", "G3,1,1,Emil,2,Fritz,7,Fritz",
                        "G4,1,1,Gina,,Hugo,,"),
                Files.readAllLines(backup(screen).toPath()));
    }
}
