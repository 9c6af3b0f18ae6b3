package com.elvelix.scores.ui;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.a;
import com.elvelix.scores.ScoresViewModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import unnamed.Bracket;
import unnamed.LongClickListener;
import unnamed.MatchClickListener2;
import unnamed.MatchGroup;
import unnamed.Match;
import unnamed.RankComparator2;
import unnamed.RoundData;

public class KOFragment extends a {

    public ScoresViewModel viewModel;

    // --- Bracket model ---
    public final ArrayList<List<Match>> rounds = new ArrayList<>();
    public final ArrayList bracketGroups = new ArrayList<>();
    public RoundData bracket = null;
    public boolean repechage = false;

    public static final int[][] colorPairs = {
            {-10496, -32944}, {-7872774, -7306018}, {-32, -989556},
            {-6751336, -6632142}, {-5658199, -2302756}, {-16711681, -12982433}
    };

    public int modus = 0;
    public final ArrayList<MatchGroup> groups = new ArrayList<>();

    public int selectedIndex = -1;


    public final Bracket bracketBuilder;
        

    public final void renderTable(LinearLayout parent) {
        // Cleared first so each call replaces the previous render instead of stacking on it.
        parent.removeAllViews();

        try {
            // If the lookup throws, selectedIndex keeps its previous value, which starts at -1.
            this.selectedIndex = viewModel.getRoundColorCycleIndex(1);
        } catch (Exception ignored) {}

        // If groups are loaded (any KO-modus ≥ 2), use multi-group rendering.
        // renderGroupBracket handles the actual rendering of each group.
        if (this.modus >= 2 && !this.groups.isEmpty()) {
            if (j() != null) {
                try {
                    float d2 = m().getDisplayMetrics().density;
                    int b2 = (int) (32 * d2);
                    int r2 = (int) (16 * d2);     // row spacing

                    int colorIdx2 = 0;
                    try { colorIdx2 = viewModel.getRoundColorCycleIndex(1); } catch (Exception ignored) {}
                    // The color index wraps over the six pairs and falls back to 0 if the view
                    // model throws.
                    int[] cp2 = colorPairs[colorIdx2 % colorPairs.length];
                    int c1_2 = cp2[0], c2_2 = cp2[1];

                    // Modus 5 and above use the pool positions, otherwise the final positions
                    HashMap<String, Integer> savedPositions2 = (this.modus >= 5)
                            ? loadPoolPositions() : loadFinalPositions();

                    int screenW2 = m().getDisplayMetrics().widthPixels;
                    int playerW = (int) (180 * d2);  // approximate button width per player
                    int g2 = (int) (2 * d2);
                    int spacing2 = r2;

                    int maxMatches = 0;
                    for (MatchGroup gr : groups) {
                        maxMatches = Math.max(maxMatches, gr.matches.size());
                    }
                    // Calculate how many groups fit next to each other
                    int stepW = maxMatches <= 1 ? playerW : (int) (playerW * 0.6f) + (int) (8 * d2);
                    int maxGroupBracketW2 = Math.max(maxMatches - 1, 0) * stepW + playerW;
                    int padding2 = (int) (20 * d2);
                    int groupsPerRow = Math.max(1, (screenW2 - padding2) / (maxGroupBracketW2 + padding2 + r2));

                    // Lay out the groups in horizontal rows
                    LinearLayout currentRow = null;
                    for (int gi = 0; gi < groups.size(); gi++) {
                        // A new row starts every groupsPerRow groups, with a vertical spacer
                        // before every row except the first.
                        if (gi % groupsPerRow == 0) {
                            currentRow = new LinearLayout(j());
                            currentRow.setOrientation(LinearLayout.HORIZONTAL);
                            currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            if (gi > 0) {
                                View spacer = new View(j());
                                spacer.setLayoutParams(new LinearLayout.LayoutParams(-1, r2));
                                parent.addView(spacer);
                            }
                            parent.addView(currentRow);
                        }

                        MatchGroup group = groups.get(gi);
                    
                        // Add horizontal spacing inside the row
                        if (gi % groupsPerRow > 0) {
                            View hSpacer = new View(j());
                            hSpacer.setLayoutParams(new LinearLayout.LayoutParams(spacing2, 1));
                            currentRow.addView(hSpacer);
                        }

                        // Group box with header
                        LinearLayout groupBox = new LinearLayout(j());
                        groupBox.setOrientation(LinearLayout.VERTICAL);
                        groupBox.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

                        TextView gLabel = new TextView(j());
                        // The group name is the fallback when there is no label.
                        gLabel.setText(group.label != null ? group.label : group.name);
                        gLabel.setTextColor(0xFF333333);
                        gLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        gLabel.setTypeface(null, Typeface.BOLD);
                        gLabel.setPadding(8, 4, 8, 4);
                        groupBox.addView(gLabel);

                        FrameLayout groupContainer = new FrameLayout(j());
                        groupContainer.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                    
                        renderGroupBracket(groupContainer, group, c1_2, c2_2, b2, g2, playerW, d2, savedPositions2);

                        groupBox.addView(groupContainer);
                        currentRow.addView(groupBox);
                    }
                } catch (Exception e) {
                    // Render errors are logged and shown, and the rankings below are still
                    // computed.
                    Log.e("KOFragment", "Error in renderMultiGroupKOTable: " + e.getMessage(), e);
                    Toast.makeText(j(), "Render Error: " + e.getClass().getSimpleName() + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // Rankings are computed on every path, even when there is no host to render into.
            computeKORankings();
            return;
        }

        // Other group modi without loaded groups only compute the rankings
        if (this.modus >= 2) {
            computeKORankings();
            return;
        }

        String[] participants = getParticipantNameList();
        int numParticipants = (participants != null) ? participants.length : 10;
        if (participants == null || participants.length == 0) {
            computeKORankings();
            return; 
        }

        // Round up to the next power of two so every first-round pairing has two slots, e.g. 10
        // participants give 16 and 5 give 8.
        int bracketSize = 1;
        while (bracketSize < numParticipants) {
            bracketSize *= 2;
        }

        // Sort players by their saved positions
        ArrayList<String> sortedPlayers = new ArrayList<>();
        HashMap<String, Integer> savedPositions = loadFinalPositions();
        for (String p : participants) {
            // Null, blank and "Empty" names are left out of the ranking, but bracketSize still
            // comes from the full array length, so any slot they leave is padded with "Empty"
            // below.
            if (p != null && !p.trim().isEmpty() && !p.equals("Empty")) sortedPlayers.add(p);
        }
        sortedPlayers.sort(new RankComparator2(savedPositions, 0));

        String[] p = new String[bracketSize];
        for (int i = 0; i < bracketSize; i++) {
            if (i < sortedPlayers.size()) {
                p[i] = sortedPlayers.get(i);
            } else {
                p[i] = "Empty";
            }
        }

        int[] pRanks = new int[bracketSize];
        for (int i = 0; i < bracketSize; i++) {
            pRanks[i] = savedPositions.getOrDefault(p[i], 0);
        }

        // Build the tree only when no rounds exist yet
        if (this.rounds.isEmpty()) {
            loadKoTree(numParticipants, repechage);
            advanceByes(p);
            if (repechage && !bracketGroups.isEmpty()) {
                resolveBracketLinks(p);
                resolveTrees(p);
            }
        }

        float density = m().getDisplayMetrics().density;
        int boxHeight = (int) (32 * density);

        int colorIdx = 0;
        try {
            colorIdx = viewModel.getRoundColorCycleIndex(1);
        } catch (Exception ignored) {
        }
        int[] cp = colorPairs[colorIdx % colorPairs.length];
        int c1 = cp[0], c2 = cp[1];

        // 1. Calculate Y-positions for all matches across all rounds
        List<List<Float>> roundYs = new ArrayList<>();
        List<List<Button>> roundViews = new ArrayList<>();

        for (int r = 0; r < rounds.size(); r++) {
            int numMatches = rounds.get(r).size();
            List<Float> currY = new ArrayList<>();
            List<Button> currViews = new ArrayList<>();
            int gapY = (int) (2 * density);

            for (int i = 0; i < numMatches; i++) {
                float y;
                if (r == 0) {
                    // At density 2, boxHeight is 64 and gapY 4, so round 1 sits at 0, 68, 136,
                    // 204, round 2 at 34 and 170, and round 3 at 102.
                    y = (boxHeight + gapY) * i;
                } else {
                    // Average the positions of the two feeders
                    List<Float> prevY = roundYs.get(r - 1);
                    // Match i sits midway between its feeders 2i and 2i+1 of the previous round. A
                    // missing second feeder reuses the first, and a missing first counts as 0.
                    float y1 = (i * 2 < prevY.size()) ? prevY.get(i * 2) : 0;
                    float y2 = (i * 2 + 1 < prevY.size()) ? prevY.get(i * 2 + 1) : y1;
                    y = (y1 + y2) / 2f;
                }
                currY.add(y);

                Match match = rounds.get(r).get(i);
                Button btn = new Button(j());

                String refA = resolveSlot(match.p1Ref, rounds, r);
                String refB = resolveSlot(match.p2Ref, rounds, r);
                String pA = resolveParticipant(refA, p);
                String pB = resolveParticipant(refB, p);

                // DEBUG: log resolved participant names for round 0
                if (r == 0) {
                    Log.d("KOFragment", "RENDER R1 Match " + i + ": match.p1=" + match.p1Ref + " -> p1Ref=" + refA + " -> p1Name=" + pA);
                    Log.d("KOFragment", "RENDER R1 Match " + i + ": match.p2=" + match.p2Ref + " -> p2Ref=" + refB + " -> p2Name=" + pB);
                }

                // Names without a saved position get 0, which hides the rank prefix.
                int rankA = savedPositions.getOrDefault(pA, 0);
                int rankB = savedPositions.getOrDefault(pB, 0);

                String text;
                String colorA = "#D32F2F";
                String colorB = "#D32F2F";
                // A negative score means the match is unplayed and it shows "x:x". A tie colours
                // neither side as the winner.
                if (match.score1 >= 0 && match.score2 >= 0) {
                    boolean aWon = match.score1 > match.score2;
                    boolean bWon = match.score2 > match.score1;
                    if (aWon) colorA = "#1976D2";
                    if (bWon) colorB = "#1976D2";

                    String prefixA = (rankA > 0) ? "<b><font color='" + colorA + "'>" + rankA + "</font></b> " : "";
                    String prefixB = (rankB > 0) ? "<b><font color='" + colorB + "'>" + rankB + "</font></b> " : "";
                    String fA = "<font color='" + colorA + "'>" + pA.toUpperCase() + "</font>";
                    String fB = "<font color='" + colorB + "'>" + pB.toUpperCase() + "</font>";
                    String scoreHtml = "<b><font color='#222222'> " + match.score1 + ":" + match.score2 + "</font></b>";
                    text = prefixA + fA + " Vs " + prefixB + fB + scoreHtml;
                } else {
                    String formattedLeft = (rankA > 0 ? "<b>" + rankA + "</b> " : "") + pA.toUpperCase();
                    String formattedRight = (rankB > 0 ? "<b>" + rankB + "</b> " : "") + pB.toUpperCase();
                    text = formattedLeft + " Vs " + formattedRight + " <b>x:x</b>";
                }
                btn.setAllCaps(false);
                btn.setTextColor(Color.BLACK);
                btn.setText(Html.fromHtml(text));
                btn.setSingleLine(true);
                btn.setPadding(8, 0, 8, 0);
                btn.setIncludeFontPadding(false);
                btn.setGravity(Gravity.CENTER);
                btn.setOnClickListener(new MatchClickListener2(this, match, p, 0));
                btn.setOnLongClickListener(new LongClickListener(1, this));

                // Blend weight runs from 0 in the first round to 1 in the last, e.g. 0, 1/3, 2/3
                // and 1 for 4 rounds. A single round uses c1 only.
                float fraction = (rounds.size() <= 1) ? 0 : (float) r / (rounds.size() - 1);
                int bgColor = blendColors(c1, fraction, c2);
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(8 * density);
                bg.setColor(bgColor);
                bg.setStroke((int) (1 * density), Color.GRAY);
                btn.setBackground(bg);

                TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, boxHeight);
                // These params only hold until placement below, where FrameLayout params replace
                // them.
                params.setMargins(r * 32, 0, 0, 0);
                btn.setLayoutParams(params);
                currViews.add(btn);
            }
            roundYs.add(currY);
            roundViews.add(currViews);
        }

        // 2. Estimate widths and positions
        int realRounds = roundViews.size();

        int colWidth = (int) (120 * density);

        int paddingH = (int) (8 * density);

        // A separate 3rd place match follows the final when both last rounds hold one match
        boolean hasThirdPlace = !repechage && realRounds >= 3
                && rounds.get(realRounds - 1).size() == 1 && rounds.get(realRounds - 2).size() == 1;
        int numRounds = hasThirdPlace ? realRounds - 1 : realRounds;

        // All columns share the width of the widest first-round button
        int[] colWidths = new int[realRounds];
        if (realRounds > 0) {
            int maxW = 0;
            List<Button> btns = roundViews.get(0);
            for (Button btn : btns) {
                btn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int w = btn.getMeasuredWidth();
                if (w > maxW) maxW = w;
            }
            // Safety padding for Font descent / shadows
            colWidth = Math.max(maxW + (!btns.isEmpty() ? (int) (btns.get(0).getTextSize() * 1.2f) : 0), colWidth);
        }

        for (int jj = 0; jj < realRounds; jj++) {
            colWidths[jj] = colWidth;
        }

        // Calculate X position for each round
        int[] xPositions = new int[realRounds];
        int roundOffset = (int) (24 * density); // room above the matches for the round labels

        xPositions[0] = 0;
        for (int jj = 1; jj < numRounds; jj++) {
            List<Float> prevY = roundYs.get(jj - 1);

            // Smallest vertical gap between a box of this round and one of the previous round (-1 if they overlap)
            float minGap = Float.MAX_VALUE;
            for (float curY : roundYs.get(jj)) {
                for (float prevYBase : prevY) {
                    float gap;
                    if (curY >= prevYBase + boxHeight) {
                        gap = curY - (prevYBase + boxHeight);
                    } else if (prevYBase >= curY + boxHeight) {
                        gap = prevYBase - (curY + boxHeight);
                    } else {
                        gap = -1f;
                    }
                    if (gap < minGap) minGap = gap;
                }
            }

            // Overlapping columns need the full width, others may be drawn closer together
            int step;
            // Example at colWidth 240 and paddingH 16: round 2 at 34 overlaps the round-1 boxes
            // 0..64 and 68..132, so step is 256. Round 3 at 102 is 4 below the box 34..98, less
            // than boxHeight, so step is 160. Otherwise it would be 100.
            if (minGap < 0) {
                step = colWidth + paddingH;
            } else {
                step = (int) (minGap < boxHeight ? colWidth * 0.6f : colWidth * 0.35f) + paddingH;
            }
            if (step < paddingH) step = paddingH;
            xPositions[jj] = xPositions[jj - 1] + step;
        }

        // 3. Add to container
        int requiredWidth;
        if (numRounds > 0) {
            requiredWidth = xPositions[numRounds - 1] + colWidth;
        } else {
            requiredWidth = 0;
        }

        // Find bounds
        float maxYFound = 0;
        for (int jj = 0; jj < numRounds; jj++) {
            for (float y : roundYs.get(jj)) {
                if (y + boxHeight > maxYFound) maxYFound = y + boxHeight;
            }
        }

        // Place the 3rd place box below the final and the semifinals
        int thirdPlaceX;
        int thirdPlaceY;
        if (hasThirdPlace) {
            int finalIdx = numRounds - 1;
            float finalY = roundYs.get(finalIdx).get(0);
            float semiBottom = 0;
            for (float y : roundYs.get(numRounds - 2)) {
                if (y + boxHeight > semiBottom) semiBottom = y + boxHeight;
            }
            // The 3rd place box goes one roundOffset below whichever is lower, the final or the
            // bottom semifinal, so it overlaps neither.
            thirdPlaceY = (int) Math.max(finalY + boxHeight + roundOffset, semiBottom + roundOffset);
            // It is shifted a quarter column right of the final's column.
            thirdPlaceX = xPositions[finalIdx] + colWidth / 4;
            if (thirdPlaceY + boxHeight > maxYFound) {
                maxYFound = thirdPlaceY + boxHeight;
            }
            if (thirdPlaceX + colWidth > requiredWidth) {
                requiredWidth = thirdPlaceX + colWidth;
            }
        } else {
            thirdPlaceY = 0;
            thirdPlaceX = 0;
        }

        // The height adds roundOffset back because all boxes are drawn shifted down by it.
        int requiredHeight = (int) maxYFound + roundOffset + paddingH;

        FrameLayout pRoundsContainer = new FrameLayout(j());
        pRoundsContainer.setLayoutParams(new LinearLayout.LayoutParams(requiredWidth, requiredHeight));
        
        // --- DRAW ROUNDS & MATCHES ---
        for (int tr = 0; tr < numRounds; tr++) {
            // Draw Round Header
            int headerX = xPositions[tr];
            
            TextView headerTv = new TextView(j());
            // Headers are numbered from 1, and the 3rd place round gets its own header instead.
            headerTv.setText("Round " + (tr + 1));
            headerTv.setTextColor(Color.BLACK);
            headerTv.setGravity(Gravity.CENTER);
            headerTv.setTypeface(null, Typeface.BOLD_ITALIC);
            headerTv.setPadding(8, 4, 8, 4);
            
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(colWidths[tr], -2);
            titleParams.leftMargin = headerX;
            titleParams.topMargin = 0;
            headerTv.setLayoutParams(titleParams);
            pRoundsContainer.addView(headerTv);

            // Match Buttons
            List<Button> btns = roundViews.get(tr);
            List<Float> ys = roundYs.get(tr);
            for (int m = 0; m < btns.size(); m++) {
                View child = btns.get(m);
                float exactY = ys.get(m);
                
                FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(colWidths[tr], boxHeight);
                btnParams.leftMargin = headerX;
                // Every box is pushed down by roundOffset to leave the top strip free for the
                // round headers at topMargin 0.
                btnParams.topMargin = (int) exactY + roundOffset;
                child.setLayoutParams(btnParams);
                pRoundsContainer.addView(child);
            }
        }

        // --- DRAW 3RD PLACE ---
        if (hasThirdPlace) {
            int thirdRoundIdx = realRounds - 1;
            
            TextView tpHeaderTv = new TextView(j());
            tpHeaderTv.setText("Final 3rd:4th pos.");
            tpHeaderTv.setTextColor(Color.BLACK);
            tpHeaderTv.setGravity(Gravity.CENTER);
            tpHeaderTv.setTypeface(null, Typeface.BOLD_ITALIC);
            tpHeaderTv.setPadding(8, 4, 8, 4);
            
            FrameLayout.LayoutParams tpTitleParams = new FrameLayout.LayoutParams(colWidths[thirdRoundIdx], -2);
            tpTitleParams.leftMargin = thirdPlaceX;
            int tpTop = thirdPlaceY + roundOffset;
            // Its header sits 20dp above the box, mirroring the round headers above the top row.
            tpTitleParams.topMargin = tpTop - (int) (20 * density);
            tpHeaderTv.setLayoutParams(tpTitleParams);
            pRoundsContainer.addView(tpHeaderTv);

            List<Button> itemBtns = roundViews.get(thirdRoundIdx);
            for (int m = 0; m < itemBtns.size(); m++) {
                View child = itemBtns.get(m);
                FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(colWidths[thirdRoundIdx], boxHeight);
                btnParams.leftMargin = thirdPlaceX;
                btnParams.topMargin = tpTop;
                child.setLayoutParams(btnParams);
                pRoundsContainer.addView(child);
            }
        }

        parent.addView(pRoundsContainer);
        // The repechage bracket is added under the main frame and reuses its column widths, x
        // positions and offset.
        if (repechage && !bracketGroups.isEmpty()) {
            drawBracket(parent, p, savedPositions, boxHeight, density, colWidths, xPositions, roundOffset);
        }
        computeKORankings();
    }

}
