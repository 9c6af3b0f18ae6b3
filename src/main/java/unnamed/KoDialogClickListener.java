/*
 * Handles clicks for three KO actions chosen by kind, casting owner and extra to a different pair
 * of types for each. Kind 0 asks for confirmation and passes a confirmed reload to
 * ReloadClickListener. Kind 1 rebuilds the knockout tree from KO_backup.csv in the app's files
 * directory and writes the saved participants and scores back into its matches. Any other kind
 * writes Integer.MIN_VALUE into a shared one-element int array and cancels the dialog held in a
 * one-element AlertDialog array. A kind that does not fit its owner and extra throws
 * ClassCastException.
 */
package unnamed;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvelix.scores.ui.KOFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class KoDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object extra;

    public KoDialogClickListener(Object owner, int kind, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // 0: confirm reload, 1: restore from the backup file, otherwise: cancel the dialog
        switch (this.kind) {
            case 0:
                KOFragment fragment = (KOFragment) this.owner;
                LinearLayout container = (LinearLayout) this.extra;
                // The negative button has a null listener, so Cancel only dismisses the dialog.
                new AlertDialog.Builder(fragment.getContext())
                    .setTitle("Reload KO from Merged?")
                    .setMessage("This will reset all KO rounds. Continue?")
                    .setPositiveButton("Yes", new ReloadClickListener(fragment, container))
                    .setNegativeButton("Cancel", null)
                    .show();
                return;
            case 1:
                KOFragment koFragment = (KOFragment) this.owner;
                LinearLayout tableContainer = (LinearLayout) this.extra;
                // list is read from rounds here, before loadKoTree runs below, and every later
                // lookup goes through this same reference.
                List list = koFragment.rounds;
                try {
                File dir = koFragment.requireContext().getFilesDir();
                File backupFile = new File(dir, "KO_backup.csv");
                // A missing file shows a toast and leaves the fragment unchanged.
                if (backupFile.exists() == false) {
                    Toast.makeText(koFragment.getContext(), "KO_backup.csv not found", Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedReader file = new BufferedReader(new FileReader(backupFile));
                String line = file.readLine();
                if (line == null) {
                    file.close();
                    Toast.makeText(koFragment.getContext(), "KO_backup.csv is empty", Toast.LENGTH_LONG).show();
                    return;
                }

                // Defaults used when there is no meta line or a meta field fails to parse: size 8,
                // no repechage and modus 0.
                int size = 8;
                boolean repechage = false;
                int modus = 0;
                boolean hasMeta = false;

                if (line.startsWith("#META,")) {
                    hasMeta = true;
                    String[] metaParts = line.split(",");
                    // size and repechage are read only when there are at least three fields, and
                    // repechage is true only for the text "true" in any letter case.
                    if (metaParts.length >= 3) {
                        try { size = Integer.parseInt(metaParts[1].trim()); } catch (Exception e) {}
                        repechage = metaParts[2].trim().equalsIgnoreCase("true");
                    }
                    if (metaParts.length >= 4) {
                        try { modus = Integer.parseInt(metaParts[3].trim()); } catch (Exception e) {}
                    }
                    file.readLine(); // skip the line following the meta line
                }

                ArrayList<String> data = new ArrayList<>();
                String dataLine;
                while ((dataLine = file.readLine()) != null) {
                    data.add(dataLine);
                }
                file.close();

                // Without a meta line, size is twice the number of rows whose first field is "1":
                // three such rows give 6, while one row gives 2, which is below 4 and falls back
                // to 8.
                if (hasMeta == false) {
                    int playerCount = 0;
                    for (String dataLine2 : data) {
                        String[] row = dataLine2.split(",");
                        if (row.length >= 1 && row[0].trim().equals("1")) {
                            playerCount++;
                        }
                    }
                    size = playerCount * 2;
                    if (size < 4) size = 8;
                }

                Log.d("KOFragment", "RESTORE: koSize=" + size + ", repechage=" + repechage + ", modus=" + modus);

                // The fragment's fields are set before loadMergedParticipants and loadKoTree run,
                // so the tree is rebuilt with the restored size and repechage before any row is
                // applied.
                koFragment.repechage = repechage;
                koFragment.modus = modus;
                koFragment.currentIndex = size;

                koFragment.loadMergedParticipants();
                koFragment.loadKoTree(size, koFragment.repechage);

                Log.d("KOFragment", "RESTORE: koRounds.size()=" + list.size() + ", lines to restore=" + data.size());

                for (String restoreLine : data) {
                    String[] parts = restoreLine.split(",");
                    // backupToFile leads each row with its tree; main tree rows are read without it.
                    if (parts.length > 0 && parts[0].trim().equals("R1")) parts = Arrays.copyOfRange(parts, 1, parts.length);
                    // Rows with fewer than five fields are skipped; the sixth field, score2, is
                    // optional.
                    if (parts.length < 5) continue;

                    try {
                        // Round and match numbers are 1-based in the file and turned 0-based here;
                        // an unparsable number throws into the catch below, which logs the error
                        // and moves on to the next row.
                        int roundIdx = Integer.parseInt(parts[0].trim()) - 1;
                        int matchIdx = Integer.parseInt(parts[1].trim()) - 1;
                        String rp1 = parts[2].trim();
                        String sc1 = parts[3].trim();
                        String rp2 = parts[4].trim();
                        String sc2 = parts.length > 5 ? parts[5].trim() : "";
                        // The backup labels participants "seed name"; the match keeps the name.
                        rp1 = KOFragment.stripSeedNumber(rp1);
                        rp2 = KOFragment.stripSeedNumber(rp2);

                        Log.d("KOFragment", "RESTORE LINE: round=" + roundIdx + " match=" + matchIdx + " p1=" + rp1 + " p2=" + rp2 + " s1=" + sc1 + " s2=" + sc2);

                        // A round index outside the list is ignored without a message, and within
                        // a round the match is found by its index field, not by list position.
                        if (roundIdx >= 0 && roundIdx < list.size()) {
                            List<Match> rList = (List<Match>) list.get(roundIdx);
                            for (Match m : rList) {
                                if (m.index == matchIdx) {
                                    m.participant1 = rp1;
                                    m.participant2 = rp2;
                                    // An empty score becomes -1, and the higher score wins with a
                                    // tie giving null: scores "3" and "1" give participant1, while
                                    // two empty scores give -1 each and no winner.
                                    m.score1 = sc1.isEmpty() ? -1 : Integer.parseInt(sc1);
                                    m.score2 = sc2.isEmpty() ? -1 : Integer.parseInt(sc2);
                                    m.winner = m.score1 > m.score2 ? m.participant1 : (m.score2 > m.score1 ? m.participant2 : null);
                                    Log.d("KOFragment", "RESTORE APPLIED: m.p1=" + m.participant1 + " m.p2=" + m.participant2);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("KOFragment", "RESTORE ERROR: " + e.getMessage());
                    }
                }

                if (list.isEmpty() == false) {
                    Log.d("KOFragment", "RESTORE COMPLETE - Round 1 matches:");
                    for (Match m : (List<Match>) list.get(0)) {
                        Log.d("KOFragment", "  Match " + m.index + ": p1=" + m.participant1 + " p2=" + m.participant2 + " s1=" + m.score1 + " s2=" + m.score2);
                    }
                }

                if (koFragment.modeSpinner != null) {
                    // The listener is detached before the first setSelection so that call does not
                    // reach it; the selection is set again after setupSpinner.
                    koFragment.modeSpinner.setOnItemSelectedListener(null);
                    koFragment.modeSpinner.setSelection(koFragment.modus);
                    koFragment.setupSpinner(koFragment.modeSpinner, tableContainer);
                    koFragment.modeSpinner.setSelection(koFragment.modus);
                }

                // Byes are advanced only when a participant list is available, and bracket links
                // and trees are resolved only with repechage on and at least one bracket group.
                String[] participants = koFragment.getParticipantNameList();
                if (participants != null) {
                    koFragment.advanceByes(participants);
                    if (koFragment.repechage) {
                        if (koFragment.bracketGroups.isEmpty() == false) {
                            koFragment.resolveBracketLinks(participants);
                            koFragment.resolveTrees(participants);
                        }
                    }
                }
                // Refresh and render run even when no participant list was available.
                koFragment.refreshBracket();
                koFragment.renderTable(tableContainer);
                Toast.makeText(koFragment.getContext(), "Restored from KO_backup.csv", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any exception not caught per row, such as a read error, ends the restore
                    // with this toast; matches already updated keep their restored values.
                    Toast.makeText(koFragment.getContext(), "Failed to restore: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            default:
                int[] result = (int[]) this.owner;
                AlertDialog[] dialogs = (AlertDialog[]) this.extra;
                // The slot is written before the dialog is cancelled, so code reading result[0]
                // afterwards sees Integer.MIN_VALUE; a null dialog is skipped.
                result[0] = Integer.MIN_VALUE;
                AlertDialog alertDialog = dialogs[0];
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
                return;
        }
    }
}
