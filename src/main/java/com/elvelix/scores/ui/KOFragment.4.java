package com.elvelix.scores.ui;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.a;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import unnamed.Bracket;
import unnamed.BracketLongClickListener;
import unnamed.Match;
import unnamed.MatchClickListener;
import unnamed.ResultLauncher;

/**
 * Draws the repechage section and resolves winner and loser slot references to participant names.
 * brackets holds the named trees; the one named "R1" is skipped when drawing and renaming, and its
 * slots are resolved through rounds.
 */
public class KOFragment extends a {

    public ResultLauncher exportLauncher;
    public final ArrayList<List<Match>> rounds = new ArrayList<>();
    public final ArrayList<Bracket> brackets = new ArrayList<>();
    public boolean repechage = false;
    public int selectedIndex = -1;
    public final ResultLauncher bracketBuilder;
    public final ResultLauncher optionsLauncher;

    public final void drawBracket(LinearLayout rootLayout,
                             String[] participantList,
                             HashMap<String, Integer> winCountComputed,
                             int width,
                             float density,
                             int[] rightSideOffsetsWidths,
                             int[] roundOffsetsSide,
                             int mainHeightMatch) {
        // Section Rincorsa (Repechage)
        View verticalDivider = new View(j());
        verticalDivider.setBackgroundColor(Color.GRAY);
        int dividerHeight = (int) (density * 2.0f);
        LinearLayout.LayoutParams verticalDividerParams = new LinearLayout.LayoutParams(-1, dividerHeight);
        int treeSpacing = (int) (density * 16.0f);
        int columnGap = (int) (density * 8.0f);
        verticalDividerParams.setMargins(0, treeSpacing, 0, columnGap);
        verticalDivider.setLayoutParams(verticalDividerParams);
        rootLayout.addView(verticalDivider);

        TextView tvConsolation = new TextView(j());
        tvConsolation.setText("CONSOLATION BRACKET (Repechage)");
        tvConsolation.setTypeface(null, Typeface.BOLD);
        tvConsolation.setTextSize(16.0f);
        tvConsolation.setGravity(Gravity.CENTER);
        tvConsolation.setPadding(8, 8, 8, 8);

        GradientDrawable consolationHeaderBg = new GradientDrawable();
        consolationHeaderBg.setColor(0xFF333333);
        consolationHeaderBg.setCornerRadius(m().getDisplayMetrics().density * 8.0f);
        tvConsolation.setBackground(consolationHeaderBg);

        tvConsolation.setTextColor(0xFFFFFFFF); // White for high contrast on the dark background
        rootLayout.addView(tvConsolation);

        // repRoundsMap groups matches by their round field, then by tree in bracket order.
        // repechageTrees keeps each tree's rounds by list position for the vertical layout.
        TreeMap<Integer, Map<String, List<Match>>> repRoundsMap = new TreeMap<>();
        LinkedHashMap<String, Map<Integer, List<Match>>> repechageTrees = new LinkedHashMap<>();

        int maxRepRound = -1;
        for (Bracket br : brackets) {
            if (br.name.equals("R1"))
                continue;
            String treeRef = br.name;
            ArrayList<List<Match>> rData = (ArrayList<List<Match>>) br.rounds;
            repechageTrees.put(treeRef, new TreeMap<>());
            for (int i = 0; i < rData.size(); i++) {
                List<Match> rm = rData.get(i);
                repechageTrees.get(treeRef).put(i, rm);
                for (Match m : rm) {
                    int rIdx = m.round;
                    if (rIdx > maxRepRound)
                        maxRepRound = rIdx;
                    repRoundsMap.computeIfAbsent(rIdx, k -> new LinkedHashMap<>()).computeIfAbsent(treeRef, k -> new ArrayList<>()).add(m);
                }
            }
        }

        // With no repechage match at all, only the divider and the title are drawn.
        if (maxRepRound < 0)
            return;

        int defaultBoxWidth = (int) (100.0f * density);
        int boxWidth = defaultBoxWidth;
        // Boxes take the width of the first right-side column when one is given, else 100dp.
        if (rightSideOffsetsWidths.length > 0) {
            boxWidth = rightSideOffsetsWidths[0];
        }

        HashMap<Integer, Integer> repRoundWidths = new HashMap<>();
        for (int r = 1; r <= maxRepRound; r++) {
            repRoundWidths.put(r, boxWidth);
        }

        // The gap between round-0 boxes is one extra box height plus the divider.
        int currentTreeGap = width + dividerHeight;

        // Each playoff tree gets its own starting Y
        HashMap<String, Float> repTreeStartY = new HashMap<>();
        HashMap<String, HashMap<Integer, HashMap<Integer, Float>>> repTreeLayout = new HashMap<>();

        for (String tName : repechageTrees.keySet()) {
            Map<Integer, List<Match>> rTree = repechageTrees.get(tName);
            HashMap<Integer, HashMap<Integer, Float>> layoutTree = new HashMap<>();
            for (int i = 0; i < rTree.size(); i++) {
                List<Match> rm = rTree.get(i);
                HashMap<Integer, Float> layoutRound = new HashMap<>();
                for (int j2 = 0; j2 < rm.size(); j2++) {
                    float topPos;
                    if (i == 0) {
                        // Round-0 boxes are spaced two box heights plus the divider apart. With
                        // width 48 and a 2px divider, the tops fall at 0, 98, 196 and 294.
                        topPos = (width + currentTreeGap) * j2;
                    } else {
                        // Each later box sits midway between its two feeders, j2*2 and j2*2+1. A
                        // missing second feeder falls back to the first, and a missing first
                        // feeder to 0. With the tops above, round 1 gets 49 and 245, and round 2
                        // gets 147.
                        Map<Integer, Float> prevLayout = layoutTree.get(i - 1);
                        if (prevLayout != null) {
                            Float t1 = prevLayout.get(j2 * 2);
                            Float t2 = prevLayout.get(j2 * 2 + 1);
                            float s1 = t1 != null ? t1 : 0f;
                            float s2 = t2 != null ? t2 : s1;
                            topPos = (s1 + s2) / 2f;
                        } else
                            topPos = j2 * currentTreeGap;
                    }
                    layoutRound.put(j2, topPos);
                }
                layoutTree.put(i, layoutRound);
            }
            repTreeLayout.put(tName, layoutTree);
        }

        float currentYOffset = 0f;
        for (String tName : repechageTrees.keySet()) {
            repTreeStartY.put(tName, currentYOffset);
            float maxRepTreeHeight = 0;
            HashMap<Integer, HashMap<Integer, Float>> lT = repTreeLayout.get(tName);
            if (lT != null) {
                for (HashMap<Integer, Float> map : lT.values())
                    for (Float v : map.values())
                        if (v != null)
                            if (v > maxRepTreeHeight)
                                maxRepTreeHeight = v;
            }
            // Reserva uno spazio esatto per l'header fluttuante + il margine (16dp)
            currentYOffset += maxRepTreeHeight + width + treeSpacing;
        }

        // Calculate accumulated starting X position for each Repechage Round
        int[] acrossAccumulatedRepPrefix = new int[maxRepRound + 1];
        for (int r = 0; r <= maxRepRound; r++) {
            if (r < roundOffsetsSide.length) {
                acrossAccumulatedRepPrefix[r] = roundOffsetsSide[r];
            } else if (roundOffsetsSide.length >= 2) {
                // Past the given offsets, columns keep the spacing of the last two. For offsets 0,
                // 120 and 240, round 3 lands at 360 and round 4 at 480.
                int diff = roundOffsetsSide[roundOffsetsSide.length - 1] -
                        roundOffsetsSide[roundOffsetsSide.length - 2];
                acrossAccumulatedRepPrefix[r] = roundOffsetsSide[roundOffsetsSide.length - 1] +
                        (r - roundOffsetsSide.length + 1) * diff;
            } else {
                // With fewer than two offsets there is no spacing to copy, so columns step by one
                // box width plus the column gap.
                acrossAccumulatedRepPrefix[r] = r * (boxWidth + columnGap);
            }
        }

        // maxRepRound is non-negative after the early return, so the width is the last column's
        // offset plus one box.
        int totalRightX = maxRepRound >= 0 ? acrossAccumulatedRepPrefix[maxRepRound] + boxWidth : boxWidth;

        FrameLayout rightBracketLayout = new FrameLayout(j());
        // The height covers all stacked trees, plus the mainHeightMatch offset, plus a 16dp bottom
        // margin.
        rightBracketLayout.setLayoutParams(new LinearLayout.LayoutParams(
                totalRightX, (int) currentYOffset + mainHeightMatch + (int) (16f * density)));

        // Add Round labels for Repechage (header above first round)
        TextView tvHRBelowHeader = new TextView(j());
        tvHRBelowHeader.setText("Round 1");
        tvHRBelowHeader.setGravity(Gravity.CENTER);
        tvHRBelowHeader.setTypeface(null, Typeface.BOLD_ITALIC);
        tvHRBelowHeader.setTextColor(0xFF666666);
        tvHRBelowHeader.setPadding(8, 4, 8, 4);
        FrameLayout.LayoutParams hParamsBelowHeader = new FrameLayout.LayoutParams(boxWidth, -2);
        hParamsBelowHeader.leftMargin = acrossAccumulatedRepPrefix[0];
        hParamsBelowHeader.topMargin = 0;
        tvHRBelowHeader.setLayoutParams(hParamsBelowHeader);
        rightBracketLayout.addView(tvHRBelowHeader);

        int[] repChainColorsArr = { 0xFFC86464, 0xFFD05050, 0xFFD83C3C, 0xFFE02828, 0xFFE81414, 0xFFF00000 };
        HashMap<String, Integer> repTreeColorMapArr = new HashMap<>();
        int nextColorIdxRepArr = 0;

        for (int r = 1; r <= maxRepRound; r++) {
            int acrossX = acrossAccumulatedRepPrefix[r];

            TextView hRFloating = new TextView(j());
            // Round indices are zero-based. Index 0 has the fixed Round 1 header, so index r is
            // labelled Round r+1.
            hRFloating.setText("Round " + (r + 1));
            hRFloating.setGravity(Gravity.CENTER);
            hRFloating.setTypeface(null, Typeface.BOLD_ITALIC);
            hRFloating.setTextColor(0xFF666666);
            hRFloating.setPadding(8, 4, 8, 4);
            FrameLayout.LayoutParams hParamsRFloating = new FrameLayout.LayoutParams(boxWidth, -2);
            hParamsRFloating.leftMargin = acrossX;
            hParamsRFloating.topMargin = 0;
            hRFloating.setLayoutParams(hParamsRFloating);
            rightBracketLayout.addView(hRFloating);

            Map<String, List<Match>> treeM = repRoundsMap.get(r);
            // Only rounds 1 to maxRepRound have an entry; the 100dp default covers any other.
            int bWidth = repRoundWidths.getOrDefault(r, defaultBoxWidth);
            if (treeM == null || treeM.isEmpty())
                continue;
            for (Map.Entry<String, List<Match>> cEntry : treeM.entrySet()) {
                String tName = cEntry.getKey();
                List<Match> rM = cEntry.getValue();
                // Colours go to trees in first-seen order while walking rounds upwards. The
                // seventh tree reuses the first colour.
                if (!repTreeColorMapArr.containsKey(tName)) {
                    repTreeColorMapArr.put(tName, repChainColorsArr[nextColorIdxRepArr % repChainColorsArr.length]);
                    nextColorIdxRepArr++;
                }
                int tColor = repTreeColorMapArr.get(tName);

                float startYForTree = repTreeStartY.get(tName) != null
                        ? repTreeStartY.get(tName)
                        : 0f;

                TextView compName = new TextView(j());
                compName.setText(tName);
                compName.setTextSize(9);
                compName.setGravity(Gravity.START);
                compName.setTextColor(tColor);
                compName.setTypeface(null, Typeface.ITALIC);
                compName.setPadding(2, 0, 2, 0);

                FrameLayout.LayoutParams compParams = new FrameLayout.LayoutParams(-2, -2);
                int labelOffset = (int) (startYForTree - (int) (14 * density));
                compParams.topMargin = labelOffset + mainHeightMatch; // Spaced to avoid label collision at y=0
                if (compParams.topMargin < mainHeightMatch)
                    compParams.topMargin = mainHeightMatch;
                compParams.leftMargin = acrossX;
                compName.setLayoutParams(compParams);
                // The first tree starts at Y 0 and so gets no name label. Later trees get their
                // name 14dp above their start, but never higher than mainHeightMatch.
                if (startYForTree > 10 * density)
                    rightBracketLayout.addView(compName);

                for (int i = 0; i < rM.size(); i++) {
                    Match m = rM.get(i);
                    Button b = new Button(j());
                    String nameA2 = formatDisplayRef(m.refA, participantList);
                    String nameB2 = formatDisplayRef(m.refB, participantList);
                    isPlaceholderName(nameA2);
                    isPlaceholderName(nameB2);

                    // Win counts are looked up by display name, before upper-casing.
                    int winScoreA2 = winCountComputed.getOrDefault(nameA2, 0);
                    int winScoreB2 = winCountComputed.getOrDefault(nameB2, 0);

                    b.setTextColor(Color.BLACK);

                    String resHtml2;
                    // Scores are shown only when both are non-negative; otherwise the box reads
                    // "x:x". The higher score is blue and the other red, so a tie shows both sides
                    // red. Win counts are prefixed only when above zero.
                    if (m.scoreA >= 0 && m.scoreB >= 0) {
                        String cA2 = m.scoreA > m.scoreB ? "#1976D2" : "#D32F2F";
                        String cB2 = m.scoreB > m.scoreA ? "#1976D2" : "#D32F2F";
                        String txtA2 = winScoreA2 > 0
                                ? "<b><font color='" + cA2 + "'>" + winScoreA2
                                + "</font></b> "
                                : "";
                        String txtB2 = winScoreB2 > 0 ? "<b><font color='" + cB2 + "'>" + winScoreB2
                                + "</font></b> "
                                : "";
                        String tS2 = "<b><font color='#222222'> " + m.scoreA + ":"
                                + m.scoreB + "</font></b>";
                        resHtml2 = txtA2
                                + "<font color='" + cA2 + "'>"
                                + nameA2.toUpperCase()
                                + "</font> Vs " + txtB2
                                + "<font color='" + cB2 + "'>"
                                + nameB2.toUpperCase()
                                + "</font>"
                                + tS2;
                    } else
                        resHtml2 = (winScoreA2 > 0 ? "<b>" + winScoreA2 + "</b> " + nameA2.toUpperCase()
                                : nameA2.toUpperCase())
                                + " Vs " + (winScoreB2 > 0 ? "<b>" + winScoreB2 + "</b> " + nameB2.toUpperCase()
                                : nameB2.toUpperCase()) + " <b>x:x</b>";
                    b.setText(Html.fromHtml(resHtml2));

                    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    b.setSingleLine(true);
                    b.setPadding(8, 0, 8, 0);
                    b.setIncludeFontPadding(false);
                    b.setGravity(Gravity.CENTER);
                    b.setOnClickListener(new MatchClickListener(this, m, participantList, 1));
                    b.setOnLongClickListener(new BracketLongClickListener(0, this));

                    int activeBgColor2 = lightenColor(tColor);
                    GradientDrawable shape2 = new GradientDrawable();
                    shape2.setCornerRadius(8 * density);
                    shape2.setColor(activeBgColor2);
                    shape2.setStroke((int) (1 * density), Color.GRAY);
                    b.setBackground(shape2);
                    // Calculate actual Y for this match
                    HashMap<Integer, HashMap<Integer, Float>> tL = repTreeLayout.get(tName);
                    float yR2 = 0;
                    if (tL != null) {
                        Bracket repTreeDataModelArr = findTreeByName(
                                tName);
                        if (repTreeDataModelArr != null) {
                            ArrayList<List<Match>> repRoundsDataArr = (ArrayList<List<Match>>) repTreeDataModelArr.rounds;
                            // The match is found by identity in its own tree, which gives the
                            // (round, index) key into the precomputed layout. If it is not found,
                            // the box sits at the tree's start Y. The break only leaves the inner
                            // loop.
                            for (int dr = 0; dr < repRoundsDataArr.size(); dr++) {
                                List<Match> dM = repRoundsDataArr.get(dr);
                                for (int di = 0; di < dM.size(); di++)
                                    if (dM.get(di) == m) {
                                        HashMap<Integer, Float> tM = tL
                                                .get(dr);
                                        if (tM != null && tM.containsKey(di))
                                            yR2 = tM.get(di);
                                        break;
                                    }
                            }
                        }
                    }

                    // width is the box height here, the same unit the vertical layout is spaced
                    // in.
                    FrameLayout.LayoutParams bPRep2 = new FrameLayout.LayoutParams(bWidth, width);
                    bPRep2.topMargin = (int) (startYForTree + yR2) + mainHeightMatch;
                    bPRep2.leftMargin = acrossX;
                    b.setLayoutParams(bPRep2);
                    rightBracketLayout.addView(b);
                }
            }
        }

        rootLayout.addView(rightBracketLayout);
    }

    public final void renameTeam(String oldName, String newName) {
        // The R1 bracket is left alone. In every other bracket, any slot equal to oldName is
        // replaced, on either side.
        for (Bracket br : brackets) {
            if (br.name.equals("R1"))
                continue;
            for (List<Match> roundList : (ArrayList<List<Match>>) br.rounds) {
                for (Match m : roundList) {
                    if (m.refA.equals(oldName)) {
                        m.refA = newName;
                    }
                    if (m.refB.equals(oldName)) {
                        m.refB = newName;
                    }
                }
            }
        }
    }

    public final String resolveSlot(String ref, List<List<Match>> cRounds, int limitRound) {
        // null and "Empty" both give "Empty". Anything not starting with W or L is taken as a name
        // and returned unchanged.
        if (ref == null || ref.equals("Empty"))
            return "Empty";
        if (!ref.startsWith("W") && !ref.startsWith("L"))
            return ref;
        try {
            char type = ref.charAt(0);
            int num = Integer.parseInt(ref.substring(1));
            // An L reference always reads the third round from the end, or round 0 when there are
            // fewer than three rounds, whatever limitRound is. A W reference reads the round just
            // before limitRound, so "W3" with limitRound 2 is the winner of the third match in
            // rounds[1].
            int rIdx = type == 'L' ? Math.max(0, cRounds.size() - 3) : limitRound - 1;
            if (rIdx < 0 || rIdx >= cRounds.size())
                return ref;
            for (Match m : cRounds.get(rIdx)) {
                if ((m.index + 1) == num) {
                    if (type == 'W' && m.winner != null)
                        return m.winner;
                    if (type == 'L' && m.winner != null) {
                        // Both sides are resolved one round earlier and mapped to participant
                        // names, so they can be compared with the recorded winner.
                        String sA_ = resolveSlot(m.refA, cRounds, rIdx);
                        String sB_ = resolveSlot(m.refB, cRounds, rIdx);
                        if (sA_ == null || sA_.equals("Empty")) {
                            sA_ = "Empty";
                        } else {
                            String[] names = getParticipantNameList();
                            if (names != null)
                                sA_ = resolveParticipant(sA_, names);
                        }
                        if (sB_ == null || sB_.equals("Empty")) {
                            sB_ = "Empty";
                        } else {
                            String[] names = getParticipantNameList();
                            if (names != null)
                                sB_ = resolveParticipant(sB_, names);
                        }
                        // The loser is the lower score. On a tie it is the side that is not the
                        // recorded winner, or sA when the winner matches neither side.
                        if (m.scoreA > m.scoreB)
                            return sB_;
                        if (m.scoreB > m.scoreA)
                            return sA_;
                        if (m.winner != null && m.winner.equals(sA_))
                            return sB_;
                        if (m.winner != null)
                            return sA_;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Unparsable numbers, out-of-range rounds, unmatched indices and undecided matches all
        // leave the reference unchanged.
        return ref;
    }

    public final String resolveLoserRef(String ref, String[] p) {
        try {
            // The expected shape is L_<bracket>_R<round>_<match>, and the bracket name may itself
            // contain underscores. "L_R2_A_R3_1" splits into five parts with "R3" at index 3,
            // giving bracket "R2_A", round 3, match 1.
            String[] p_arr = ref.split("_");
            if (p_arr.length < 4)
                return ref;
            String sLvl = p_arr[1];
            int rIdx = -1;
            int lastRIdx = p_arr.length - 2;
            if (p_arr[lastRIdx].startsWith("R")) {
                rIdx = lastRIdx;
            } else {
                // When the second-last part is not a round, scan backwards for the last part
                // shaped R<digits>. The scan stops at index 2 so the bracket name keeps at least
                // one part.
                for (int i_ = p_arr.length - 2; i_ >= 2; i_--) {
                    if (p_arr[i_].startsWith("R") && p_arr[i_].length() > 1) {
                        try {
                            Integer.parseInt(p_arr[i_].substring(1));
                            rIdx = i_;
                            break;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            if (rIdx == -1 || rIdx < 2)
                return ref;

            StringBuilder bBuilder = new StringBuilder(p_arr[1]);
            for (int i_ = 2; i_ < rIdx; i_++)
                bBuilder.append("_").append(p_arr[i_]);
            String bRef = bBuilder.toString();
            int rNum = Integer.parseInt(p_arr[rIdx].substring(1));
            int mNum = Integer.parseInt(p_arr[rIdx + 1]);

            Bracket treeM = findTreeByName(bRef);
            if (treeM == null)
                return ref;
            ArrayList<List<Match>> cR = (ArrayList<List<Match>>) treeM.rounds;
            int ri = rNum - 1;
            if (ri < 0 || ri >= cR.size())
                return ref;
            List<Match> rM = cR.get(ri);
            int mi = mNum - 1;
            if (mi < 0 || mi >= rM.size())
                return ref;
            Match mt = rM.get(mi);

            // Only the R1 bracket resolves its slots through the main rounds; other brackets just
            // format their refs for display.
            String sA = bRef.equals("R1") ? resolveParticipant(resolveSlot(mt.refA, rounds, ri), p)
                    : formatDisplayRef(mt.refA, p);
            String sB = bRef.equals("R1") ? resolveParticipant(resolveSlot(mt.refB, rounds, ri), p)
                    : formatDisplayRef(mt.refB, p);

            // A match with one or both slots Empty has no loser, so the slot resolves to Empty.
            boolean eA = "Empty".equals(sA), eB = "Empty".equals(sB);
            if (eA && eB)
                return "Empty";
            if (eA ^ eB)
                return "Empty";

            boolean pA = isPlaceholderName(sA) || eA;
            boolean pB = isPlaceholderName(sB) || eB;
            // Only a match between two real participants has a loser
            if (pA || pB)
                return ref;

            // The score decides first. The recorded winner counts only on equal scores and only if
            // it names one of the two sides; otherwise the reference stays unresolved.
            String matchWinner = null;
            if (mt.scoreA > mt.scoreB)
                matchWinner = sA;
            else if (mt.scoreB > mt.scoreA)
                matchWinner = sB;
            else if (mt.winner != null && !mt.winner.equals("Empty") && !isPlaceholderName(mt.winner))
                if (mt.winner.equals(sA) || mt.winner.equals(sB))
                    matchWinner = mt.winner;

            if (matchWinner == null)
                return ref;
            return matchWinner.equals(sA) ? sB : sA;
        } catch (Exception e) {
            // Any parse or index failure leaves the reference as written.
            Log.e("KOFragment", "Error resolving loser ref: " + ref, e);
            return ref;
        }
    }

    public final String resolveRef(String ref, String[] p) {
        if (ref == null)
            return "Empty";
        if (ref.startsWith("L_"))
            return resolveLoserRef(ref, p);
        if (ref.startsWith("W_"))
            return resolveLabel(ref, p);
        // A plain name comes back as the matching entry of p, or unchanged if none matches.
        if (!ref.startsWith("ML")) {
            for (String n : p)
                if (ref.equals(n))
                    return n;
            return ref;
        }
        if (!ref.startsWith("ML"))
            return "Empty";
        try {
            // ML<round>_<match> uses 1-based numbers into the main rounds, so "ML2_3" is the third
            // match of rounds[1]. The result is the loser: the side whose resolved name is not the
            // winner, or rA when the winner matches neither side.
            String[] p_arr = ref.substring(2).split("_");
            int rIdx = Integer.parseInt(p_arr[0]) - 1, mIdx = Integer.parseInt(p_arr[1]) - 1;
            if (rIdx < 0 || rIdx >= rounds.size())
                return "Empty";
            List<Match> rM = rounds.get(rIdx);
            if (mIdx < 0 || mIdx >= rM.size())
                return "Empty";
            Match mt = rM.get(mIdx);
            // Until the match has a winner, or when a number is malformed, the slot reads Empty.
            if (mt.winner != null) {
                String a = resolveSlot(mt.refA, rounds, rIdx), b = resolveSlot(mt.refB, rounds, rIdx);
                String rA = resolveParticipant(a, p), rB = resolveParticipant(b, p);
                return mt.winner.equals(rA) ? rB : rA;
            }
        } catch (Exception ignored) {
        }
        return "Empty";
    }
}
