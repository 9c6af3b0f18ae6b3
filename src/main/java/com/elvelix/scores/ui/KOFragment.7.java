package com.elvelix.scores.ui;
import android.util.Log;
import android.widget.Toast;
import androidx.fragment.app.a;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import unnamed.ArrayListFactory;
import unnamed.Bracket;
import unnamed.MatchGroup;
import unnamed.Match;
import unnamed.RoundData;
import unnamed.LogUtil;

public class KOFragment extends a {

    // Bracket data
    public final ArrayList rounds = new ArrayList<>();
    public RoundData bracket = null;
    public final ArrayList brackets = new ArrayList<>();
    public boolean repechage = false;

    // Group mode and groups
    public int modus = 0;
    public final ArrayList groups = new ArrayList<>();

    // Shared state
    public String[] participantNames = null;
    public int currentIndex = 0;
    public int selectedIndex = -1;

    public final Bracket optionsLauncher;

    // Advances participants whose opponent is "Empty" through the main bracket.
    public final void advanceByes(String[] names) {
        if (rounds.isEmpty() || rounds.size() < 2) return;

        List round0 = (List) rounds.get(0);
        List round1 = (List) rounds.get(1);

        for (int idx = 0; idx < round0.size(); idx++) {
            Match match0 = (Match) round0.get(idx);
            String rawP1 = match0.participant1;
            String rawP2 = match0.participant2;

            String p1 = resolveParticipant(rawP1, names);
            String p2 = resolveParticipant(rawP2, names);

            // Matches 2k and 2k+1 feed match k of the next round. Example: idx 5 feeds match 2 as
            // participant2.
            int nextMatchIdx = idx / 2;
            String winnerName = null;

            // A walkover is scored 15:0. Two empty slots produce the winner "Empty", so the bye
            // keeps moving to later rounds.
            if (p1.equals("Empty") && p2.equals("Empty")) {
                match0.score1 = 0;
                match0.score2 = 0;
                match0.winner = "Empty";
                winnerName = "Empty";
            } else if (!p1.equals("Empty") && p2.equals("Empty")) {
                match0.score1 = 15;
                match0.score2 = 0;
                match0.winner = p1;
                winnerName = p1;
            } else if (p1.equals("Empty") && !p2.equals("Empty")) {
                match0.score1 = 0;
                match0.score2 = 15;
                match0.winner = p2;
                winnerName = p2;
            }

            if (winnerName != null && nextMatchIdx < round1.size()) {
                Match nextMatch = (Match) round1.get(nextMatchIdx);
                int side = idx % 2;
                // Only a slot still holding a "W" reference is overwritten, so a name already
                // placed there is kept.
                if (side == 0 && nextMatch.participant1.startsWith("W")) {
                    nextMatch.participant1 = winnerName;
                } else if (side == 1 && nextMatch.participant2.startsWith("W")) {
                    nextMatch.participant2 = winnerName;
                }
            }
        }

        // Later rounds are swept until a pass changes nothing, with at most one pass per round.
        int pass = 0;
        boolean changed = true;
        int maxPasses = rounds.size();

        while (changed && pass < maxPasses) {
            changed = false; pass++;
            int rIdx = 1;
            while (rIdx < rounds.size()) {
                List currentRound = (List) rounds.get(rIdx);
                List nextRound = (rIdx + 1 < rounds.size()) ? (List) rounds.get(rIdx + 1) : null;

                for (int mIdx = 0; mIdx < currentRound.size(); mIdx++) {
                    Match match = (Match) currentRound.get(mIdx);
                    // Matches that already have a winner are skipped, so a rerun does not rescore
                    // them.
                    if (match.winner != null) continue;

                    String pA = match.participant1;
                    String pB = match.participant2;

                    boolean AIsRef = pA.startsWith("W") || pA.startsWith("L");
                    boolean BIsRef = pB.startsWith("W") || pB.startsWith("L");
                    // A match waits while either side still refers to another match.
                    if (AIsRef || BIsRef) continue;

                    String nameA = pA.equals("Empty") ? "Empty" : pA;
                    String nameB = pB.equals("Empty") ? "Empty" : pB;
                    String winnerName = null;

                    if (nameA.equals("Empty") && nameB.equals("Empty")) {
                        match.score1 = 0;
                        match.score2 = 0;
                        match.winner = "Empty";
                        winnerName = "Empty";
                        changed = true;
                    } else if (nameA.equals("Empty") && !nameB.equals("Empty")) {
                        match.score1 = 0; match.score2 = 15; match.winner = nameB; winnerName = nameB; changed = true;
                    } else if (!nameA.equals("Empty") && nameB.equals("Empty")) {
                        match.score1 = 15; match.score2 = 0; match.winner = nameA; winnerName = nameA; changed = true;
                    }

                    if (winnerName != null && nextRound != null) {
                        int nextMIdx = mIdx / 2;
                        if (nextMIdx < nextRound.size()) {
                            Match nextMatch = (Match) nextRound.get(nextMIdx);
                            int nextSlot = mIdx % 2;
                            if (nextSlot == 0 && nextMatch.participant1.startsWith("W")) {
                                nextMatch.participant1 = winnerName;
                            } else if (nextSlot == 1 && nextMatch.participant2.startsWith("W")) {
                                nextMatch.participant2 = winnerName;
                            }
                        }
                    }
                }
                rIdx++;
            }
        }
    }

    // Resolves placeholder references in the repechage trees and advances byes until nothing changes.
    public final void resolveTrees(String[] names) {
        if (brackets.isEmpty()) return;

        int pass = 0;
        boolean changed = true;

        // Passes repeat while something changes, up to 10. This lets references across trees
        // settle in any order.
        while (changed && pass < 10) {
            changed = false;
            pass++;

            int index = 0;
            while (index < brackets.size()) {
                RoundData rd = (RoundData) brackets.get(index);
                index++;

                // The main tree, tagged R1, is not handled here; only losers' trees are.
                if (rd.tag.equals("R1")) continue;

                int rIdx = 0;
                while (rIdx < rd.rounds.size()) {
                    List currentRound = (List) rd.rounds.get(rIdx);
                    // rIdx is advanced before the next round is fetched, so from here on it holds
                    // the 1-based number of the current round. That number goes into the W_ key at
                    // 210 and matches the "W_<tag>_R<n>_<m>" names built at 561.
                    rIdx++;
                    List nextRound = (rIdx < rd.rounds.size()) ? (List) rd.rounds.get(rIdx) : null;

                    for (int mIdx = 0; mIdx < currentRound.size(); mIdx++) {
                        Match match = (Match) currentRound.get(mIdx);
                        // A decided match is skipped unless its winner is still an L_, W_ or ML
                        // reference.
                        if (match.winner != null && !match.winner.startsWith("L_") && !match.winner.startsWith("W_") && !match.winner.startsWith("ML")) continue;

                        String pA = match.participant1;
                        String pB = match.participant2;
                        // This stays "Empty" when both sides are empty, so an empty winner is also
                        // carried forward.
                        String winner = "Empty";

                        boolean AIsRef = pA.startsWith("L_") || pA.startsWith("W_") || pA.startsWith("ML");
                        boolean BIsRef = pB.startsWith("L_") || pB.startsWith("W_") || pB.startsWith("ML");

                        if (AIsRef || BIsRef) {
                            pA = formatDisplayRef(pA, names);
                            pB = formatDisplayRef(pB, names);
                            boolean refLeftA = isPlaceholderName(pA) && !pA.equals("Empty");
                            boolean refLeftB = isPlaceholderName(pB) && !pB.equals("Empty");
                            // If a reference still cannot be turned into a name, the match is left
                            // for a later pass.
                            if (refLeftA || refLeftB) continue;
                            match.participant1 = pA;
                            match.participant2 = pB;
                            changed = true;
                        }

                        String resolvedA = formatDisplayRef(pA, names);
                        String resolvedB = formatDisplayRef(pB, names);
                        boolean stillRefsA = isPlaceholderName(resolvedA) && !resolvedA.equals("Empty");
                        boolean stillRefsB = isPlaceholderName(resolvedB) && !resolvedB.equals("Empty");
                        if (stillRefsA || stillRefsB) continue;

                        if (resolvedA.equals("Empty") && resolvedB.equals("Empty")) {
                            match.score1 = 0; match.score2 = 0; match.winner = "Empty"; changed = true;
                        } else if (resolvedA.equals("Empty") && !resolvedB.equals("Empty")) {
                            match.score1 = 0; match.score2 = 15; match.winner = resolvedB; winner = resolvedB; changed = true;
                        } else if (!resolvedA.equals("Empty") && resolvedB.equals("Empty")) {
                            match.score1 = 15; match.score2 = 0; match.winner = resolvedA; winner = resolvedA; changed = true;
                        } else {
                            // Two real fencers are never decided here; the bout has to be fenced.
                            winner = null;
                        }

                        if (winner != null && nextRound != null) {
                            String currentTag = rd.tag;
                            final int nextRIdx = rIdx;
                            // Every match in the next round is checked against the key, rather
                            // than working out the index. The key carries the tree tag, the
                            // current round number and the 1-based match number.
                            for (Match nm : (List<Match>) nextRound) {
                                if (matchesRepechageKey(nm.participant1, currentTag, nextRIdx, mIdx + 1)) {
                                    nm.participant1 = winner;
                                }
                                if (matchesRepechageKey(nm.participant2, currentTag, nextRIdx, mIdx + 1)) {
                                    nm.participant2 = winner;
                                }
                            }
                        }
                    }
                }
            }
        }

        regroupRowsByLevel();
    }

    // === [BACKUP] ===

    public final void backupToFile() {
        try {
            File file = new File(L().getFilesDir(), "KO_backup.csv");
            // The backup file is overwritten on every call.
            Writer writer = new FileWriter(file, false);

            // The size is twice the first-round match count, e.g. 16 matches gives 32. With no
            // rounds it is 8.
            int koSize = rounds.isEmpty() ? 8 : ((List) rounds.get(0)).size() * 2;
            // The first line is "#META,<koSize>,<repechage>,<modus>", then the column header.
            writer.write("#META," + koSize + "," + repechage + "," + modus + "\n");
            writer.write("Tree,Round,Match,Participant1,Score1,Participant2,Score2,Winner\n");

            Log.d("KOFragment", "BACKUP: koRounds.size()=" + rounds.size() + ", koSize=" + koSize
                    + ", repechage=" + repechage + ", modus=" + modus);

            // In group modes only the groups are written; the main tree and losers' trees are not.
            if (modus >= 2 && !groups.isEmpty()) {
                int gIdx = 0;
                while (gIdx < groups.size()) {
                    MatchGroup group = (MatchGroup) groups.get(gIdx);
                    gIdx++;
                    for (int slotIdx = 0; slotIdx < group.rounds.size(); slotIdx++) {
                        List slot = (List) group.rounds.get(slotIdx);
                        for (Match match : (List<Match>) slot) {
                            String p1Name = match.participant1;
                            String p2Name = match.participant2;
                            String winner = "";
                            // A negative score means no result. It is written as an empty field
                            // and gives no winner. A tie also leaves the winner empty.
                            if (match.score1 >= 0 && match.score2 >= 0) {
                                if (match.score1 > match.score2) winner = p1Name;
                                else if (match.score2 > match.score1) winner = p2Name;
                            }
                            writer.write(group.id + "," + (slotIdx + 1) + "," + (match.index + 1) + ","
                                    + p1Name + "," + (match.score1 >= 0 ? match.score1 : "") + ","
                                    + p2Name + "," + (match.score2 >= 0 ? match.score2 : "") + ","
                                    + winner + "\n");
                        }
                    }
                }
            } else {
                int rIdx = 0;
                while (rIdx < rounds.size()) {
                    List round = (List) rounds.get(rIdx);
                    Log.d("KOFragment", "BACKUP: Round " + rIdx + " has " + round.size() + " matches");
                    for (Match match : (List<Match>) round) {
                        String p1Name = match.participant1;
                        String p2Name = match.participant2;
                        String winner = "";
                        if (match.score1 > match.score2) winner = p1Name;
                        else if (match.score2 > match.score1) winner = p2Name;
                        // Main tree rows are tagged "R1". Round and match numbers are 1-based.
                        String line = "R1," + (rIdx + 1) + "," + (match.index + 1) + ","
                                + p1Name + "," + (match.score1 >= 0 ? match.score1 : "") + ","
                                + p2Name + "," + (match.score2 >= 0 ? match.score2 : "") + "," + winner;
                        Log.d("KOFragment", "BACKUP LINE: " + line);
                        writer.write(line + "\n");
                    }
                    rIdx++;
                }

                if (repechage && !brackets.isEmpty()) {
                    int bIdx = 0;
                    while (bIdx < brackets.size()) {
                        RoundData rd = (RoundData) brackets.get(bIdx);
                        bIdx++;
                        // The main tree was already written above.
                        if (rd.tag.equals("R1")) continue;

                        for (int rdRIdx = 0; rdRIdx < rd.rounds.size(); rdRIdx++) {
                            List round = (List) rd.rounds.get(rdRIdx);
                            for (Match match : (List<Match>) round) {
                                String p1Name = match.participant1;
                                String p2Name = match.participant2;
                                String winner = "";
                                if (match.score1 >= 0 && match.score2 >= 0) {
                                    if (match.score1 > match.score2) winner = p1Name;
                                    else if (match.score2 > match.score1) winner = p2Name;
                                }
                                writer.write(rd.tag + "," + (rdRIdx + 1) + "," + (match.index + 1) + ","
                                        + p1Name + "," + (match.score1 >= 0 ? match.score1 : "") + ","
                                        + p2Name + "," + (match.score2 >= 0 ? match.score2 : "") + ","
                                        + winner + "\n");
                            }
                        }
                    }
                }
            }

            writer.close();
        } catch (Exception e) {
            LogUtil.logError(e, new StringBuilder("BACKUP ERROR: "), "KOFragment");
        }
    }

    // === [LOAD MERGED] ===

    public final void loadMergedGroups(ArrayList rows) {
        int pIdx = -1;
        try {
            File mergedFile = new File(L().getFilesDir(), "Merged_backup.csv");
            FileReader reader = new FileReader(mergedFile);
            BufferedReader br = new BufferedReader(reader);
            // Only the header line is read from the file; the rows come from the argument.
            String header = br.readLine();
            br.close();

            if (header != null) {
                String[] headerParts = header.split(",");
                for (int hIdx = 0; hIdx < headerParts.length; hIdx++) {
                    // The pool column is the one whose trimmed header is exactly "P".
                    if (headerParts[hIdx].trim().equals("P")) {
                        pIdx = hIdx;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError(e, new StringBuilder("Error reading Merged header: "), "KOFragment");
            return;
        }

        if (pIdx < 0) {
            Toast.makeText(j(), "P column not found in Merged", 1).show();
            return;
        }

        // TreeMap keeps pool numbers in ascending order. Fencers keep their row order within each
        // pool.
        TreeMap poolMap = new TreeMap();
        int rowIdx = 0;
        while (rowIdx < rows.size()) {
            String[] data = (String[]) rows.get(rowIdx);
            rowIdx++;
            if (pIdx >= data.length) continue;
            try {
                int poolId = Integer.parseInt(data[pIdx].trim());
                // Rows with pool 0 are left out. Non-numeric values and rows too short for column
                // 1 throw and are skipped.
                if (poolId == 0) continue;

                List fencers = (List) poolMap.computeIfAbsent(poolId, new ArrayListFactory(3));
                fencers.add(data[1].trim());
            } catch (Exception e) {
                // rows without a valid pool number are skipped
            }
        }

        ArrayList poolGroups = new ArrayList();
        ArrayList positionRanges = new ArrayList();
        ArrayList poolNumbers = new ArrayList();
        ArrayList pNumbers = new ArrayList(poolMap.keySet());

        // Modus 5 makes one group per pool, 6 joins two consecutive pools, and 7 joins up to four.
        // Any other modus adds no groups.
        if (modus == 5) {
            int startPos = 1;

            int pIdx2 = 0;
            while (pIdx2 < pNumbers.size()) {
                int[] position = new int[2];
                Integer poolNum = (Integer) pNumbers.get(pIdx2);
                pIdx2++;
                List poolFencers = (List) poolMap.get(poolNum);
                poolGroups.add(poolFencers);
                position[0] = startPos;
                // Ranges are consecutive and 1-based. Example: pools of 5 and 6 fencers give 1-5
                // and 6-11.
                position[1] = startPos + poolFencers.size() - 1;
                positionRanges.add(position);
                poolNumbers.add("Mix P=" + poolNum);
                startPos += poolFencers.size();
            }
        } else if (modus == 6) {
            int startPos = 1;

            int pIdx2 = 0;
            while (pIdx2 < pNumbers.size()) {
                List group = new ArrayList((Collection) poolMap.get(pNumbers.get(pIdx2)));
                int p1 = (Integer) pNumbers.get(pIdx2);
                int p2 = p1;

                // With an odd pool count, the last group holds one pool and is titled with that
                // pool alone.
                if (pIdx2 + 1 < pNumbers.size()) {
                    group.addAll((Collection) poolMap.get(pNumbers.get(pIdx2 + 1)));
                    p2 = (Integer) pNumbers.get(pIdx2 + 1);
                }

                poolGroups.add(group);
                int[] position = new int[2];
                position[0] = startPos;
                position[1] = startPos + group.size() - 1;
                positionRanges.add(position);

                String name = (p1 == p2) ? LogUtil.prefixed(p1, "Mix P=") : "Mix P=" + p1 + "-" + p2;
                poolNumbers.add(name);

                startPos += group.size();
                pIdx2 += 2;
            }
        } else if (modus == 7) {
            int startPos = 1;

            int pIdx2 = 0;
            while (pIdx2 < pNumbers.size()) {
                ArrayList groupPools = new ArrayList();
                int p1 = (Integer) pNumbers.get(pIdx2);
                int p2 = p1;

                int fIdx = pIdx2;
                // The last group may hold fewer pools. Example: 6 pools give groups 1-4 and 5-6.
                while (fIdx < Math.min(pIdx2 + 4, pNumbers.size())) {
                    groupPools.addAll((Collection) poolMap.get(pNumbers.get(fIdx)));
                    p2 = (Integer) pNumbers.get(fIdx);
                    fIdx++;
                }

                poolGroups.add(groupPools);
                int[] position = new int[2];
                position[0] = startPos;
                position[1] = startPos + groupPools.size() - 1;
                positionRanges.add(position);

                String name = (p1 == p2) ? LogUtil.prefixed(p1, "Mix P=") : "Mix P=" + p1 + "-" + p2;
                poolNumbers.add(name);

                startPos += groupPools.size();
                pIdx2 += 4;
            }
        }

        int groupIdx = 0;
        while (groupIdx < poolGroups.size()) {
            List fencerGroup = (List) poolGroups.get(groupIdx);
            ArrayList fencers = new ArrayList(fencerGroup);
            int[] position = (int[]) positionRanges.get(groupIdx);
            // Groups are padded with "Empty" up to a power of two. Example: 11 fencers become 16,
            // with 5 empty slots. A single fencer stays at size 1.
            int size = 1;
            while (size < fencers.size()) {
                size *= 2;
            }
            while (fencers.size() < size) {
                fencers.add("Empty");
            }
            String groupId = "G" + (groupIdx + 1);
            String title = (String) poolNumbers.get(groupIdx);
            int p1 = position[0];
            int p2 = position[1];
            String[] participants = (String[]) fencers.toArray(new String[0]);
            MatchGroup group = new MatchGroup(groupId, title, participants);
            // Groups are appended; existing entries are kept.
            groups.add(group);
            groupIdx++;
        }
    }

    public final void buildQuickGroups(ArrayList src) {
        // Modus 3 uses 4 per group, 4 uses 8, and any other value uses 2.
        int groupSize = 2;
        if (modus == 2) groupSize = 2;
        else if (modus == 3) groupSize = 4;
        else if (modus == 4) groupSize = 8;

        int i = 0;
        int groupIdx = 0;
        // Rows are taken in consecutive chunks, and the last chunk may be short. Example: 10 rows
        // in modus 3 give groups of 4, 4 and 2, the last padded to 2.
        while (i < src.size()) {
            int start = i;
            int end = Math.min(i + groupSize, src.size());

            ArrayList fencers = new ArrayList();
            for (int idx = start; idx < end; idx++) {
                String[] row = (String[]) src.get(idx);
                fencers.add(row[1].trim());
            }

            int size = 1;
            while (size < fencers.size()) {
                size *= 2;
            }
            while (fencers.size() < size) {
                fencers.add("Empty");
            }

            groupIdx++;
            String groupId = "G" + groupIdx;
            // Titles show the 1-based row range, e.g. "Quick 5-8". Modus 2 uses a colon, e.g.
            // "Quick 1:2".
            String title = (modus == 2) ? "Quick " + (i + 1) + ":" + end : "Quick " + (i + 1) + "-" + end;
            String[] participants = (String[]) fencers.toArray(new String[0]);
            MatchGroup group = new MatchGroup(groupId, title, participants);
            groups.add(group);
            i += groupSize;
        }
    }

    // === [TREE BUILDING] ===

    // Builds a losers' tree for each round of the parent tree, recursing into every new tree.
    public final void buildBracket(RoundData parent, String suffix) {
        List parentRounds = parent.rounds;
        String parentTag = parent.tag;
        int parentCurrentSize = parent.currentSize;
        int parentSelectedIndex = parent.selectedIndex;
        // The last round gets no losers' tree.
        int maxRIdx = parentRounds.size() - 1;

        int r = 0;
        while (r < maxRIdx) {
            int matchesInRound = ((List) parent.rounds.get(r)).size();
            int splitSize = parent.maxSize + r + 1;

            String losersSuffix;
            // Suffix chain for top-level trees: r=0 gives "L", r=1 gives "W2L", r=2 gives "W2W3L".
            // Nested trees use suffix + splitSize + "L", e.g. "L" with splitSize 5 gives "L5L",
            // tag "R1L5L".
            if (suffix.isEmpty()) {
                if (r == 0) {
                    losersSuffix = "L";
                } else {
                    StringBuilder chain = new StringBuilder();
                    int i = 1;
                    while (i <= r) {
                        chain.append("W");
                        i++;
                        chain.append(i);
                    }
                    losersSuffix = chain.append("L").toString();
                }
            } else {
                losersSuffix = suffix + splitSize + "L";
            }
            String childTag = "R1" + losersSuffix;

            RoundData child = new RoundData(childTag);
            child.maxSize = splitSize;

            if (matchesInRound < 2) {
                // A round with fewer than two matches gets no losers' tree, but the selected index
                // still shifts. Example: currentSize 1, selectedIndex 8 gives (8-1+1)/2+1-1 = 4.
                parentSelectedIndex = (parentSelectedIndex - parentCurrentSize + 1) / 2 + parentCurrentSize - 1;
                r++;
                continue;
            }

            // Example: parent currentSize 1, selectedIndex 16 gives child currentSize 16/2+1 = 9
            // and child selectedIndex 16. The parent then continues with 8.
            child.currentSize = (parentSelectedIndex - parentCurrentSize + 1) / 2 + parentCurrentSize;
            child.selectedIndex = parentSelectedIndex;
            int nextSelectedIndex = child.currentSize - 1;

            int r2 = 0;
            list: {
                while (true) {
                    if (matchesInRound < 2) break;
                    // Each losers' round halves the match count. Example: a parent round of 8
                    // matches yields 8 losers, so the child's rounds have 4, 2 and 1 matches.
                    matchesInRound /= 2;
                    List round = new ArrayList();

                    int m = 0;
                    while (m < matchesInRound) {
                        String participant1;
                        String participant2;

                        if (r2 == 0) {
                            // The first child round pairs the losers of parent round r+1
                            // (1-based), taking matches 2m+1 and 2m+2.
                            participant1 = "L_" + parentTag + "_R" + (r + 1) + "_" + (m * 2 + 1);
                            participant2 = "L_" + parentTag + "_R" + (r + 1) + "_" + (m * 2 + 2);
                        } else {
                            // Later child rounds take the winners of the previous child round,
                            // whose 1-based number equals r2.
                            participant1 = "W_" + childTag + "_R" + r2 + "_" + (m * 2 + 1);
                            participant2 = "W_" + childTag + "_R" + r2 + "_" + (m * 2 + 2);
                        }

                        Match match = new Match(participant1, m, participant2);
                        match.isRepechage = true;
                        match.roundLevel = child.maxSize + r2;
                        round.add(match);
                        m++;
                    }

                    child.rounds.add(round);
                    r2++;
                }

                // The child is added to brackets before recursing, so brackets lists every tree
                // before the trees built from it.
                parent.notes.add(child);
                brackets.add(child);

                // A losers' tree of a single round has no earlier round whose losers could be
                // split off.
                if (child.rounds.size() > 1) {
                    buildBracket(child, losersSuffix);
                }
                break list;
            }
            parentSelectedIndex = nextSelectedIndex;
            r++;
        }
    }
}
