package com.elvelix.scores.ui;

import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.a;

import com.elvelix.scores.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.RankComparator;
import unnamed.MatchClickListener;
import unnamed.Bracket;
import unnamed.MatchGroup;
import unnamed.Match;
import unnamed.RoundData;
import unnamed.PendingResult;

public class KOFragment extends a {
    public Bracket currentBracket;
    public LinearLayout boxLayout;
    public final ArrayList<List<Match>> rounds = new ArrayList<>();
    public final ArrayList bracketGroups = new ArrayList<>();
    public RoundData bracket = null;
    public final ArrayList<RoundData> brackets = new ArrayList<>();
    public boolean repechage = false;
    public int modus = 0;
    public final ArrayList<MatchGroup> groups = new ArrayList<>();
    public String[] participantNames = null;
    public int currentIndex = 0;
    public final Bracket firstBracket;
    public final Bracket secondBracket;

    // ====================================================================
    // ============  MATCH WINNER PROPAGATION  ==================
    // ====================================================================

    /**
     * Rebuilds the repechage trees and re-applies the scores already entered,
     * then saves and redraws the bracket.
     */
    public final void propagateResults() {
        // Without a participant list no slot can be resolved to a name, so nothing is rebuilt,
        // saved or redrawn.
        String[] names = getParticipantNameList();
        if (names == null) return;
        refreshBracket();

        if (repechage && !rounds.isEmpty()) {
            // Collect entered scores, keyed by tree, round and match
            java.util.Map<String, PendingResult> pending = new java.util.LinkedHashMap<>();
            for (RoundData rd : brackets) {
                // The R1 tree is not collected here; only scores from the other trees are carried
                // across the rebuild.
                if (rd.name.equals("R1")) continue;
                for (int ri = 0; ri < rd.rounds.size(); ri++) {
                    for (Match m : (List<Match>) rd.rounds.get(ri)) {
                        // A negative score marks a match not yet fought, so only fully entered
                        // results are kept.
                        if (m.firstScore < 0 || m.secondScore < 0) continue;
                        String b = formatDisplayRef(m.firstSlot, names);
                        String c = formatDisplayRef(m.secondSlot, names);
                        // Results between unresolved placeholders are not kept, because they
                        // cannot be matched to the same pairing after the rebuild.
                        if (isPlaceholderName(b) || isPlaceholderName(c)) continue;
                        PendingResult pr = new PendingResult(rd.name, ri, m.id, b, c, m.firstScore, m.secondScore);
                        // The key identifies tree, round and match, so a duplicate key keeps the
                        // last score. Insertion order fixes the order in which scores are
                        // re-applied in each pass.
                        pending.put(pr.key(), pr);
                    }
                }
            }

            // Wipe and rebuild
            initRepechageTrees(rounds.get(0).size() * 2);
            resolveBracketLinks(names);
            resolveTrees(names);

            // Each re-applied winner can fill slots in later matches. So passes repeat until a
            // pass applies nothing, and results further down are picked up on later passes.
            java.util.Set<String> consumed = new java.util.HashSet<>();
            boolean didConsume = true;
            // This caps the passes. For example, 3 trees allow max(4, 6) = 6 passes, and 1 tree
            // still allows 4.
            int maxRounds = Math.max(4, brackets.size() * 2);
            // From here on, `rounds` is this pass counter, shadowing the field of the same name.
            int rounds = 0;
            while (didConsume && rounds < maxRounds) {
                rounds++;
                didConsume = false;
                for (PendingResult pr : pending.values()) {
                    String key = pr.key();
                    if (consumed.contains(key)) continue;

                    RoundData rd = findTreeByName(pr.treeName);
                    Match m = null;
                    // A stored round index outside the rebuilt tree is skipped rather than
                    // indexed.
                    if (rd != null && pr.roundIndex >= 0 && pr.roundIndex < rd.rounds.size()) {
                        for (Match candidat : (List<Match>) rd.rounds.get(pr.roundIndex)) {
                            if (candidat.id == pr.matchId) { m = candidat; break; }
                        }
                    }
                    if (m == null) continue;

                    String b = formatDisplayRef(m.firstSlot, names);
                    String c = formatDisplayRef(m.secondSlot, names);
                    if (isPlaceholderName(b) || isPlaceholderName(c)) continue;

                    // A score is restored only if the match still holds the same two fencers in
                    // the same order. Scores whose pairing changed stay unconsumed and are
                    // dropped.
                    if (pr.firstName.equals(b) && pr.secondName.equals(c)) {
                        m.firstScore = pr.firstScore;
                        m.secondScore = pr.secondScore;
                        // A tied score leaves the winner null.
                        m.winner = (pr.firstScore > pr.secondScore) ? b : (pr.secondScore > pr.firstScore ? c : null);
                        consumed.add(key);
                        didConsume = true;
                    }
                }
                // Links are re-resolved only after a pass that applied something, so the next pass
                // sees newly filled slots.
                if (didConsume) {
                    resolveBracketLinks(names);
                    resolveTrees(names);
                }
            }
        }

        backupToFile();
        LinearLayout box = (E != null) ? E.findViewById(R.id.ko_boxLayout) : null;
        // If no box is found under E, the stored boxLayout is used instead.
        if (box == null) box = boxLayout;
        if (box != null) renderTable(box);
    }



    // ====================================================================
    // ============  MERGED RELOAD  ====================
    // ====================================================================

    public final void reloadFromMerged2(LinearLayout boxLayout) {
        // Modus 0 and 1 load a single KO tree from the file. Higher values take the group path
        // below.
        if (modus <= 1) {
            Log.v("KOFragment", "reloadFromMerged() called - loading from Merged_backup.csv");

            // Read directly from Merged_backup.csv
            java.io.File mergedFile = new java.io.File(L().getFilesDir(), "Merged_backup.csv");

            if (!mergedFile.exists()) {
                Toast.makeText(j(), "Merged backup not found. Please add participants in Merged first.", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(mergedFile));
                String headerLine = br.readLine();
                if (headerLine == null) {
                    br.close();
                    Toast.makeText(j(), "Merged backup is empty", Toast.LENGTH_LONG).show();
                    return;
                }

                // The header is scanned only to locate FinalPos; without it, rows keep file order.
                String[] headers = headerLine.split(",");
                int finalPosIdx = -1;
                for (int i = 0; i < headers.length; i++) {
                    String p = headers[i].trim();
                    if (p.equals("FinalPos"))   { finalPosIdx  = i; break; }
                }

                java.util.List<String[]> rows = new java.util.ArrayList<>();
                String line;
                while ((line = br.readLine()) != null) {
                    // The -1 limit keeps trailing empty cells, so column positions stay aligned
                    // across rows.
                    String[] cells = line.split(",", -1);
                    // Column 1 holds the name; rows without one are skipped and not counted.
                    if (cells.length < 2) continue;
                    String name = cells[1].trim();
                    if (name == null || name.isEmpty()) continue;
                    rows.add(cells);
                }
                br.close();

                int count = rows.size();
                Log.i("KOFragment", "Loaded " + count + " valid participants from Merged backup");

                if (count == 0) {
                    Toast.makeText(j(), "No valid participants found in Merged", Toast.LENGTH_LONG).show();
                    return;
                }

                // Sort by FinalPos if available
                if (finalPosIdx >= 0) {
                    java.util.Collections.sort(rows, new RankComparator(finalPosIdx, 2));
                }

                String[] sortedNames = new String[count];
                for (int i = 0; i < count; i++) {
                    sortedNames[i] = rows.get(i)[1].trim();
                }

                Log.i("KOFragment", "Participants sorted by FinalPos: " + java.util.Arrays.toString(sortedNames));

                participantNames = sortedNames;
                currentIndex = count;

                // The slot count is the next power of two not below count. For example, 5 fencers
                // give 8 slots, and the last 3 are "Empty". A single fencer gives size 1.
                int size = 1;
                while (size < count) size *= 2;

                String[] names = new String[size];
                for (int i = 0; i < size; i++) {
                    names[i] = (i < count) ? participantNames[i] : "Empty";
                }

                // Rounds are cleared before loadKoTree so the old tree is not kept alongside the
                // new one.
                rounds.clear();

                // KO mode: full rebuild with new names
                loadKoTree(count, repechage);
                advanceByes(names);
                // Cross-tree links only exist when repechage trees were built.
                if (repechage && !bracketGroups.isEmpty()) {
                    resolveBracketLinks(names);
                    resolveTrees(names);
                }

                renderTable(boxLayout);
                Toast.makeText(j(), "Loaded " + count + " participants for KO", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.e("KOFragment", "Error loading Merged_backup.csv: " + ex.getMessage());
                Toast.makeText(j(), "Failed to load Merged backup: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // ====== Group modes ======
        try {
            ArrayList<String[]> sorted = loadMergedRows();
            if (sorted == null || sorted.isEmpty()) {
                Toast.makeText(j(), "No participants found in Merged", Toast.LENGTH_LONG).show();
                return;
            }

            // Shared cleanup
            groups.clear(); rounds.clear(); bracketGroups.clear();
            brackets.clear(); bracket = null;

            // Distribute & build based on modus
            if (modus >= 2 && modus <= 4) {
                buildQuickGroups(sorted);
            } else if (modus >= 5 && modus <= 7) {
                loadMergedGroups(sorted);
            }

            // Build trees for each group
            for (MatchGroup mg : groups) {
                buildKoTree(mg);
                propagateWinners(mg);
            }

            // Sync flat participant list
            java.util.ArrayList<String> allNames = new java.util.ArrayList<>();
            for (MatchGroup g : groups) {
                for (String p : g.participants) {
                    // "Empty" padding slots are not counted as participants.
                    if (!p.equals("Empty")) allNames.add(p);
                }
            }
            participantNames = allNames.toArray(new String[0]);
            currentIndex = allNames.size();

            renderTable(boxLayout);
            // bracketTypes must have an entry for every modus reaching this point.
            Toast.makeText(j(),
                    "Loaded " + groups.size() + " groups for " + bracketTypes[modus],
                    Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e("KOFragment", "Error in reloadFromMergedWithModus: " + ex.getMessage(), ex);
            Toast.makeText(j(), "KO Error: " + ex.getClass().getSimpleName() + ": " + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ====================================================================
    // ==========================  BRACKET RENDER ==========
    // ====================================================================
    /**
     * Draws the bracket of one group as positioned buttons inside the container,
     * one column per round.
     */
    public final void renderGroupBracket(FrameLayout container, MatchGroup group,
            int minColor, int maxColor,
            int btnHeight, int gap, int btnWidth,
            float density, java.util.HashMap<String, Integer> paxCount) {

        List<List<Match>> roundsData = group.rounds;
        String groupName = group.name;
        // Buttons need a context, so nothing is drawn while j() is null.
        if (roundsData.isEmpty() || j() == null) return;

        try {
            // ── Step 1: Build content strings per column ─────────────────────
            ArrayList<ArrayList<String>> allContent = new ArrayList<>();
            ArrayList<ArrayList<String[]>> allNames = new ArrayList<>();
            // A throwaway button supplies the text size, typeface and padding used to measure
            // labels the same way they will be drawn.
            android.widget.Button tmp = new android.widget.Button(j());
            android.text.TextPaint fp = new android.text.TextPaint();
            fp.setTextSize(tmp.getTextSize());
            fp.setTypeface(tmp.getTypeface());
            int hPad = tmp.getPaddingLeft() + tmp.getPaddingRight() + 16;

            float contentW = 0;
            for (int ri = 0; ri < roundsData.size(); ri++) {
                List<Match> round = roundsData.get(ri);
                ArrayList<String> colC = new ArrayList<>();
                ArrayList<String[]> colN = new ArrayList<>();
                for (int mi = 0; mi < round.size(); mi++) {
                    Match m = round.get(mi);
                    String b = m.firstSlot;
                    String c = m.secondSlot;
                    // Only the first round holds literal names; later slots are resolved through
                    // the group.
                    if (ri > 0) {
                        b = resolveSlotName(b, group, ri);
                        c = resolveSlotName(m.secondSlot, group, ri);
                    }
                    if (b == null) b = "Empty";
                    if (c == null) c = "Empty";
                    int bCount = paxCount.getOrDefault(b, 0);
                    int cCount = paxCount.getOrDefault(c, 0);
                    String content;
                    // Both scores must be non-negative for a result to be shown. A tie colours
                    // both fencers red, since neither flag is set.
                    if (m.firstScore >= 0 && m.secondScore >= 0) {
                        boolean bWon = m.firstScore > m.secondScore;
                        boolean cWon = m.secondScore > m.firstScore;

                        String winColor = "#1976D2"; // blue
                        String loseColor = "#D32F2F"; // red
                        String bColor = bWon ? winColor : loseColor; // b won? blue(win) : red(lose)
                        String cColor = cWon ? winColor : loseColor;

                        String bBadge = bCount > 0 ? "<b><font color='" + bColor + "'>" + bCount + "</font></b> " : "";
                        String cBadge = cCount > 0 ? "<b><font color='" + cColor + "'>" + cCount + "</font></b> " : "";

                        String bHtml = "<font color='" + bColor + "'>" + b.toUpperCase() + "</font>";
                        String cHtml = "<font color='" + cColor + "'>" + c.toUpperCase() + "</font>";
                        String scoreHtml = "<b><font color='#222222'> " + m.firstScore + ":" + m.secondScore + "</font></b>";

                        content = bBadge + bHtml + " Vs " + cBadge + cHtml + scoreHtml;
                    } else {
                        content = bCount > 0 ? "<b>" + bCount + "</b> " + b.toUpperCase() : b.toUpperCase();
                        content += " Vs ";
                        content += cCount > 0 ? "<b>" + cCount + "</b> " + c.toUpperCase() : c.toUpperCase();
                        content += " <b>x:x</b>";
                    }
                    colC.add(content);
                    // Store clean names for the click handler
                    colN.add(new String[]{b, c});
                    // Width is measured on the text with HTML stripped. The widest label in any
                    // round sets one shared button width.
                    float w = fp.measureText(android.text.Html.fromHtml(content).toString()) + hPad;
                    if (w > contentW) contentW = w;
                }
                allContent.add(colC);
                allNames.add(colN);
            }
            // Buttons are never narrower than btnWidth.
            int baseW = Math.max((int) contentW, btnWidth);

            // ── Step 2: Compute Y positions (first column at fixed slots, later ones centred on their two children) ───
            ArrayList<List<Float>> allY = new ArrayList<>();
            for (int ri = 0; ri < roundsData.size(); ri++) {
                List<Match> round = roundsData.get(ri);
                ArrayList<Float> colY = new ArrayList<>();
                for (int mi = 0; mi < round.size(); mi++) {
                    float y;
                    if (ri == 0) {
                        // With btnHeight 40 and gap 10, the first column sits at y 0, 50, 100 and
                        // 150.
                        y = mi * (btnHeight + gap);
                    } else {
                        int childLo = mi * 2;
                        int childHi = mi * 2 + 1;
                        // Each later match is centred between children 2·mi and 2·mi+1. In the
                        // example above this gives 25 and 125, then 75. A missing second child
                        // reuses the first, and a missing first child falls back to 0.
                        float yA = (childLo < allY.get(ri - 1).size()) ? allY.get(ri - 1).get(childLo) : 0;
                        float yB = (childHi < allY.get(ri - 1).size()) ? allY.get(ri - 1).get(childHi) : yA;
                        y = (yA + yB) / 2.0f;
                    }
                    colY.add(y);
                }
                allY.add(colY);
            }

            // ── Step 3: Column positions — minimum gap needed ────────────────
            // Check overlap between adjacent column parents
            int colCount = roundsData.size();
            float gapSize = 8.0f * density;
            int[] colX = new int[colCount];
            colX[0] = 0;
            // Each column is placed by the smallest vertical clearance between any of its buttons
            // and any button of the previous column. Closer buttons need a wider horizontal step
            // so they do not overlap.
            for (int ci = 1; ci < colCount; ci++) {
                List<Float> prevY = allY.get(ci - 1);
                List<Float> curY = allY.get(ci);
                float minDist = Float.MAX_VALUE;
                for (float cy : curY) {
                    for (float py : prevY) {
                        float dist;
                        if (cy >= py + btnHeight) dist = cy - (py + btnHeight);
                        else if (py >= cy + btnHeight) dist = py - (cy + btnHeight);
                        else { dist = -1; }
                        if (dist < minDist) minDist = dist;
                    }
                }
                // minDist == -1 means overlap. Gap between is the step.
                int stepSize;
                // With baseW 200 and density 2, gapSize is 16. The steps are then 216 for overlap,
                // 136 when closer than a button height, and 86 otherwise.
                if (minDist < 0) {
                    // Overlapping parents — need full button clear + gap
                    stepSize = (int)(baseW) + (int)gapSize;
                } else if (minDist < btnHeight) {
                    // Parents close together (< one button height)
                    stepSize = (int)(baseW * 0.6f) + (int)gapSize;
                } else {
                    // Parents far apart — a smaller step is enough
                    stepSize = (int)(baseW * 0.35f) + (int)gapSize;
                }
                if (stepSize < (int)gapSize) stepSize = (int)gapSize;

                colX[ci] = colX[ci - 1] + stepSize;
            }

            // ── Step 4: Draw buttons ─────────────────────────────────────────
            for (int ri = 0; ri < roundsData.size(); ri++) {
                List<Match> round = roundsData.get(ri);
                List<String> colC = allContent.get(ri);
                List<String[]> colN = allNames.get(ri);
                List<Float> colY = allY.get(ri);

                for (int mi = 0; mi < round.size(); mi++) {
                    float y = colY.get(mi);
                    Match match = round.get(mi);
                    android.widget.Button btn = new android.widget.Button(j());
                    String content = colC.get(mi);
                    String bName = colN.get(mi)[0];
                    String cName = colN.get(mi)[1];
                    if (bName == null) bName = "Empty";
                    if (cName == null) cName = "Empty";

                    btn.setAllCaps(false);
                    btn.setTextColor(0xFF000000);
                    btn.setText(android.text.Html.fromHtml(content));
                    btn.setSingleLine(true);
                    btn.setPadding(8, 0, 8, 0);
                    btn.setIncludeFontPadding(false);

                    // The colour runs from minColor in the first column to maxColor in the last. A
                    // single column takes the midpoint.
                    float t = (colCount <= 1) ? 0.5f : (float) ri / (colCount - 1);
                    int blended = blendColors(minColor, t, maxColor);
                    int finalC = lightenColor(blended);
                    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                    bg.setCornerRadius(8 * density);
                    bg.setColor(finalC);
                    bg.setStroke((int)(1 * density), android.graphics.Color.GRAY);
                    btn.setBackground(bg);

                    int xPos = colX[ri];
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        (int)baseW - (int)(4 * density), btnHeight
                    );
                    lp.leftMargin = xPos;
                    lp.topMargin = (int) y;
                    btn.setLayoutParams(lp);
                    // The cleaned names, with null replaced by "Empty", go to the listener along
                    // with round and match index.
                    btn.setOnClickListener(new MatchClickListener(this, group, ri, mi, bName, cName));
                    container.addView(btn);
                }
            }

            // ── Step 5: Set container size ───────────────────────────────────
            float maxY = 0;
            if (!allY.isEmpty() && !allY.get(0).isEmpty()) {
                // The first column is the tallest, because later columns are centred inside its
                // span. So its last button sets the height.
                maxY = allY.get(0).get(allY.get(0).size() - 1) + btnHeight;
            }
            int totalW = (int)baseW;
            if (colCount > 0) {
                // The total width is the last column's offset plus one button width.
                totalW += colX[colCount - 1];
            }
            container.setMinimumWidth(totalW);
            container.setMinimumHeight((int) maxY);

        } catch (Exception e) {
            // Build compact stack trace: "method:line <- method:line"
            StringBuilder trace = new StringBuilder();
            // At most three frames are kept so the toast stays short.
            for (int i = 0; i < Math.min(3, e.getStackTrace().length); i++) {
                StackTraceElement el = e.getStackTrace()[i];
                if (i > 0) trace.append(" <- ");
                trace.append(el.getMethodName()).append(":").append(el.getLineNumber());
            }
            Log.e("KOFragment", "Error in renderGroupBracket [" + groupName + "]: " + e.getMessage(), e);
            // The toast can itself fail if the context is gone; that failure is ignored so the
            // error path never throws.
            try {
                Toast.makeText(j(), "[" + groupName + "] NPE " + trace,
                    Toast.LENGTH_LONG).show();
            } catch (Exception ignored) { /* no context */ }
        }
    }

}
