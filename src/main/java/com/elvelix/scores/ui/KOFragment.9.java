package com.elvelix.scores.ui;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.a;

import com.elvelix.scores.MainActivity;
import com.elvelix.scores.ScoresViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.Bracket;
import unnamed.IntMerger;
import unnamed.LogUtil;
import unnamed.Match;
import unnamed.MatchGroup;
import unnamed.RankComparator;
import unnamed.RoundData;

/**
 * Holds the main KO tree, repechage brackets and Quick-mode groups. It rebuilds them from CSV
 * match lines and writes a backup on pause.
 */
public class KOFragment extends a {

    // ── state ─────────────────────────────────────────────────────────
    public final ArrayList<List<Match>> rounds       = new ArrayList<>(); // main-tree rounds
    public final ArrayList              bracketGroups = new ArrayList<>();
    public final ArrayList<RoundData>   brackets      = new ArrayList<>(); // repechage brackets
    public boolean   repechage    = false;
    public int modus = 0; // 0 = KO, 1 = KO with repechage, 2 and above = Quick groups

    public ScoresViewModel viewModel;   // source of the round color cycle index
    public Spinner modeSpinner;         // modus spinner
    public LinearLayout boxLayout;      // container passed to renderTable

    public final ArrayList<MatchGroup> groups    = new ArrayList<>(); // Quick mode groups
    public final Bracket bracketBuilder;
    public String[] participantNames = null; // participant names for the main tree
    public int currentIndex = 0;             // participant count / KO size

    public int selectedIndex  = -1;   // compared with the round color cycle index on resume
    /**
     * Loads participant names from Merged_backup.csv in internal storage, sorted by the
     * FinalPos column when present, and sets currentIndex to their count.
     */
    public final void loadMergedParticipants() {
        try {
            java.io.File dir = L().getFilesDir();
            java.io.File file = new java.io.File(dir, "Merged_backup.csv");
            // A missing file or an empty header leaves participantNames and currentIndex
            // unchanged.
            if (!file.exists()) return;
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(file));
            String header = br.readLine();
            if (header == null) { br.close(); return; }
            String[] cols = header.split(",");
            int finalPosCol = -1;
            for (int i = 0; i < cols.length; i++) {
                if (cols[i].trim().equals("FinalPos")) { finalPosCol = i; break; }
            }
            java.util.ArrayList<String[]> rows = new java.util.ArrayList<>();
            String line;
            while ((line = br.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so column positions stay aligned. Rows
                // with a blank second column are not participants.
                String[] parts = line.split(",", -1);
                if (parts.length >= 2 && !parts[1].trim().isEmpty())
                    rows.add(parts);
            }
            br.close();
            // Without a FinalPos column the file order is kept.
            if (finalPosCol >= 0) {
                Collections.sort(rows,
                        new RankComparator(finalPosCol, 0));
            }
            String[] names = new String[rows.size()];
            for (int i = 0; i < rows.size(); i++)
                names[i] = rows.get(i)[1].trim();
            participantNames = names;
            currentIndex = names.length;
        } catch (Exception e) {
            // On failure, the names and count from any earlier load stay in place.
            LogUtil.logError(e, new StringBuilder("Error loading participant names from Merged: "), "KOFragment");
        }
    }

    /**
     * Switches the main pager, without animation, to two pages past the activity's current page.
     */
    public final void selectNextRound() {
        FragmentActivity activity = h();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            int currentPage = mainActivity.getCurrentPage();
            mainActivity.pager.c(currentPage + 2, false);
        }
    }

    // ── PAUSE ─────────────────────────────────────────────────────────

    @Override
    public final void y() {
        C = true;
        // Backup is skipped when there is nothing to save. In KO modes only the main rounds count;
        // in Quick modes the groups also count.
        if (rounds.isEmpty() && (modus < 2 || groups.isEmpty())) return;

        backupToFile();
        Log.d("KOFragment", "Auto-backup on pause");
    }

    /**
     * Rebuilds every round from CSV match lines in the form, round, leg, playerA, scoreA, playerB,
     * scoreB. An optional #META line gives the size, repechage flag and modus.
     */
    public final void applyMatchLines(java.util.ArrayList<String> lines) {
        boolean repechage = false;

        int metaKoSize = 8;  // from META; without META derived from the R1 rows
        int detectedModus = 0;
        boolean foundMeta = false;

        // Detect mode from the first #META line
        for (String line : lines) {
            if (line.startsWith("#META,")) {
                foundMeta = true;
                String[] parts = line.split(",");
                if (parts.length >= 3) {
                    // A non-numeric size field throws NumberFormatException out of this method. A
                    // bad modus field below only falls back to 0.
                    metaKoSize = Integer.parseInt(parts[1].trim());
                    repechage    = Boolean.parseBoolean(parts[2].trim());
                }
                // Read modus from META field [3] (0-based); default to 0 if field absent
                if (parts.length >= 4) {
                    try { detectedModus = Integer.parseInt(parts[3].trim()); } catch (Exception e) {}
                }
                // Only the first #META line counts; later ones are ignored.
                break;
            }
        }

        // Without a META line, the mode is inferred. Any G form means Quick mode and wins over
        // repechage. Otherwise repechage forms give modus 1, and plain R1 data keeps modus 0 with
        // repechage false.
        if (!foundMeta) {
            // No META — detect modus from data structure
            // KO: count R1 entries → koSize
            // Quick: G groups present → modus from the largest per-group size

            // Count R1 entries for koSize
            int r1Count = 0;
            for (String line : lines) {
                if (line == null || line.startsWith("#") || line.startsWith("Tree,")) continue;
                String[] parts = line.split(",", -1);
                if (parts.length < 2) continue;
                String form = parts[0].trim();
                String id   = parts[1].trim();
                if (form.equals("R1") && id.equals("1")) r1Count++;
            }
            if (r1Count > 0) {
                // Each R1 round-1 row is one match of two fencers, so 8 rows give a tree of 16.
                // With no such rows the size stays at the default 8.
                metaKoSize = r1Count * 2;
            }

            // Check for group-like forms (G1, G2…)
            java.util.Set<String> foundGroups = new java.util.LinkedHashSet<>();
            boolean hasRep = false;
            for (String line : lines) {
                if (line == null || line.startsWith("#") || line.startsWith("Tree,")) continue;
                String[] parts = line.split(",", -1);
                if (parts.length == 0) continue;
                String form = parts[0].trim();
                if (form.startsWith("G")) foundGroups.add(form);
                // A form that starts with R1 but is longer than R1 marks a repechage bracket;
                // plain R1 is the main tree.
                if (form.startsWith("R1") && !form.equals("R1")) hasRep = true;
            }

            if (!foundGroups.isEmpty()) {
                // Group stage present → Quick mode
                // Count round-1 entries per group
                java.util.Map<String, Integer> groupCounts = new java.util.LinkedHashMap<>();
                for (String line : lines) {
                    if (line == null || line.startsWith("#") || line.startsWith("Tree,")) continue;
                    String[] parts = line.split(",", -1);
                    if (parts.length < 3) continue;
                    String form = parts[0].trim();
                    String id   = parts[1].trim();
                    if (!form.startsWith("G") || !id.equals("1")) continue;
                    groupCounts.merge(form, 1, new IntMerger(1));
                }
                // maxPerGroup = twice the largest round-1 entry count
                int maxPerGroup = 0;
                for (int c : groupCounts.values()) {
                    int n = c * 2;
                    if (n > maxPerGroup) maxPerGroup = n;
                }
                // Pick closest Quick mode
                if (maxPerGroup <= 2) detectedModus = 2;
                else if (maxPerGroup <= 4) detectedModus = 3;
                else detectedModus = 4;
            } else if (hasRep) {
                // Extra R1… forms → KO with repechage
                detectedModus = 1; repechage = true;
            }
        }

        // Update fields used by refreshBracket / renderTable elsewhere
        this.repechage = repechage;
        this.modus     = detectedModus;

        // Sync the spinner with the detected state
        if (modeSpinner != null) {
            // The listener is removed so the programmatic selection does not run the mode-change
            // handling while the lines are being applied.
            modeSpinner.setOnItemSelectedListener(null);  // disable listener before programmatic setSelection
            modeSpinner.setSelection(modus);
            setupSpinner(modeSpinner, boxLayout);
            // Selection is set again after setupSpinner so the spinner ends on the detected modus.
            modeSpinner.setSelection(modus);
        }

        if (modus >= 2) {
            // ── QUICK MODE ────────────────────────────────────────────
            // groups is cleared and rebuilt
            groups.clear();
            // Load participant names from Merged so currentIndex is set before building groups
            loadMergedParticipants();

            // Try Merged first for participant lists
            ArrayList<String[]> mergedRows = loadMergedRows();
            boolean builtFromMerged = false;
            if (mergedRows != null && !mergedRows.isEmpty()) {
                // Modus 2 to 4 builds fresh Quick groups from the Merged rows; any higher modus
                // reads the groups as stored there. If neither yields a group, the round-1 lines
                // below are used instead.
                if (modus >= 2 && modus <= 4) {
                    buildQuickGroups(mergedRows);
                } else {
                    loadMergedGroups(mergedRows);
                }
                if (!groups.isEmpty()) {
                    for (MatchGroup g : groups) buildKoTree(g);
                    builtFromMerged = true;
                }
            }

            if (!builtFromMerged) {
            // Fallback: read group participants from the round-1 lines
            java.util.LinkedHashMap<String, java.util.List<String>> gParticipants = new java.util.LinkedHashMap<>();
            java.util.Map<String, Integer> gRoundA = new java.util.LinkedHashMap<>();
            java.util.Map<String, Integer> gRoundB = new java.util.LinkedHashMap<>();
            for (String line : lines) {
                if (line == null || line.startsWith("#") || line.startsWith("Tree,")) continue;
                String[] parts = line.split(",", -1);
                if (parts.length < 7) continue;
                String name = parts[0].trim();
                if (!name.startsWith("G")) continue;
                int roundID, legID;
                try { roundID = Integer.parseInt(parts[1].trim()); legID = Integer.parseInt(parts[2].trim()); }
                catch (Exception e) { continue; }

                gRoundA.merge(name, roundID, new IntMerger(0));
                gRoundB.merge(name, legID, new IntMerger(0));

                if (roundID == 1) {
                    if (!gParticipants.containsKey(name)) {
                        gParticipants.put(name, new java.util.ArrayList<>());
                    }
                    java.util.List<String> fighters = gParticipants.get(name);
                    String p1 = parts[3].trim();
                    String p2 = parts[5].trim();
                    // Blank and Empty slots are dropped here. Padding adds Empty back, so 5
                    // fighters become a list of 8 with three Empty entries.
                    if (!p1.isEmpty() && !p1.equals("Empty")) fighters.add(p1);
                    if (!p2.isEmpty() && !p2.equals("Empty")) fighters.add(p2);
                }
            }

            for (java.util.Map.Entry<String, java.util.List<String>> entry : gParticipants.entrySet()) {
                String name = entry.getKey();
                java.util.List<String> plist = entry.getValue();
                if (plist.isEmpty()) continue;
                // Pad the participant list to the next power of two
                int power2 = 1;
                while (power2 < plist.size()) power2 *= 2;
                while (plist.size() < power2) plist.add("Empty");
                MatchGroup g = new MatchGroup(name, name, plist.toArray(new String[0]));
                groups.add(g);
                buildKoTree(g);
            }
            }  // end if (!builtFromMerged)

            // Read match results for Quick groups
            if (!groups.isEmpty()) {
                for (String line : lines) {
                    if (line.startsWith("#") || line.startsWith("Tree,")) continue;
                    String[] parts = line.split(",", -1);
                    if (parts.length < 7) continue;

                    String form = parts[0].trim();
                    int round, leq;
                    try {
                        // Quick-mode round and leg become 0-based here, while the KO branch keeps
                        // them 1-based and subtracts when indexing. Out-of-range rows are skipped.
                        round = Integer.parseInt(parts[1].trim()) - 1;
                        leq   = Integer.parseInt(parts[2].trim());
                    } catch (Exception e) { continue; }
                    leq = leq - 1;

                    String p1 = parts[3];
                    String p2 = parts[5];
                    String s1 = parts[4]; int sc1;
                    // A blank or non-numeric score becomes -1, so a scored side beats an unscored
                    // one. Equal scores leave any earlier winner in place, unlike the KO branch,
                    // which clears it.
                    try { sc1 = s1.isEmpty() ? -1 : Integer.parseInt(s1); } catch (Exception e) { sc1 = -1; }
                    String s2 = parts[6]; int sc2;
                    try { sc2 = s2.isEmpty() ? -1 : Integer.parseInt(s2); } catch (Exception e) { sc2 = -1; }

                    // Apply to correct group
                    for (MatchGroup g : groups) {
                        if (!g.name.equals(form)) continue;
                        if (round >= 0 && round < g.rounds.size()) {
                            java.util.List<Match> r = (java.util.List<Match>) g.rounds.get(round);
                            if (leq >= 0 && leq < r.size()) {
                                Match m = r.get(leq);
                                m.playerA = p1; m.playerB = p2;
                                m.scoreA = sc1; m.scoreB = sc2;
                                if (sc1 > sc2) m.winner = p1;
                                else if (sc2 > sc1) m.winner = p2;
                            }
                        }
                        // Only the first group whose name equals the form receives the result.
                        break;
                    }
                }
                for (MatchGroup g : groups) {
                    // Winners and slot labels are propagated only after every result is placed, so
                    // later rounds see all earlier outcomes.
                    propagateWinners(g);
                    propagateSlotLabels(g);
                }
            }
        } else {
            // ── KO MODE ───────────────────────────────────────────────

            // Collect KO slot names from both player columns
            java.util.TreeMap<Integer, String> koSlots = new java.util.TreeMap<>();
            java.util.LinkedHashSet<String> repNames = new java.util.LinkedHashSet<>();
            for (String line : lines) {
                if (line == null || line.startsWith("#") || line.startsWith("Tree,")) continue;
                String[] parts = line.split(",", -1);
                if (parts.length < 6) continue;
                collectKoName(parts[3], koSlots, repNames);
                collectKoName(parts[5], koSlots, repNames);
            }
            // Slot names come first in key order, then repechage names. A repeated name keeps its
            // first position.
            java.util.ArrayList<String> allKoPlayers = new java.util.ArrayList<>();
            for (String p : koSlots.values()) {
                if (!allKoPlayers.contains(p)) allKoPlayers.add(p);
            }
            for (String p : repNames) {
                if (!allKoPlayers.contains(p)) allKoPlayers.add(p);
            }
            if (!allKoPlayers.isEmpty()) {
                participantNames = allKoPlayers.toArray(new String[0]);
                currentIndex = allKoPlayers.size();
            } else if (currentIndex <= 0) {
                // No participant names found — use metaKoSize as fallback
                currentIndex = metaKoSize;
            }
            // Tree size: participant count, else the META / detected size
            int loadKoSize = (participantNames != null && participantNames.length > 0)
                    ? participantNames.length : metaKoSize;
            currentIndex = loadKoSize;
            // The tree and repechage brackets must exist before the result rows below, which index
            // into rounds and brackets.
            loadKoTree(loadKoSize, repechage);

            for (String line : lines) {
                if (line.startsWith("#") || line.startsWith("Tree,")) continue;
                String[] parts = line.split(",", -1);
                if (parts.length < 7) continue;

                String formula = parts[0].trim();
                int round, leq;
                try {
                    round = Integer.parseInt(parts[1].trim());
                    leq   = Integer.parseInt(parts[2].trim());
                } catch (Exception e) { continue; }

                String p1 = stripSeedNumber(parts[3]);
                String s1 = parts[4]; int sc1;
                try { sc1 = s1.isEmpty() ? -1 : Integer.parseInt(s1); } catch (Exception e) { sc1 = -1; }
                String p2 = stripSeedNumber(parts[5]);
                String s2 = parts[6]; int sc2;
                try { sc2 = s2.isEmpty() ? -1 : Integer.parseInt(s2); } catch (Exception e) { sc2 = -1; }

                // R1 main-tree match
                if (formula.equals("R1") && round > 0 && round <= rounds.size()) {
                    List<Match> rd = rounds.get(round - 1);
                    if (leq > 0 && leq <= rd.size()) {
                        Match m = rd.get(leq - 1);
                        m.playerA = p1; m.playerB = p2;
                        m.scoreA = sc1; m.scoreB = sc2;
                        if      (sc1 > sc2) m.winner = p1;
                        else if (sc2 > sc1) m.winner = p2;
                        else                m.winner = null;
                    }
                    continue;
                }

                // Repechage match in separate bracket
                if (!formula.equals("R1") && repechage) {
                    for (RoundData rd : brackets) {
                        if (rd.tag.equals(formula) && round > 0 && round <= rd.rounds.size()) {
                            List<Match> rlist = (List<Match>) rd.rounds.get(round - 1);
                            if (leq > 0 && leq <= rlist.size()) {
                                Match m = rlist.get(leq - 1);
                                m.playerA = p1; m.playerB = p2;
                                m.scoreA = sc1; m.scoreB = sc2;
                                if      (sc1 > sc2) m.winner = p1;
                                else if (sc2 > sc1) m.winner = p2;
                                else                m.winner = null;
                            }
                            // The search stops at the first bracket with a matching tag, even when
                            // the round or leg is out of range.
                            break;
                        }
                    }
                }
            }
            String[] koNames = getParticipantNameList();
            // Byes are advanced after the stored results are placed, and the bracket is refreshed
            // last.
            if (koNames != null) advanceByes(koNames);
            refreshBracket();
        }

        // Both modes re-render and recompute rankings from the rebuilt state.
        if (boxLayout != null) renderTable(boxLayout);
        computeKORankings();
    }
    @Override
    public final void z() {
        C = true;
        // Restore state from disk if no in-memory state (crash recovery) — only if
        // the previous run actually crashed.
        if (rounds.isEmpty() && boxLayout != null) {
            if (!MainActivity.crashDetected) {
                Log.d("KOFragment", "No crash detected, skipping auto-restore");
            } else {
                try {
                    java.io.File dir = L().getFilesDir();
                    java.io.File file = new java.io.File(dir, "KO_backup.csv");
                    if (!file.exists()) {
                        Log.d("KOFragment", "No KO_backup.csv found for auto-restore");
                    } else {
                        java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(file));
                        String metaLine = br.readLine();
                        java.util.ArrayList<String> backupLines = new java.util.ArrayList<>();
                        if (metaLine != null) {
                            boolean repechage = false;
                            int metaKoSize = 8;
                            int metaModus = 0;
                            if (metaLine.startsWith("#META,")) {
                                String[] parts = metaLine.split(",");
                                if (parts.length >= 3) {
                                    try { metaKoSize = Integer.parseInt(parts[1].trim()); } catch (Exception e) {}
                                    repechage = "true".equalsIgnoreCase(parts[2].trim());
                                }
                                if (parts.length >= 4) {
                                    try { metaModus = Integer.parseInt(parts[3].trim()); } catch (Exception e) { metaModus = 0; }
                                }
                                br.readLine(); // skip column header
                            }
                            String line;
                            while ((line = br.readLine()) != null) {
                                backupLines.add(line);
                            }
                            br.close();
                            // Without META the first line was read as metaLine. It is not a
                            // header, and it is still passed on with the other rows.
                            if (!metaLine.startsWith("#META,")) {
                                // No META: koSize is twice the number of rows whose first column is "1"
                                int r1Count = 0;
                                for (String l : backupLines) {
                                    String[] pp = l.split(",");
                                    // Rows whose first field is 1 are counted. The estimate is
                                    // used only when it reaches 4, so 3 rows give 6, while 1 row
                                    // keeps the default 8.
                                    if (pp.length >= 1 && pp[0].trim().equals("1")) r1Count++;
                                }
                                int estimated = r1Count * 2;
                                if (estimated >= 4) metaKoSize = estimated;
                            }
                            Log.d("KOFragment", "Auto-restore: koSize=" + metaKoSize + ", repechage=" + repechage + ", modus=" + metaModus);
                            // applyMatchLines re-detects these from the lines
                            this.repechage = repechage;
                            this.modus = metaModus;
                            this.currentIndex = metaKoSize;
                            // This loads participant names before the lines are applied, so KO
                            // sizing can fall back to them.
                            loadMergedParticipants();
                            java.util.ArrayList<String> restoreLines = new java.util.ArrayList<>();
                            // The META line goes back in front so applyMatchLines finds it first.
                            restoreLines.add(metaLine);
                            restoreLines.addAll(backupLines);
                            applyMatchLines(restoreLines);
                            Log.i("KOFragment", "Auto-restored " + backupLines.size() + " matches from KO_backup.csv");
                        } else {
                            br.close();
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, including a bad size field thrown from applyMatchLines, is
                    // only logged, and the state may be partly applied.
                    Log.w("KOFragment", "Auto-restore failed: " + e.getMessage());
                }
            }
        }

        // Re-render when the round color cycle index differs
        int colorCycleIdx = 0;
        try { colorCycleIdx = viewModel.getRoundColorCycleIndex(1); } catch (Exception e) {}
        // With selectedIndex at its initial -1, any index from 0 up triggers a render. If the view
        // model lookup fails, the index is treated as 0.
        if (colorCycleIdx != selectedIndex) {
            if (boxLayout != null) renderTable(boxLayout);
        }
    }
}
