package com.elvelix.scores.ui;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Space;
import androidx.fragment.app.a;
import com.elvelix.scores.ScoresViewModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import unnamed.Bracket;
import unnamed.DialogDismissListener;
import unnamed.DialogShowListener;
import unnamed.Match;
import unnamed.MatchGroup;
import unnamed.ProgressComparator;
import unnamed.RankComparator2;
import unnamed.RankingComparator;
import unnamed.ResetClickListener;
import unnamed.RoundData;
import unnamed.ScoreClickListener2;
import unnamed.SeedComparator;

/**
 * Knockout screen: opens the score dialog for a match and writes final rankings to viewModel for
 * pool groups, a plain knockout, or a knockout with repechage brackets.
 */
public class KOFragment extends a {

    public ScoresViewModel viewModel;

    // --- Data structures ---
    public final ArrayList<ArrayList<Match>> rounds = new ArrayList<>(); // Main KO rounds
    public final ArrayList bracketGroups = new ArrayList<>(); // Repechage bracket groups
    public final ArrayList<RoundData> brackets = new ArrayList<>(); // Repechage brackets, identified by tag
    public boolean repechage = false; // Whether current bracket is repechage
    /**
     * A value of 2 or above, together with non-empty groups, selects the pool-group ranking in
     * computeKORankings.
     */
    public int modus = 0;
    public final ArrayList<MatchGroup> groups = new ArrayList<>(); // Pool groups
    public int selectedIndex = -1;
    
    public Bracket importLauncher;
    public final Bracket bracketBuilder;
    public final Bracket optionsLauncher;
    
    // Color pairs
    public static final int[][] colorPairs = {
        {-10496, -32944},        // Gold
        {-7872774, -7306018},    // LightBlue
        {-32, -989556},          // LightYellow
        {-6751336, -6632142},    // LightGreen
        {-5658199, -2302756},    // Silver
        {-16711681, -12982433}   // Cyan
    };

    /**
     * Shows a score picker for one match with buttons 0-15, Cancel and RESET. roundIndex is passed
     * to the score listeners as given, while slot names are resolved with the round found by
     * findRoundIndex. Bye matches skip that lookup and show their raw refs through
     * formatDisplayRef.
     */
    public final void showScoreDialog(Match match, String[] participantNames, int roundIndex) {
        // Find which round index this match belongs to
        int foundRoundIndex = match.bye ? -1 : findRoundIndex(match);

        // For a bye match, take participant names directly from left/right
        String actualLeft = match.left;
        String actualRight = match.right;
        
        // Only resolve references for normal matches, not bye matches
        if (!match.bye && foundRoundIndex >= 0) {
            // If findRoundIndex gives a negative index, the raw left and right values go straight
            // to resolveParticipant.
            actualLeft = resolveSlot(match.left, rounds, foundRoundIndex);
            actualRight = resolveSlot(match.right, rounds, foundRoundIndex);
        }

        String nameLeftDisplay = match.bye ? formatDisplayRef(match.left, participantNames) : resolveParticipant(actualLeft, participantNames);
        String nameRightDisplay = match.bye ? formatDisplayRef(match.right, participantNames) : resolveParticipant(actualRight, participantNames);

        AlertDialog.Builder builder = new AlertDialog.Builder(j());
        // The right-hand name comes first in the title.
        builder.setTitle(nameRightDisplay.toUpperCase() + "      Vs " + nameLeftDisplay.toUpperCase());

        // Grid of 6 columns: score buttons, then Cancel and RESET
        GridLayout grid = new GridLayout(j());
        // Six columns: row 0 holds 0-5, and rows 1 and 2 put five buttons each in columns 1-5. Row
        // 3 is a spacer and row 4 holds the actions, hence five rows.
        int columnCount = 6;
        grid.setColumnCount(columnCount);
        grid.setRowCount(5);

        // One-element holder: the listeners are built before the dialog exists and read dialog[0]
        // after it is assigned below, which happens before show.
        final android.app.AlertDialog[] dialog = new android.app.AlertDialog[1];

        // Fixed min height for buttons (dp -> pixels)
        float density = m().getDisplayMetrics().density;
        // The cast truncates: at density 2.625, 48 dp gives 126 px.
        int minButtonHeightPx = (int)(48 * density); // 48dp minimum touch target

        // Row 0: 0 - 5
        for (int i = 0; i < 6; i++) {
            Button btn = new Button(j());
            btn.setText(String.valueOf(i));
            btn.setMinHeight(minButtonHeightPx);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f);
            btn.setPadding(4, 4, 4, 4);
            final int score = i;
            btn.setOnClickListener(new ScoreClickListener2(this, match, roundIndex, score, dialog, 0));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Zero width plus a column weight of 1 makes GridLayout share the width equally among
            // the columns.
            lp.width = 0;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(i, 1f);
            lp.rowSpec = GridLayout.spec(0);
            lp.setMargins(4, 4, 4, 4);
            btn.setLayoutParams(lp);
            grid.addView(btn);
        }

        // Empty cell in column 0
        Space emptyCell1 = new Space(j());
        // Weighted placeholder keeps column 0 taken in this row, so the buttons sit in columns 1-5
        // at the same widths as row 0.
        GridLayout.LayoutParams emptyLp1 = new GridLayout.LayoutParams();
        emptyLp1.width = 0;
        emptyLp1.height = minButtonHeightPx;
        emptyLp1.columnSpec = GridLayout.spec(0, 1f);
        emptyLp1.rowSpec = GridLayout.spec(1);
        emptyCell1.setLayoutParams(emptyLp1);
        grid.addView(emptyCell1);

        // Row 1: 6 - 10 (start at column 1)
        for (int i = 1; i < 6; i++) {
            // i runs 1-5, giving scores 6-10.
            int score = 5 + i;
            Button btn = new Button(j());
            btn.setText(String.valueOf(score));
            btn.setMinHeight(minButtonHeightPx);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f);
            btn.setPadding(4, 4, 4, 4);
            final int s = score;
            btn.setOnClickListener(new ScoreClickListener2(this, match, roundIndex, s, dialog, 1));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(i, 1f);
            lp.rowSpec = GridLayout.spec(1);
            lp.setMargins(4, 4, 4, 4);
            btn.setLayoutParams(lp);
            grid.addView(btn);
        }
        
        // Empty cell in column 0
        Space emptyCell2 = new Space(j());
        GridLayout.LayoutParams emptyLp2 = new GridLayout.LayoutParams();
        emptyLp2.width = 0;
        emptyLp2.height = minButtonHeightPx;
        emptyLp2.columnSpec = GridLayout.spec(0, 1f);
        emptyLp2.rowSpec = GridLayout.spec(2);
        emptyCell2.setLayoutParams(emptyLp2);
        grid.addView(emptyCell2);

        // Row 2: 11 - 15 (start at column 1)
        for (int i = 1; i < 6; i++) {
            // i runs 1-5, giving scores 11-15.
            int score = 10 + i;
            Button btn = new Button(j());
            btn.setText(String.valueOf(score));
            btn.setMinHeight(minButtonHeightPx);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f);
            btn.setPadding(4, 4, 4, 4);
            final int s = score;
            btn.setOnClickListener(new ScoreClickListener2(this, match, roundIndex, s, dialog, 2));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(i, 1f);
            lp.rowSpec = GridLayout.spec(2);
            lp.setMargins(4, 4, 4, 4);
            btn.setLayoutParams(lp);
            grid.addView(btn);
        }

        // Spacer row (fixed height)
        android.view.View spacer = new android.widget.Space(j());
        GridLayout.LayoutParams spacerLp = new GridLayout.LayoutParams();
        spacerLp.width = 0;
        spacerLp.height = (int)(16 * m().getDisplayMetrics().density);
        spacerLp.columnSpec = GridLayout.spec(0, 6, 1f); // Span all columns
        spacerLp.rowSpec = GridLayout.spec(3);
        spacer.setLayoutParams(spacerLp);
        grid.addView(spacer);

        // Row 4: Cancel in column 1, RESET in column 5
        // Empty leading cell in column 0
        android.view.View leadingEmpty = new android.widget.Space(j());
        GridLayout.LayoutParams leadingLp = new GridLayout.LayoutParams();
        leadingLp.width = 0;
        leadingLp.height = minButtonHeightPx;
        leadingLp.columnSpec = GridLayout.spec(0, 1f);
        leadingLp.rowSpec = GridLayout.spec(4);
        leadingEmpty.setLayoutParams(leadingLp);
        grid.addView(leadingEmpty);
        
        // Cancel button - column 1
        Button cancelBtn = new Button(j());
        cancelBtn.setText("Cancel");
        cancelBtn.setMinHeight(minButtonHeightPx);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f);
        cancelBtn.setPadding(4, 4, 4, 4);
        cancelBtn.setOnClickListener(new DialogDismissListener(dialog, 2));
        GridLayout.LayoutParams cancelLp = new GridLayout.LayoutParams();
        cancelLp.width = 0;
        cancelLp.height = GridLayout.LayoutParams.WRAP_CONTENT;
        cancelLp.columnSpec = GridLayout.spec(1, 1f); // Start at column 1, span 1
        cancelLp.rowSpec = GridLayout.spec(4);
        cancelLp.setMargins(4, 4, 4, 4);
        cancelBtn.setLayoutParams(cancelLp);
        grid.addView(cancelBtn);
        
        // Add spacers for columns 2, 3, 4
        for (int col = 2; col < 5; col++) {
            // Placeholders in columns 2-4 keep Cancel in column 1 and RESET at the edge in column
            // 5.
            Space midSpacer = new Space(j());
            GridLayout.LayoutParams midLp = new GridLayout.LayoutParams();
            midLp.width = 0;
            midLp.height = minButtonHeightPx;
            midLp.columnSpec = GridLayout.spec(col, 1f);
            midLp.rowSpec = GridLayout.spec(4);
            midSpacer.setLayoutParams(midLp);
            grid.addView(midSpacer);
        }
        
        // RESET button - last column
        Button resetBtn = new Button(j());
        resetBtn.setText("RESET");
        resetBtn.setMinHeight(minButtonHeightPx);
        resetBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f);
        // Set as a ColorDrawable so styleButtons keeps the red as its fill.
        resetBtn.setBackgroundColor(0xFFFF0000); // Red background
        resetBtn.setPadding(4, 4, 4, 4);
        resetBtn.setOnClickListener(new ResetClickListener(this, match, dialog, 1));
        GridLayout.LayoutParams resetLp = new GridLayout.LayoutParams();
        resetLp.width = 0;
        resetLp.height = GridLayout.LayoutParams.WRAP_CONTENT;
        resetLp.columnSpec = GridLayout.spec(5, 1f); // Last column to be at the edge
        resetLp.rowSpec = GridLayout.spec(4);
        resetLp.setMargins(4, 4, 4, 4);
        resetBtn.setLayoutParams(resetLp);
        grid.addView(resetBtn);

        // Wrap grid inside a LinearLayout and apply fallback style to Buttons
        android.widget.LinearLayout wrapper = new android.widget.LinearLayout(j());
        wrapper.setOrientation(android.widget.LinearLayout.VERTICAL);
        // styleButtons must run after every button is added and after RESET gets its colour; a
        // button added later keeps its default look.
        wrapper.addView(grid);

        // Apply colored, rounded, stroked background to buttons
        styleButtons(wrapper);

        builder.setView(wrapper);
        dialog[0] = builder.create();

        dialog[0].setOnShowListener(new DialogShowListener(this, dialog[0], 2));

        // The dialog is shown before the auto-win check, so it still opens for a match with one
        // empty side.
        dialog[0].show();

        // Auto-win: when exactly one side is "Empty", the other side gets 15-0
        if (nameLeftDisplay.equals("Empty") && !nameRightDisplay.equals("Empty")) {
            // Right player has a valid name - award 15 points
            match.leftScore = 0;
            // Applies only when exactly one display name is exactly "Empty". It runs on every
            // opening and replaces any scores already entered with 15-0 before propagateResults;
            // both sides Empty leaves the scores untouched.
            match.rightScore = 15;
            propagateResults(); // Auto-advance winner to next round
        } else if (!nameLeftDisplay.equals("Empty") && nameRightDisplay.equals("Empty")) {
            // Left player has a valid name - award 15 points
            match.leftScore = 15;
            match.rightScore = 0;
            propagateResults(); // Auto-advance winner to next round
        }
    }

    // Recursively style Buttons inside the given view: rounded, colored (based on existing background color if available),
    // and with a darker grey stroke.
    public final void styleButtons(View root) {
        // Depth-first walk: a Button gets a rounded fill with a grey stroke, a ViewGroup is
        // recursed into, and any other view is left alone. Returns before m() is used when root is
        // null or j() yields null.
        if (root == null || j() == null) return;
        float density = m().getDisplayMetrics().density;
        // At density 2.0 the corner radius is 16 px.
        float radiusPx = 8 * density; // rounded corners

        if (root instanceof Button) {
            Button b = (Button) root;
            // Used when the background is none of the three handled kinds or reading it throws.
            int fillColor = 0xFFE0E0E0; // default fallback
            
            // Try to preserve existing background color
            try {
                // A styled button ends up with a solid-colour GradientDrawable, so a second pass
                // reads the same fill back and keeps it.
                android.graphics.drawable.Drawable bg = b.getBackground();
                android.content.res.ColorStateList colors;
                if (bg instanceof android.graphics.drawable.ColorDrawable) {
                    fillColor = ((android.graphics.drawable.ColorDrawable) bg).getColor();
                } else if (bg instanceof android.graphics.drawable.GradientDrawable
                        && (colors = ((android.graphics.drawable.GradientDrawable) bg).getColor()) != null) {
                    // GradientDrawable with solid color
                    fillColor = colors.getDefaultColor();
                } else if (b.getBackgroundTintList() != null) {
                    fillColor = b.getBackgroundTintList().getDefaultColor();
                }
            } catch (Exception e) {
                // Fallback already set above
            }

            // Create rounded drawable with fill color
            android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
            drawable.setCornerRadius(radiusPx);
            
            // Use preserved fill color
            drawable.setColor(fillColor);
            
            // Add grey border (1dp, darker grey 0xFF777777)
            int strokePx = (int)(1 * density);
            int strokeColor = 0xFF777777; // darker grey
            // strokePx is truncated to int: density 3.0 gives 3 px, and a density below 1 gives 0.
            drawable.setStroke(strokePx, strokeColor);
            
            b.setBackground(drawable);
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                styleButtons(vg.getChildAt(i));
            }
        }
    }


    public final void computeKORankings() {
        // Without a viewModel nothing is computed and the stored rankings stay as they are.
        if (viewModel == null) return;

        // The pool branch is taken whenever modus is 2 or more and groups exist, even if rounds is
        // also filled; with no groups the standard branch runs instead.
        ArrayList<String> finalKORankings = new ArrayList<>();
        
        // POOL + KO mode (modus 2 and above)
        if (modus >= 2 && !groups.isEmpty()) {
            HashMap<String, Integer> finalPositions = loadFinalPositions();
            for (MatchGroup group : groups) {
                ArrayList<String> groupWinners = new ArrayList<>();
                
                // Get participants for this group from group.slots
                Set<String> groupParticipants = new LinkedHashSet<>();
                // The LinkedHashSet drops repeated slots and keeps first-seen order. List.sort is
                // stable, so that order settles ties the comparator leaves open. Duplicates are
                // removed only within a group, so a name in two groups is listed twice.
                for (String slot : group.slots) {
                    if (slot != null && !slot.equals("Empty") && !slot.trim().isEmpty()) {
                        groupParticipants.add(slot);
                    }
                }
                
                ArrayList<ArrayList<Match>> groupRounds = group.matchRounds;
                
                if (groupRounds.isEmpty()) {
                    // No rounds - sort by final positions
                    ArrayList<String> groupParticipantsList = new ArrayList<>(groupParticipants);
                    groupParticipantsList.sort(new RankComparator2(finalPositions, 1));
                    groupWinners.addAll(groupParticipantsList);
                } else {
                    // Advancement level per participant
                    int totalRounds = groupRounds.size();
                    int finalRoundLevel = totalRounds - 1;
                    
                    // Level scheme for a group with n rounds: everyone starts at 1, a loser in
                    // round r gets 2r, a winner in an earlier round gets 2r+3, and the final gives
                    // 2n+1 to the winner and 2n to the loser. With n = 3: round 0 loser 0, winner
                    // 3; round 1 loser 2, winner 5; final loser 6, winner 7.
                    HashMap<String, Integer> advancementLevel = new HashMap<>();
                    Set<String> advancingToNextRound = new HashSet<>();
                    
                    // Everyone starts at level 1
                    for (String player : groupParticipants) {
                        advancementLevel.put(player, 1);
                    }
                    
                    for (int roundIdx = 0; roundIdx < groupRounds.size(); roundIdx++) {
                        ArrayList<Match> round = groupRounds.get(roundIdx);
                        
                        for (Match match : round) {
                            String playerLeft = match.left;
                            String playerRight = match.right;
                            
                            if (roundIdx > 0) {
                                // Only round 0 holds names directly; later rounds hold references
                                // that resolveSlotName turns into names for this group.
                                playerLeft = resolveSlotName(match.left, group, roundIdx);
                                playerRight = resolveSlotName(match.right, group, roundIdx);
                            }
                            
                            // match.next holds the winner's name; a match without it is undecided
                            // and leaves both players' levels unchanged.
                            if (match.next == null || match.next.isEmpty()) continue;
                            
                            // Whichever side is not next counts as the loser; if next equals
                            // neither side, the left side is taken.
                            String loser = match.next.equals(playerLeft) ? playerRight : playerLeft;
                            
                            // Final round: winner 2n+1, loser 2n
                            if (roundIdx == finalRoundLevel) {
                                if (!match.next.equals("Empty")) {
                                    advancementLevel.put(match.next, (totalRounds * 2) + 1);  // 7 for 3 rounds
                                }
                                if (loser != null && !loser.equals("Empty")) {
                                    advancementLevel.put(loser, (totalRounds * 2));  // 6
                                }
                            } else {
                                // Winner gets the level after this round
                                if (!match.next.equals("Empty")) {
                                    // put replaces rather than keeping a maximum, and rounds run
                                    // in ascending order, so a player's level comes from the last
                                    // decided match they appear in: a round-0 winner at 3 who then
                                    // loses round 1 drops to 2.
                                    advancementLevel.put(match.next, ((roundIdx + 1) * 2) + 1);
                                    advancingToNextRound.add(match.next);
                                }
                                // Loser gets the level of this round
                                if (loser != null && !loser.equals("Empty")) {
                                    advancementLevel.put(loser, (roundIdx * 2));
                                }
                            }
                        }
                    }
                    
                    // Sort by advancement level
                    ArrayList<String> groupParticipantsList = new ArrayList<>(groupParticipants);
                    groupParticipantsList.sort(new SeedComparator(advancementLevel, finalPositions));
                    groupWinners.addAll(groupParticipantsList);
                }
                
                finalKORankings.addAll(groupWinners);
            }
        }
        // STANDARD KO MODE
        else if (!rounds.isEmpty()) {
            String[] names = getParticipantNameList();
            // If names is null nothing is ranked, but an empty list is still stored at the end,
            // replacing earlier rankings.
            if (names != null) {
                HashMap<String, Integer> finalPositions = loadFinalPositions();

                if (!repechage) {
                    Set<String> uniqueParticipants = new LinkedHashSet<>();
                    for (String participant : names) {
                        if (participant != null && !participant.trim().isEmpty() && !participant.equals("Empty")) {
                            uniqueParticipants.add(participant);
                        }
                    }

                    // Find the final: a single-match round after a two-match round, or one of the last two rounds
                    int finalRoundIdx = 0;
                    // Example: round sizes [8, 4, 2, 1, 1] give index 3 as the final because it
                    // follows a two-match round, and index 4 is then the placement match read
                    // below. Sizes [1] give index 0 because it is the last round.
                    while (true) {
                        if (finalRoundIdx >= rounds.size()) {
                            finalRoundIdx = -1;
                            break;
                        }
                        if (rounds.get(finalRoundIdx).size() == 1
                                && (finalRoundIdx > 0 && rounds.get(finalRoundIdx - 1).size() == 2
                                || finalRoundIdx == rounds.size() - 1 || finalRoundIdx == rounds.size() - 2)) {
                            break;
                        }
                        finalRoundIdx++;
                    }
                    if (finalRoundIdx < 0) {
                        // Reached only when no round qualifies; falls back to the last round, and
                        // Math.max keeps the index at 0 for an empty list.
                        finalRoundIdx = Math.max(0, rounds.size() - 1);
                    }

                    HashMap<String, Integer> roundReached = new HashMap<>(); // Highest round won
                    HashMap<String, Boolean> lostMatch = new HashMap<>();    // Lost a match up to the final
                    for (String participant : uniqueParticipants) {
                        roundReached.put(participant, 0);
                        lostMatch.put(participant, false);
                    }

                    // Only rounds up to the final count toward roundReached; the round after it is
                    // read separately as a placement match.
                    for (int roundIdx = 0; roundIdx <= finalRoundIdx && roundIdx < rounds.size(); roundIdx++) {
                        for (Match match : rounds.get(roundIdx)) {
                            String resolvedLeft = resolveSlot(match.left, rounds, roundIdx);
                            String resolvedRight = resolveSlot(match.right, rounds, roundIdx);
                            String nameLeft = resolveParticipant(resolvedLeft, names);
                            String nameRight = resolveParticipant(resolvedRight, names);
                            String winner = resolveMatchWinner(match, names, roundIdx);

                            // A winner that is "Empty" or not in names skips the whole match, so
                            // its loser is not marked either.
                            if (winner.equals("Empty") || !uniqueParticipants.contains(winner)) continue;

                            // Highest round won, 1-based: a win in index 2 records 3.
                            roundReached.put(winner, Math.max(roundReached.getOrDefault(winner, 0), roundIdx + 1));

                            String loser = winner.equals(nameLeft) ? nameRight : nameLeft;
                            if (!loser.equals("Empty") && uniqueParticipants.contains(loser)) {
                                lostMatch.put(loser, true);
                            }
                        }
                    }

                    // Single match in the round after the final: winner 0, loser 1
                    HashMap<String, Integer> placementResult = new HashMap<>();
                    int placementRoundIdx = finalRoundIdx + 1;
                    // Read only when exactly one match follows the final; any other shape leaves
                    // placementResult empty.
                    if (placementRoundIdx < rounds.size() && rounds.get(placementRoundIdx).size() == 1) {
                        Match match = rounds.get(placementRoundIdx).get(0);
                        String resolvedLeft = resolveSlot(match.left, rounds, placementRoundIdx);
                        String resolvedRight = resolveSlot(match.right, rounds, placementRoundIdx);
                        String nameLeft = resolveParticipant(resolvedLeft, names);
                        String nameRight = resolveParticipant(resolvedRight, names);
                        String winner = resolveMatchWinner(match, names, placementRoundIdx);
                        if (!winner.equals("Empty")) {
                            String loser = winner.equals(nameLeft) ? nameRight : nameLeft;
                            if (uniqueParticipants.contains(winner)) {
                                placementResult.put(winner, 0);
                            }
                            if (uniqueParticipants.contains(loser)) {
                                placementResult.put(loser, 1);
                            }
                        }
                    }

                    ArrayList<String> participantList = new ArrayList<>(uniqueParticipants);
                    participantList.sort(new RankingComparator(roundReached, lostMatch, placementResult, finalPositions));
                    finalKORankings.addAll(participantList);
                } else {
                    // REPÊCHAGE mode
                    if (bracketGroups.isEmpty() && !brackets.isEmpty()) {
                        // Built only here, and only while still empty and brackets exist.
                        buildBracketGroups();
                    }

                    // Extract participant names
                    Set<String> uniqueParticipants = new LinkedHashSet<>();
                    for (String participant : names) {
                        if (participant != null && !participant.trim().isEmpty() && !participant.equals("Empty")) {
                            uniqueParticipants.add(participant);
                        }
                    }
                    
                    if (!uniqueParticipants.isEmpty()) {
                        // Initialize tracking maps for ALL participants
                        HashMap<String, Integer> matchWins = new HashMap<>();  // Highest main round where participant WON
                        HashMap<String, Boolean> lostOnce = new HashMap<>();   // Lost a match in the main rounds
                        HashMap<String, Integer> lostInLower = new HashMap<>(); // Highest round won in a lower bracket
                        HashMap<String, Boolean> reachedFinal = new HashMap<>(); // Lost a match in a lower bracket
                        HashMap<String, Integer> lastMainLevel = new HashMap<>(); // Lowest 'L' count of a lower bracket with a win
                        
                        for (String participant : uniqueParticipants) {
                            matchWins.put(participant, 0);
                            lostOnce.put(participant, false);
                            lostInLower.put(participant, 0);
                            reachedFinal.put(participant, false);
                            // Integer.MAX_VALUE marks a participant with no lower-bracket win; the
                            // Math.min below replaces it on the first one.
                            lastMainLevel.put(participant, Integer.MAX_VALUE);
                        }
                        
                        // Main rounds: collect match winners and losers
                        for (int roundIdx = 0; roundIdx < rounds.size(); roundIdx++) {
                            // Rounds run in ascending order, so the plain put of roundIdx + 1
                            // below ends at the highest main round won.
                            for (Match match : rounds.get(roundIdx)) {
                                String resolvedLeft = resolveSlot(match.left, rounds, roundIdx);
                                String resolvedRight = resolveSlot(match.right, rounds, roundIdx);
                                String nameLeft = resolveParticipant(resolvedLeft, names);
                                String nameRight = resolveParticipant(resolvedRight, names);
                                String winner = resolveMatchWinner(match, names, roundIdx);
                                
                                if (winner.equals("Empty") || !uniqueParticipants.contains(winner)) continue;
                                
                                // Winner wins this match
                                matchWins.put(winner, roundIdx + 1);
                                
                                // Find loser
                                String loser = winner.equals(nameLeft) ? nameRight : nameLeft;
                                if (!loser.equals("Empty") && uniqueParticipants.contains(loser)) {
                                    lostOnce.put(loser, true);
                                }
                            }
                        }
                        
                        // Process all lower brackets
                        for (RoundData bracket : brackets) {
                            // Depth of a lower bracket is the number of 'L' characters in its tag:
                            // a tag with two of them gives 2. lastMainLevel keeps the smallest
                            // depth in which the participant won.
                            String bracketTag = bracket.tag;
                            ArrayList<ArrayList<Match>> bracketRounds = bracket.rounds;
                            
                            // Skip R1
                            if (bracketTag.equals("R1")) continue;
                            
                            // Lower level: count 'L' characters in the tag
                            int lowerLevel = (int) bracketTag.chars().filter(ch -> ch == 'L').count();
                            
                            // Process all rounds in this bracket
                            for (int roundIds = 0; roundIds < bracketRounds.size(); roundIds++) {
                                ArrayList<Match> round = bracketRounds.get(roundIds);
                                
                                for (Match match : round) {
                                    // Lower-bracket slots go through resolveRef against names, not
                                    // the round-based resolveSlot used for main rounds.
                                    String resolvedLeft = resolveRef(match.left, names);
                                    String resolvedRight = resolveRef(match.right, names);
                                    
                                    // Check if either participant won
                                    String winner = null;
                                    // The winner is the higher-scoring side if it names a known
                                    // participant. Otherwise match.next counts only when it is a
                                    // plain participant name rather than an L_, W_ or ML
                                    // reference. Equal scores with no usable next skip the match.
                                    if (match.leftScore > match.rightScore && uniqueParticipants.contains(resolvedLeft)) {
                                        winner = resolvedLeft;
                                    } else if (match.rightScore > match.leftScore && uniqueParticipants.contains(resolvedRight)) {
                                        winner = resolvedRight;
                                    } else if (match.next != null && !match.next.equals("Empty") && 
                                               !match.next.startsWith("L_") && !match.next.startsWith("W_") && !match.next.startsWith("ML") &&
                                               uniqueParticipants.contains(match.next)) {
                                        winner = match.next;
                                    }
                                    
                                    if (winner == null) continue;
                                    
                                    // Highest round (1-based) won in a lower bracket
                                    int actualRound = roundIds + 1;
                                    lostInLower.put(winner, Math.max(lostInLower.getOrDefault(winner, 0), actualRound));
                                    lastMainLevel.put(winner, Math.min(lastMainLevel.getOrDefault(winner, Integer.MAX_VALUE), lowerLevel));
                                    
                                    // Find loser
                                    String loser = winner.equals(resolvedLeft) ? resolvedRight : resolvedLeft;
                                    if (loser != null && !loser.equals("Empty") && uniqueParticipants.contains(loser)) {
                                        reachedFinal.put(loser, true);
                                    }
                                }
                            }
                        }
                        
                        ArrayList<String> uniqueList = new ArrayList<>(uniqueParticipants);
                        uniqueList.sort(new ProgressComparator(
                            matchWins,
                            lostOnce,
                            lostInLower,
                            lastMainLevel,
                            reachedFinal,
                            finalPositions // Seeding tiebreaker
                        ));
                        finalKORankings.addAll(uniqueList);
                    }
                }
            }
        }

        // --- Store final rankings in viewModel so other fragments can read them ---
        ArrayList<String> filteredRankings = new ArrayList<>();
        for (String name : finalKORankings) {
            // This check is case-insensitive, unlike the exact "Empty" checks above, so any casing
            // of "Empty" is dropped here; list order is kept.
            if (name != null && !name.trim().isEmpty() && !name.equalsIgnoreCase("Empty")) {
                filteredRankings.add(name);
            }
        }
        // Runs whenever viewModel is set, so a call with nothing to rank stores an empty list.
        viewModel.setFinalKORankings(filteredRankings);
    }
}
