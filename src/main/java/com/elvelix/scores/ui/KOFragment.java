/*
 * Keeps and edits knockout brackets in three shapes: a single-elimination main tree read from a
 * JSON asset, optional losers' (repechage) trees branched off that tree, or several small
 * per-group trees for the quick and pool-mix modes. Slots are plain strings: a name is a
 * participant, "Empty" is a bye, and labels such as "W3", "L_R1_R2_1", "W_R1L_R1_2" or "ML2_1"
 * point at another match until the resolve methods can replace them with a name. propagateResults
 * refreshes the main tree through refreshBracket, rebuilds and replays the losers' trees when
 * repechage is on, saves KO_backup.csv and redraws through renderTable, which ends by publishing a
 * ranking to the shared ScoresViewModel. Participants, seeding and pools come from
 * Merged_backup.csv, and applyMatchLines rebuilds all state from backup-format CSV lines read from
 * the backup file or from a QR payload.
 */
package com.elvelix.scores.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import com.elvelix.scores.MainActivity;
import com.elvelix.scores.R;
import com.elvelix.scores.ScoresViewModel;
import com.journeyapps.barcodescanner.ScanContract;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.ArrayListFactory;
import unnamed.BracketLongClickListener;
import unnamed.DialogDismissListener;
import unnamed.DialogShowListener;
import unnamed.IntMerger;
import unnamed.KoClickListener;
import unnamed.KoDialogClickListener;
import unnamed.KoObserver;
import unnamed.KoResultHandler;
import unnamed.LogUtil;
import unnamed.Match;
import unnamed.MatchClickListener;
import unnamed.MatchGroup;
import unnamed.PendingResult;
import unnamed.ProgressComparator;
import unnamed.RankComparator2;
import unnamed.RankComparator;
import unnamed.RankingComparator;
import unnamed.ResetAllClickListener;
import unnamed.ResetClickListener;
import unnamed.RoundData;
import unnamed.ScoreClickListener2;
import unnamed.ScoreClickListener;
import unnamed.ScrollTouchListener;
import unnamed.SeedComparator;
import unnamed.SpinnerAdapter;
import unnamed.SpinnerPostRunnable;
import unnamed.SpinnerSelectionListener;
import unnamed.ValueButtonListener;

/**
 * All bracket state lives in public fields that the listener and handler objects receive through
 * this fragment. Once initRepechageTrees has run, the "R1" RoundData wraps the very same list
 * objects held in rounds, so an edit made through either is seen by both. Methods that rebuild one
 * structure, such as loadKoTree or initRepechageTrees, clear the related lists first, so no stale
 * match survives a rebuild.
 */
public class KOFragment extends Fragment {

    // --- Farbpaare ---
    public static final int[][] colorPairs = {
            {-10496, -32944},
            {-7872774, -7306018},
            {-32, -989556},
            {-6751336, -6632142},
            {-5658199, -2302756},
            {-16711681, -12982433}
    };

    /**
     * Spinner labels indexed by modus. Positions 0 and 1 drive the single main tree. Positions 2
     * to 4 are the quick groups of 2, 4 and 8 consecutive entries that buildQuickGroups cuts.
     * Positions 5 to 7 are the mixes of one, two or up to four pools that loadMergedGroups builds
     * from the P column. reloadFromMerged2 also uses this array for the toast text of the chosen
     * modus.
     */
    public static final String[] bracketTypes = {
            "KO", "KO with Repechage", "Quick KO 1:2 3:4 5:6...", "Quick KO 1-4 5-8 9-12...",
            "Quick KO 1-8 9-16 17-24...", "Mix-Rounds 1:1 2:2 3:3", "Mix-Rounds 1-2:1-2 3-4:3-4", "Mix-Rounds 1-4:1-4 5-8:5-8",
    };

    /**
     * Assigned in onCreateView from the activity-scoped provider. computeKORankings returns early
     * while it is still null, and getParticipantNameList falls back to its participant names when
     * no local names are set.
     */
    public ScoresViewModel viewModel;   // source of the round color cycle index

    /**
     * Registered in onCreateView with KoResultHandler codes 4 and 0, while the scan and image
     * launchers are registered in the constructor with codes 2 and 3.
     */
    public ActivityResultLauncher exportLauncher;
    public ActivityResultLauncher importLauncher;

    /**
     * Assigned in onCreateView. propagateResults falls back to it when the view lookup fails, and
     * onResume and applyMatchLines redraw into it.
     */
    public LinearLayout boxLayout;      // container passed to renderTable
    public Spinner modeSpinner;         // modus spinner

    // --- Data ---
    public final ArrayList<List<Match>> rounds = new ArrayList<>(); // main-tree rounds
    /**
     * Rebuilt by regroupRowsByLevel as one list per distinct Match.roundIndex across all losers'
     * trees, in ascending order. Several methods take a non-empty bracketGroups as the sign that
     * losers' trees exist before they resolve repechage links.
     */
    public final ArrayList<List<Match>> bracketGroups = new ArrayList<>(); // Jede Ebene separat
    /**
     * The main tree wrapped as the RoundData tagged "R1"; initRepechageTrees sets it and the group
     * reload clears it.
     */
    public RoundData bracket = null;
    /**
     * Holds "R1" first and then every losers' tree buildBracket registers, in creation order. Most
     * loops skip "R1" by its tag and work on the losers' trees alone.
     */
    public final ArrayList<RoundData> brackets = new ArrayList<>(); // repechage brackets

    public boolean repechage = false; // Whether current bracket is repechage
    public int modus = 0; // 0 = KO, 1 = KO with repechage, 2 and above = Quick groups

    /**
     * Filled by buildQuickGroups, loadMergedGroups or the group fallback in applyMatchLines.
     * renderTable, backupToFile and computeKORankings use it only when modus is 2 or more.
     */
    public final ArrayList<MatchGroup> groups = new ArrayList<>(); // Quick mode groups
    /**
     * Seed order of the main tree: entry i is the participant that slot number i + 1 resolves to
     * in resolveParticipant.
     */
    public String[] participantNames = null; // participant names for the main tree

    /**
     * Set to the number of names loaded by the reload methods and applyMatchLines; onResume seeds
     * it from the META size before restoring.
     */
    public int currentIndex = 0;             // participant count / KO size
    /**
     * renderTable stores the current color cycle index here, so onResume redraws only when that
     * index has changed since the last draw.
     */
    public int selectedIndex  = -1;   // compared with the round color cycle index on resume

    public final ActivityResultLauncher scanLauncher;
    public final ActivityResultLauncher pickImageLauncher;

    public KOFragment() {
        // Both launchers hand their results to KoResultHandler, told apart by the codes 2 and 3.
        scanLauncher = registerForActivityResult(new ScanContract(), new KoResultHandler(this, 2));
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new KoResultHandler(this, 3));
    }

    /**
     * Löst den tatsächlichen Teilnehmernamen für einen Slot auf.
     * Bei WX wird der Gewinner aus der vorherigen Runde gesucht.
     */
    public static String resolveSlotName(String slot, MatchGroup group, int roundNr) {
        // Null becomes "Empty". Only slots starting with "W" are looked up: "W<n>" names match n -
        // 1 of the round before roundNr, and that match's winner is returned once it is set and
        // not blank. Example: "W3" in round 2 returns the winner of match index 2 in round 1. A
        // name such as "Walter" fails the number parse and comes back as is, as do out-of-range
        // indexes, an undecided match and any slot not starting with W.
        if (slot == null) return "Empty";
        if (slot.startsWith("W")) {
            try {
                String idxStr = slot.substring(1);
                // The minus one turns the 1-based label into a list index.
                int srcIdx = Integer.parseInt(idxStr) - 1;
                int prevRound = roundNr - 1;
                if (prevRound >= 0 && prevRound < group.rounds.size()) {
                    List<Match> prevMatches = group.rounds.get(prevRound);
                    if (srcIdx >= 0 && srcIdx < prevMatches.size()) {
                        Match srcMatch = prevMatches.get(srcIdx);
                        String winner = srcMatch.winner;
                        if (winner != null && !winner.isEmpty()) {
                            return winner;
                        }
                    }
                }
            } catch (Exception ex) {
                // Ungültiger Platzhalter: Slot bleibt unverändert
            }
        }
        return slot;
    }

    /**
     * Nimmt einen Eintrag im Format "Seed TeilnehmerName" auf: der Name kommt in die Namensliste,
     * der Seed (falls vorhanden und noch nicht vergeben) in die Seed-Zuordnung.
     * Platzhalter werden ignoriert.
     */
    public static void collectParticipant(String entry, TreeMap<Integer, String> seedMap, LinkedHashSet<String> names) {
        // Null is treated as an empty entry and skipped. The seed is read before the number is
        // stripped, so "3 Hans Meier" yields seed 3 and the name "Hans Meier"; an entry without a
        // leading number gets seed -1 and is collected as a name only.
        String trimmed = entry == null ? "" : entry.trim();
        if (trimmed.isEmpty() || trimmed.equals("Empty")) return;

        int seed = parseSeedNumber(trimmed);
        String name = stripSeedNumber(trimmed);
        // W and L refs ("W3", "W_R1L_R1_1", "L2.3", "L?"), any purely numeric name and the fixed
        // slot labels are treated as placeholders and are not collected; "Walter" is a name.
        if (name.isEmpty() || name.equals("Empty") || name.matches("\\d+") || name.matches("[WL][\\d_?].*")
                || name.equals("MW") || name.equals("LW") || name.equals("LBW")
                || name.equals("GFL") || name.equals("LFL") || name.equals("-")) {
            return;
        }
        // The first name seen for a seed keeps it. Seed 0 and -1 never enter the map, and a later
        // entry with an already used seed is still added to names below but not to the map.
        if (seed > 0 && !seedMap.containsKey(seed)) {
            seedMap.put(seed, name);
        }
        // names is a LinkedHashSet, so a repeated name keeps the position where it was first seen.
        names.add(name);
    }

    /**
     * Entscheidet Freilos-Matches (Gegner "Empty") und trägt die Sieger
     * in die jeweils nächste Runde ein.
     */
    public static void propagateWinners(MatchGroup group) {
        // Works through one group in round order, so a winner written into round r + 1 is already
        // in place when that round is scanned. An empty group returns at once.
        if (group.rounds.isEmpty()) return;

        // Erste Runde: Freilose entscheiden und Sieger in Runde 1 eintragen
        List<Match> round0 = group.rounds.get(0);
        // Round 0 settles byes on "Empty": one empty side gives the other side 15:0, two empty
        // sides give 0:0 with winner "Empty". Matches with two real sides keep whatever score and
        // winner they already have.
        for (int i = 0; i < round0.size(); i++) {
            Match m = round0.get(i);
            String participant1 = m.participant1;
            String participant2 = m.participant2;

            // equals is called on the slot itself here, so round-0 slots are expected to be
            // non-null; buildKoTree fills every one of them with a name or "Empty".
            boolean isEmpty1 = participant1.equals("Empty");
            boolean isEmpty2 = participant2.equals("Empty");
            if (isEmpty1 && isEmpty2) {
                m.score1 = 0;
                m.score2 = 0;
                m.winner = "Empty";
            } else if (isEmpty1) {
                m.score1 = 0;
                m.score2 = 15;
                m.winner = participant2;
            } else if (isEmpty2) {
                m.score1 = 15;
                m.score2 = 0;
                m.winner = participant1;
            }

            // Forward direkt zur nächsten Runde (R+1) - Runde 0 zu Round 1
            if (m.winner != null && !m.winner.isEmpty() && group.rounds.size() > 1) {
                List<Match> round1 = group.rounds.get(1);
                int nextMatchIdx = i / 2;
                if (nextMatchIdx < round1.size()) {
                    Match target = round1.get(nextMatchIdx);
                    if (i % 2 == 0) {
                        target.participant1 = m.winner;
                    } else {
                        target.participant2 = m.winner;
                    }
                }
            }
        }

        // Weitere Runden
        for (int r = 1; r < group.rounds.size(); r++) {
            List<Match> currentRound = group.rounds.get(r);
            for (int i = 0; i < currentRound.size(); i++) {
                Match m = currentRound.get(i);

                // Falls ein Match mit "Empty" gespielt wurde, setze den echten Teilnehmer als Sieger
                boolean top1IsEmpty = "Empty".equals(m.participant1);
                // Comparing from the literal keeps a null slot from throwing. The one-sided cases
                // below award a bye only when the other slot no longer holds a "W<n>" label, so
                // "Empty" against "W2" stays open until W2 is decided, while "Empty" against a
                // real name gives that name 15:0.
                boolean top2IsEmpty = "Empty".equals(m.participant2);

                // Sieger nur setzen, wenn der Gegner "Empty" ist und der Name kein W-Platzhalter mehr ist
                if (top1IsEmpty && !top2IsEmpty && m.participant2 != null && !m.participant2.matches("W\\d+")) {
                    m.score1 = 0;
                    m.score2 = 15;
                    m.winner = m.participant2;
                }
                else if (!top1IsEmpty && top2IsEmpty && m.participant1 != null && !m.participant1.matches("W\\d+")) {
                    m.score1 = 15;
                    m.score2 = 0;
                    m.winner = m.participant1;
                }

                // Beide Spieler sind "Empty" - beide zusammen "Empty"
                if (top1IsEmpty && top2IsEmpty) {
                    m.score1 = 0;
                    m.score2 = 0;
                    m.winner = "Empty";
                }

                // Wenn winnerName gesetzt wurde, trage es zur nächsten Runde vorwärts
                if (m.winner != null && !m.winner.isEmpty() && r + 1 < group.rounds.size()) {
                    // Same i / 2 and parity rule as round 0. The last round has no next round and
                    // simply keeps its winner.
                    List<Match> nextRound = group.rounds.get(r + 1);
                    int nextMatchIdx = i / 2;
                    if (nextMatchIdx < nextRound.size()) {
                        Match target = nextRound.get(nextMatchIdx);
                        if (i % 2 == 0) {
                            target.participant1 = m.winner;
                        } else {
                            target.participant2 = m.winner;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gibt einen helleren Ton der gegebenen Farbe zurück.
     */
    public static int lightenColor(int c) {
        // Moves each RGB channel a quarter of the way toward 255 and keeps alpha. Example: red 100
        // becomes 100 + (int)(155 × 0.25) = 100 + 38 = 138, and a channel at 255 stays 255.
        float factor = 0.25f; // je näher an 1f, desto heller
        int a = Color.alpha(c);
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        int nr = r + (int)((255 - r) * factor);
        int ng = g + (int)((255 - g) * factor);
        int nb = b + (int)((255 - b) * factor);
        return Color.argb(a, nr, ng, nb);
    }


    /**
     * Baut den K.O.-Baum für eine einzelne Gruppe auf.
     */
    public static void buildKoTree(MatchGroup group) {
        // The locals alias the group's own fields, so clearing rounds empties group.rounds itself
        // before the new rounds are appended.
        ArrayList<List<Match>> rounds = group.rounds;
        String[] participants = group.participants;
        String participant = group.name;

        // Clear existing rounds for this group
        rounds.clear();

        // group.size drives everything. A size of 1 leaves no rounds, so a one-person group has
        // nothing to play.
        int koSize = group.size;

        if (koSize == 1) {
            return; // Kein K.O.
        }

        // Hilfswert: Anzahl Runden gesamt
        int numRounds = 0;
        // numRounds counts halvings until 1: 8 gives 3 and 2 gives 1. A size that is not a power
        // of two is rounded down, so 6 gives 2, and 0 gives no rounds at all.
        int tempTarget = koSize;
        while(tempTarget > 1) {
            numRounds++;
            tempTarget /= 2;
        }

        try {
            int[] arr;
            if(koSize==2){arr=new int[]{0,1};}
            else {
                arr = new int[koSize];
                arr[0] = 0;
                arr[1] = 1;
                // Setzliste schrittweise verdoppeln: Seed k trifft auf (Größe - 1 - k)
                int size = 2;
                // Each pass pairs entry k of the old order with doubled - 1 - k. For 8 the order
                // grows [0,1] → [0,3,1,2] → [0,7,3,4,1,6,2,5], so the first-round pairs are 0:7,
                // 3:4, 1:6 and 2:5, and for that size seeds 0 and 1 sit in opposite halves and can
                // only meet in the final.
                while (size <= koSize / 2) {
                    int doubled = size * 2;
                    int[] neu = new int[doubled];
                    for (int j = 0; j < size; j++) {
                        neu[2 * j] = arr[j];
                        neu[2 * j + 1] = doubled - 1 - arr[j];
                    }
                    size = doubled;
                    arr = neu;
                }

            }
            Log.d("KOFragment", "buildGroupKOTree: group=" + participant + " koSize=" + koSize
                    + " numRounds=" + numRounds + " seeds.length=" + arr.length
                    + " participants.length=" + participants.length);

            ArrayList<Match> koRound;
            // Vorgehen je Runde: interne "Mischung"
            for (int runde = 0; runde < numRounds; runde++) {
                koRound = new ArrayList<>();
                // je Runde: koSize/2, koSize/4, koSize/8, ...
                int anz = koSize / (1 << (runde + 1));
                // Matches per round halve with each round: a group of 8 gets 4, then 2, then 1
                // match.
                for (int x = 0; x < anz; x++) {
                    String nameTop;
                    String nameBottom;

                    // Round 0 turns seed indexes into participant names. An index beyond the
                    // participants array, for example seed 6 in a group of five names, becomes
                    // "Empty" and so a bye.
                    if (runde == 0) {
                        // Sichere Seeding-Auflösung
                        int idx1 = arr[2 * x];
                        String top = idx1 < participants.length
                                ? participants[idx1]
                                : "Empty";
                        String bottom;
                        int idx2 = arr[2 * x + 1];
                        bottom = idx2 < participants.length
                                ? participants[idx2]
                                : "Empty";
                        nameTop = top;
                        nameBottom = bottom;
                    } else {
                        // Later rounds hold "W<n>" labels naming the two feeders 1-based: match x
                        // takes the winners of matches 2x and 2x + 1 of the previous round, so x =
                        // 1 gets "W3" and "W4". resolveSlotName and propagateSlotLabels use the
                        // same numbering to read these labels back.
                        nameTop = "W" + (2 * x+1);
                        nameBottom = "W" + (2 * x+2);
                    }
                    // Match mit matchIndex anlegen
                    Match m = new Match(nameTop, x, nameBottom);
                    // roundIndex records the round on the match itself; the match index passed to
                    // the constructor is what backupToFile writes as index + 1.
                    m.roundIndex = runde;
                    koRound.add(m);
                }
                group.rounds.add(koRound);
            }

        } catch (Exception ex) {
            // A failure is logged and leaves the rounds added before it in the group, so a group
            // can end up with a partial tree.
            Log.e("KOFragment", "Error in buildGroupKOTree [" + group.name + "]: " + ex.getMessage(), ex);
        }
    }


    /**
     * Versucht, den Teilnehmernamen zu parsen, der im Format "Seed TeilnehmerName" vorliegt.
     * Beispiel: "3 Hans Meier" gibt 3 zurück.
     * Wenn kein führender Integer (Seed) gefunden wird, wird -1 zurückgegeben.
     */
    public static int parseSeedNumber(String participant) {
        // Only the part before the first space counts, and it must be all digits; index > 0 also
        // rejects a leading space. "3 Hans Meier" gives 3, while "Hans Meier" and "12" (no space)
        // give -1. A digit run too large for an int fails parseInt and also gives -1.
        int index = participant.indexOf(' ');
        if (index > 0) {
            String seedStr = participant.substring(0, index).trim();
            if (seedStr.matches("\\d+")) {
                try {
                    return Integer.parseInt(seedStr);
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }


    /**
     * Löst den echten Namen auf, wenn ein Slot nur als Nummer (z.B. "11") dasteht.
     * Ist es ein W- oder L-Platzhalter, bleibt der Slot so wie er ist.
     */
    public static String resolveParticipant(String slot, String[] participantsList) {
        // Null and "Empty" give "Empty". A 1-based number maps into participantsList: "11" returns
        // participantsList[10]. A number outside the list, or an entry that is null, blank or
        // "Empty", gives "Empty".
        if (slot == null || slot.equals("Empty")) {
            return "Empty";
        }
        // Platzhalter bleiben
        if (slot.startsWith("W") || slot.startsWith("L")) {
            return slot;
        }
        // Slots starting with W or L have already been returned unchanged above. Any other
        // non-number, such as a plain name, fails the parse and is returned as given, so calling
        // this on an already resolved name is harmless.
        try {
            int number = Integer.parseInt(slot);
            int arrIndex = number - 1;
            if (arrIndex >= 0 && arrIndex < participantsList.length) {
                String realName = participantsList[arrIndex];
                if (realName == null || realName.trim().isEmpty()) {
                    return "Empty";
                }
                return realName.equals("Empty") ? "Empty" : realName;
            } else {
                return "Empty";
            }
        } catch (Exception e) {
            return slot;
        }
    }

    /**
     * Mischt zwei ARGB-Integer-Farben.
     * blend=0 → fromColor, blend=1 → toColor, dazwischen Mischverhältnis.
     */
    public static int blendColors(int fromColor, float blend, int toColor) {
        // Linear interpolation per channel, alpha included, truncated toward zero. Example: red
        // going from 0 to 200 at blend 0.25 gives 50. The renderers pass the column fraction round
        // / (rounds - 1), so the first column gets fromColor and the last column toColor.
        int a = (int)(Color.alpha(fromColor) + blend * (Color.alpha(toColor) - Color.alpha(fromColor)));
        int r = (int)(Color.red(fromColor)   + blend * (Color.red(toColor)   - Color.red(fromColor)));
        int g = (int)(Color.green(fromColor) + blend * (Color.green(toColor) - Color.green(fromColor)));
        int b = (int)(Color.blue(fromColor)  + blend * (Color.blue(toColor)  - Color.blue(fromColor)));
        return Color.argb(a, r, g, b);
    }

    /**
     * Prüft, ob ein Name ein Platzhalter ist (nicht ein echter Teilnehmer).
     */
    public static boolean isPlaceholderName(String name) {
        // Null counts as a placeholder. The dotted short labels from formatDisplayRef, such as
        // "L2.3" or "W2.3", match the pattern, and the raw "L_", "W_" and "ML" references match by
        // prefix, so any name that happens to start with "ML" is treated as a placeholder too.
        // Plain "W3" labels of the main tree are not matched here, and "LBW" is listed only in its
        // displayed form "LW".
        return name == null ||
                name.equals("Empty") ||
                name.equals("MW") ||
                name.equals("LW") ||
                name.equals("GFL") ||
                name.equals("LFL") ||
                name.matches("^[LW]\\d+\\.\\d+$") ||
                name.equals("L?") ||
                name.equals("W?") ||
                name.startsWith("L_") ||  // Repechage loser placeholder (L_...)
                name.startsWith("W_") ||  // Repechage winner placeholder (W_...)
                name.startsWith("ML");   // Match-Loser placeholder
    }

    /**
     * Vergleicht einen Match-Platzhalter (z. B. "W_F1_R1_1") mit den gegebenen Parametern
     * (groupName, level, position). True, wenn der Platzhalter genau auf diese Parameter referenziert.
     */
    public static boolean matchesRepechageKey(String nick,
                                              String groupName,
                                              int level,
                                              int position) {
        // Parses from the right so the tree tag in the middle can be rebuilt: "W_R1L_R2_1" splits
        // into W, R1L, R2 and 1, and matches groupName "R1L", level 2, position 1. Fewer than four
        // parts, a level part without a leading "R" or any number that fails to parse gives false.
        if (nick == null || !nick.startsWith("W_")) return false;

        try {
            String[] parts = nick.split("_");
            // Erwartetes Format: W_groupName_R<level>_<position>
            // Mindestens: W, groupName (>=1), R<level>, position → >= 4 Elemente
            if (parts.length < 4) return false;

            // Vorletztes Teil ist "R<level>"
            String lvlPart = parts[parts.length - 2];
            if (!lvlPart.startsWith("R")) return false;
            int lvl = Integer.parseInt(lvlPart.substring(1));

            // Letztes Teil ist die Position
            int posInt = Integer.parseInt(parts[parts.length - 1]);

            // groupName = parts[1 .. parts.length-3] mit Unterstrichen wieder verbinden
            StringBuilder gNameSb = new StringBuilder(parts[1]);
            // Joins every part between the leading "W" and the level part, so a tag that itself
            // contained underscores would still be compared whole.
            for (int i = 2; i <= parts.length - 3; i++) {
                gNameSb.append("_").append(parts[i]);
            }
            String gName = gNameSb.toString();

            return gName.equals(groupName)
                    && lvl == level
                    && posInt == position;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Entfernt die führende Gesetzt-Nummer eines Teilnehmernamens.
     * Beispiel: "3 Hans Meier" → "Hans Meier"
     * Wenn kein Seed vorne steht, wird der getrimmte String zurückgegeben.
     */
    public static String stripSeedNumber(String participant) {
        // Null gives an empty string, and "Empty" or blank input is returned trimmed. Only a
        // positive leading number is removed, using the same first-space rule as parseSeedNumber:
        // "3 Hans Meier" gives "Hans Meier", while "0 X" stays "0 X" because a seed of 0 is not
        // positive.
        if (participant == null) return "";
        String result = participant.trim();
        if (result.isEmpty() || result.equals("Empty")) return result;

        int seedNum = parseSeedNumber(result);
        if (seedNum <= 0) {
            // Kein Seed in führender Position -> Name bleibt wie er ist
            return result;
        }

        int indexSpace = result.indexOf(' ');
        if (indexSpace > 0) {
            // => Wir schneiden dann alles ab indexSpace+1
            result = result.substring(indexSpace + 1).trim();
            return result;
        }
        return result;
    }

    /**
     * Trägt die Sieger jeder Runde in die nächste Runde ein.
     * Ohne Sieger wird dort der Platzhalter "W<n>" gesetzt und ein vorhandenes Ergebnis zurückgesetzt.
     */
    public static void propagateSlotLabels(MatchGroup group) {
        // Für jede Runde außer der Letzten (0..r-1 propagieren zu 1..r)
        for (int r = 0; r < group.rounds.size() - 1; r++) {
            // Walks adjacent round pairs from the first, so a winner placed into round r + 1 is
            // already there when that round is read as the source. Unlike propagateWinners this
            // also clears: a source without a winner puts the "W<n>" label back into its
            // destination slot.
            List<Match> fromRound = group.rounds.get(r);
            List<Match> nextRound = group.rounds.get(r + 1);

            for (int i = 0; i < fromRound.size(); i++) {
                Match srcMatch = fromRound.get(i);
                // Destination is match i / 2 of the next round, top slot for even i and bottom
                // slot for odd i.
                int destIdx = i / 2;
                if (destIdx < nextRound.size()) {
                    Match destMatch = nextRound.get(destIdx);
                    if (srcMatch.winner != null && !srcMatch.winner.isEmpty()) {
                        // Echte Teilnehmer-Namen werden propagiert
                        if (i % 2 == 0) {
                            destMatch.participant1 = srcMatch.winner;
                        } else {
                            destMatch.participant2 = srcMatch.winner;
                        }
                    } else {
                        // Noch kein Ergebnis: setze sofort den Platzhalter-Wert
                        if (i % 2 == 0) {
                            // The label uses the source index plus one, e.g. source match 2 gives
                            // "W3", which is the numbering buildKoTree writes, so resolveSlotName
                            // can map it back to the same match.
                            destMatch.participant1 = "W" + (i + 1);
                        } else {
                            destMatch.participant2 = "W" + (i + 1);
                        }
                        // Reset noch leere Scores/Winner, damit neue Propagation kommt
                        if (destMatch.score1 >= 0 || destMatch.score2 >= 0) {
                            // The reset runs only when a score is already set, so an untouched
                            // match is left as it is; it also drops the winner, so an undone
                            // result upstream takes away the result it had fed.
                            destMatch.score1 = -1;
                            destMatch.score2 = -1;
                            destMatch.winner = null;
                        }
                    }
                }
            }
        }
    }


    /**
     * Recomputes the main tree in place from the entered scores. Pass one copies each decided
     * winner, or a "W<n>" label when there is none, from round r into round r + 1; pass two
     * records the winners of the last two rounds; pass three refreshes the losers' trees when
     * repechage is on. Without participant names or rounds it does nothing.
     */
    public final void refreshBracket() {
        String[] names = getParticipantNameList();
        if (names == null || rounds.isEmpty()) return;

        // Without repechage the first pass stops two rounds early, with repechage one round early.
        // Example: 5 rounds without repechage give maxRows 2, so rounds 1 to 3 are fed and the
        // last round is never filled by position; renderTable and computeKORankings treat that
        // last round as a separate third-place match when it and the round before hold one match
        // each.
        int maxRows =repechage?rounds.size()-2 : rounds.size() - 3;
        if (maxRows < 0) maxRows = 0;
        // A single-round tree has no next round to fill.
        if (rounds.size() < 2) maxRows = -1;

        // 1st pass: Finde alle Gewinner
        for (int r = 0; r <= maxRows; r++) {
            // Source and destination rounds are read together; maxRows keeps r + 1 inside the
            // list.
            List<Match> currentRound = rounds.get(r);
            List<Match> nextRound = rounds.get(r + 1);
            for (int i = 0; i < currentRound.size(); i++) {
                Match src = currentRound.get(i);
                // resolveMatchWinner also settles byes: a match with exactly one real side yields
                // that side without any score being entered.
                String newWinner =  resolveMatchWinner(src, names, r);
                // Ist newWinner "Empty", wird winnerName auf null zurückgesetzt
                if (!newWinner.equals("Empty")) {
                    src.winner = newWinner;
                } else {
                    src.winner = null;
                }
                // Gewinner bzw. Platzhalter in die nächste Runde eintragen
                int dstIdx = i / 2;
                // Same i / 2 and parity placement as in the group trees.
                if (dstIdx < nextRound.size()) {
                    Match dst = nextRound.get(dstIdx);
                    if (i % 2 == 0 && !newWinner.equals("Empty")) {
                        dst.participant1 = newWinner;
                    } else if (i % 2 == 1 && !newWinner.equals("Empty")) {
                        dst.participant2 = newWinner;
                    } else {
                        // Auch wenn der Slot Platzhalter bleibt, setze Label!
                        if (i % 2 == 0) {
                            // Putting the label back and clearing the destination undoes the
                            // result it had fed. Example: clearing match 3 of round 0 sets
                            // participant2 of round-1 match 1 to "W4" and drops that match's score
                            // and winner.
                            dst.participant1 = "W" + (i + 1);
                            // Reset scores/winner wenn Namen sich geändert haben
                            if (dst.score1 >= 0 || dst.score2 >= 0 || dst.winner != null) {
                                dst.score1 = -1; dst.score2 = -1; dst.winner = null;
                            }
                        } else {
                            dst.participant2 = "W" + (i + 1);
                            // Reset scores/winner wenn Namen sich geändert haben
                            if (dst.score1 >= 0 || dst.score2 >= 0 || dst.winner != null) {
                                dst.score1 = -1; dst.score2 = -1; dst.winner = null;
                            }
                        }
                    }
                }
            }
        }

        // 2. Pass für die letzten beiden Runden: Gewinner auslesen, unabhängig von maxRows
        int finalStartIdx = Math.max(0, rounds.size() - 2);
        // Pass two only adds winners and never clears one, so a tie or an unplayed match in the
        // last two rounds keeps any winner it had before.
        for (int r = finalStartIdx; r < rounds.size(); r++) {
            List<Match> currentRound = rounds.get(r);
            for (Match src : currentRound) {
                String newWinner =  resolveMatchWinner(src, names, r);
                // Nur speichern, wenn newWinner nicht "Empty" ist
                if (!newWinner.equals("Empty")) {
                    src.winner = newWinner;
                }
            }
        }

        // 3rd pass: Bracket-Links nur wenn Repechage aktiv
        if (repechage && !bracketGroups.isEmpty()) {
            // resolveBracketLinks writes the main-tree losers into the losers' trees, and
            // resolveTrees then settles byes there.
            resolveBracketLinks(names);
            resolveTrees(names);
        }
    }

    /**
     * Löst Bracket-Verbindungen auf: trägt die Verlierer des Hauptbaums in die
     * Repechage-Platzhalter ein und gibt die Sieger innerhalb der Repechage-Brackets weiter.
     */
    public final void resolveBracketLinks(String[] participantsList) {
        // STEP 1: Verlierer jedes entschiedenen Matches im Hauptbaum eintragen
        for (int r = 0; r < rounds.size() - 1; r++) {
            // Every main-tree round except the last is scanned. A match without a winner is
            // skipped, so the L_ and ML placeholders that point at it stay in the losers' trees.
            List<Match> currentRound = rounds.get(r);
            for (int idx = 0; idx < currentRound.size(); idx++) {
                Match match = currentRound.get(idx);

                String winner = match.winner;
                if (winner == null) continue;

                // The raw slots may still be "W<n>" labels or numbers, so they go through
                // resolveSlot and resolveParticipant to reach the names that match.winner holds.
                String slot1 = resolveSlot(match.participant1, rounds, r);
                String slot2 = resolveSlot(match.participant2, rounds, r);

                String realTop = resolveParticipant(slot1, participantsList);
                String realBottom = resolveParticipant(slot2, participantsList);

                // determine loser
                String loser;
                // A bye, meaning one empty side or a winner of "Empty", has no loser and sends
                // "Empty" into the losers' trees. Otherwise the higher score decides, and on equal
                // scores the side named by the winner wins. Example: 5:5 with winner equal to
                // realTop gives loser realBottom, 5:5 with the other winner gives loser realTop.
                if (winner.equals("Empty") ||
                        (realTop.equals("Empty") && !realBottom.equals("Empty")) ||
                        (!realTop.equals("Empty") && realBottom.equals("Empty"))) {
                    loser = "Empty";
                } else if (match.score1 > match.score2
                        || (match.score2 <= match.score1 && winner.equals(realTop))) {
                    loser = realBottom;
                } else {
                    loser = realTop;
                }

                String levelKey, statKey;
                int globalRound = r + 1;  // round index within the group

                // Two key forms can point at the same loser: "L_R1_R<round>_<match>" as
                // buildBracket writes for losers of the main tree, and "ML<round>_<match>".
                // Example: the loser of match 2 in the first round (r = 0, idx = 1) replaces
                // "L_R1_R1_2" and "ML1_2".
                levelKey = "L_R1_R" + globalRound + "_" + (idx + 1);
                statKey  = "ML" + globalRound + "_" + (idx + 1);
                // Ersetzt sowohl "L_R1_..." als auch "ML..." Platzhalter
                renameTeam(levelKey, loser);
                // renameTeam rewrites exact matches only, so once a placeholder holds a name later
                // calls find nothing to rename; propagateResults rebuilds the trees first so fresh
                // placeholders are present again.
                renameTeam(statKey, loser);
            }
        }

        // STEP 2: Sieger innerhalb der Repechage-Brackets ermitteln und weitergeben
        for (RoundData rdData : brackets) {
            // Step two skips "R1", the main tree itself, and walks each losers' tree level by
            // level, so a winner written into level + 1 is read in the same call.
            String thisBracketTag = rdData.tag;
            if (thisBracketTag.equals("R1")) continue;

            for (int levelIdx = 0; levelIdx < rdData.rounds.size(); levelIdx++) {
                List<Match> levelRounds = rdData.rounds.get(levelIdx);

                for (int j = 0; j < levelRounds.size(); j++) {
                    Match match = levelRounds.get(j);

                    String nameTop = match.participant1;
                    String nameBottom = match.participant2;

                    // Platzhalter sind noch nicht aufgelöst: kein Sieger
                    boolean hasPlaceholder = nameTop.startsWith("L_") || nameTop.startsWith("W_") || nameTop.startsWith("ML")
                            || nameBottom.startsWith("L_") || nameBottom.startsWith("W_") || nameBottom.startsWith("ML");

                    // A match counts as decided only when neither side still holds a raw
                    // reference.
                    String winnerName;
                    if (!hasPlaceholder) {
                        // A "-" slot is treated as "Empty".
                        if (nameTop.equals("Empty") || nameTop.equals("-")) nameTop = "Empty";
                        if (nameBottom.equals("Empty") || nameBottom.equals("-")) nameBottom = "Empty";

                        boolean topIsEmpty = nameTop.equals("Empty");
                        boolean bottomIsEmpty = nameBottom.equals("Empty");

                        // Byes decide at once; with two real sides only a strict score lead
                        // decides, so an unplayed -1:-1 or a tie leaves the match open.
                        if (topIsEmpty && bottomIsEmpty) {
                            winnerName = "Empty";
                        } else if (topIsEmpty) {
                            winnerName = nameBottom;
                        } else if (bottomIsEmpty) {
                            winnerName = nameTop;
                        } else if (match.score1 > match.score2) {
                            winnerName = nameTop;
                        } else if (match.score2 > match.score1) {
                            winnerName = nameBottom;
                        } else {
                            winnerName = null;  // Noch nicht entschieden
                        }
                    } else {
                        winnerName = null;
                    }

                    // Only a real name is stored as winner, so a double bye ("Empty") writes
                    // nothing and nothing advances from it.
                    if (winnerName != null && !winnerName.equals("Empty") && !winnerName.startsWith("L_") && !winnerName.startsWith("W_") && !winnerName.startsWith("ML")) {
                        match.winner = winnerName;

                        // A winner reached on a bye gets the 15:0 display score; scores entered by
                        // the user are kept as they are.
                        if (match.score1 < 0 || match.score2 < 0) {
                            // Kein Ergebnis: bei Freilos den Score setzen
                            String nameT = match.participant1;
                            String nameB = match.participant2;

                            if (nameT.equals("Empty") || nameT.equals("-")) nameT = "Empty";
                            if (nameB.equals("Empty") || nameB.equals("-")) nameB = "Empty";

                            boolean topIsEmpty = nameT.equals("Empty");
                            boolean bottomIsEmpty = nameB.equals("Empty");

                            if (topIsEmpty && !bottomIsEmpty) {
                                match.score1 = 0;
                                match.score2 = 15;
                            } else if (!topIsEmpty && bottomIsEmpty) {
                                match.score1 = 15;
                                match.score2 = 0;
                            }
                        }

                        // Platzhalter dieses Matches für die nächste Runde
                        String nextLevelTag = "W_" + thisBracketTag + "_R" + (levelIdx + 1) + "_" + (j + 1);

                        // The tag built above is the winner's reference, e.g. "W_R1L_R1_2" for
                        // match 2 on level 1 of tree "R1L"; every slot in the next level that
                        // holds it is replaced by the name.
                        if (levelIdx + 1 < rdData.rounds.size()) {
                            List<Match> nextLevelRounds = rdData.rounds.get(levelIdx + 1);
                            for (int nextIdx = 0; nextIdx < nextLevelRounds.size(); nextIdx++) {
                                Match nextMatch = nextLevelRounds.get(nextIdx);
                                if (nextMatch.participant1.equals(nextLevelTag)) {
                                    nextMatch.participant1 = winnerName;
                                }
                                if (nextMatch.participant2.equals(nextLevelTag)) {
                                    nextMatch.participant2 = winnerName;
                                }
                            }
                        }
                    }
                }
            }
        }

        // GROUPING: After all league resolution, regroup by Level
        regroupRowsByLevel();
    }

    /**
     * Gruppiert die Matches der Repechage-Brackets (ohne "R1") nach Ebenen.
     */
    public final void regroupRowsByLevel() {
        // Keys are Match.roundIndex, which buildBracket sets to the tree's maxSize plus its level,
        // so matches of different trees at the same drawn depth share one list. The lists hold the
        // trees' own Match objects, not copies.
        bracketGroups.clear();

        // Sammle Matches nach Runde
        TreeMap<Integer, List<Match>> matchesByEbene = new TreeMap<>();

        for (RoundData rdData : brackets) {
            if (rdData.tag.equals("R1")) continue;

            for (List<Match> levelRounds : rdData.rounds) {
                for (Match match : levelRounds) {
                    matchesByEbene.computeIfAbsent(match.roundIndex, k -> new ArrayList<>()).add(match);
                }
            }
        }

        // Konvertiere TreeMap zu Liste
        for (List<Match> runde : matchesByEbene.values()) {
            // The TreeMap hands its lists back in ascending key order, so bracketGroups runs from
            // the leftmost drawn column to the rightmost.
            bracketGroups.add(runde);
        }
    }
    // ====================================================================
    // ============  MATCH WINNER PROPAGATION  ==================
    // ====================================================================

    /**
     * Rebuilds the repechage trees and re-applies the scores already entered,
     * then saves and redraws the bracket.
     */
    public final void propagateResults() {
        // Without participant names nothing is refreshed, saved or drawn.
        String[] names = getParticipantNameList();
        if (names == null) return;
        refreshBracket();

        // With repechage, scores in the losers' trees are saved, the trees are rebuilt from the
        // refreshed main tree, and each saved score is written back only where the same two names
        // meet again. A score whose pairing changed upstream is dropped instead of being attached
        // to other fencers.
        if (repechage && !rounds.isEmpty()) {
            // Collect entered scores, keyed by tree, round and match
            java.util.Map<String, PendingResult> pending = new java.util.LinkedHashMap<>();
            for (RoundData rd : brackets) {
                if (rd.tag.equals("R1")) continue;
                for (int ri = 0; ri < rd.rounds.size(); ri++) {
                    for (Match m : rd.rounds.get(ri)) {
                        // Unplayed matches, with any score below zero, have nothing to restore.
                        if (m.score1 < 0 || m.score2 < 0) continue;
                        String b = formatDisplayRef(m.participant1, names);
                        String c = formatDisplayRef(m.participant2, names);
                        if (isPlaceholderName(b) || isPlaceholderName(c)) continue;
                        // The map is keyed by pr.key(); a second entry with the same key replaces
                        // the first.
                        PendingResult pr = new PendingResult(rd.tag, ri, m.index, b, c, m.score1, m.score2);
                        pending.put(pr.key(), pr);
                    }
                }
            }

            // Wipe and rebuild
            initRepechageTrees(rounds.get(0).size() * 2);
            // initRepechageTrees has just wiped brackets and bracketGroups and built fresh
            // placeholder trees at size rounds.get(0).size() × 2, e.g. 8 first-round matches give
            // 16; the new main-tree losers are then filled in.
            resolveBracketLinks(names);
            resolveTrees(names);

            // Replay repeats because restoring one score can resolve W_ and L_ references further
            // down, which lets the next saved match be found by its names. It stops after a pass
            // that restores nothing, or after max(4, 2 × tree count) passes, so 5 trees allow at
            // most 10.
            java.util.Set<String> consumed = new java.util.HashSet<>();
            boolean didConsume = true;
            int maxRounds = Math.max(4, brackets.size() * 2);
            int rounds = 0;
            while (didConsume && rounds < maxRounds) {
                rounds++;
                didConsume = false;
                for (PendingResult pr : pending.values()) {
                    String key = pr.key();
                    if (consumed.contains(key)) continue;

                    // A saved result whose tree, round or match index no longer exists is skipped
                    // and stays pending for later passes.
                    RoundData rd = findBracketByTag(pr.treeName);
                    Match m = null;
                    if (rd != null && pr.roundIndex >= 0 && pr.roundIndex < rd.rounds.size()) {
                        // Matches are found by their index field rather than by list position.
                        for (Match candidat : rd.rounds.get(pr.roundIndex)) {
                            if (candidat.index == pr.matchId) { m = candidat; break; }
                        }
                    }
                    if (m == null) continue;

                    String b = formatDisplayRef(m.participant1, names);
                    String c = formatDisplayRef(m.participant2, names);
                    if (isPlaceholderName(b) || isPlaceholderName(c)) continue;

                    // Both names must match in the same order, so a swapped pairing is not
                    // restored.
                    if (pr.firstName.equals(b) && pr.secondName.equals(c)) {
                        m.score1 = pr.firstScore;
                        m.score2 = pr.secondScore;
                        m.winner = (pr.firstScore > pr.secondScore) ? b : (pr.secondScore > pr.firstScore ? c : null);
                        // The slots keep the fencers the score belongs to; an L_ or W_ ref left
                        // here would re-resolve to other fencers after a change further up.
                        m.participant1 = b; m.participant2 = c;
                        consumed.add(key);
                        didConsume = true;
                    }
                }
                // Each pass that restored something is pushed through the links again before the
                // next pass runs.
                if (didConsume) {
                    resolveBracketLinks(names);
                    resolveTrees(names);
                }
            }
        }

        // The backup is written on every call, also when repechage is off.
        backupToFile();
        LinearLayout box = (getView() != null) ? getView().findViewById(R.id.ko_boxLayout) : null;
        // If no box is found under getView(), the stored boxLayout is used instead.
        if (box == null) box = boxLayout;
        if (box != null) renderTable(box);
    }



    // ====================================================================
    // ============  MERGED RELOAD  ====================
    // ====================================================================

    public final void reloadFromMerged2(LinearLayout boxLayout) {
        // Modus 0 and 1 rebuild the single main tree from Merged_backup.csv; every other modus
        // rebuilds the groups. Column 1 of each row is the participant name.
        if (modus <= 1) {
            Log.v("KOFragment", "reloadFromMerged() called - loading from Merged_backup.csv");

            // Read directly from Merged_backup.csv
            java.io.File mergedFile = new java.io.File(requireContext().getFilesDir(), "Merged_backup.csv");

            if (!mergedFile.exists()) {
                Toast.makeText(getContext(), "Merged backup not found. Please add participants in Merged first.", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(mergedFile));
                String headerLine = br.readLine();
                if (headerLine == null) {
                    br.close();
                    Toast.makeText(getContext(), "Merged backup is empty", Toast.LENGTH_LONG).show();
                    return;
                }

                // The header is split with the default limit; data rows use split(",", -1) so
                // trailing empty cells are kept and the column indexes stay aligned with the
                // header.
                String[] headers = headerLine.split(",");
                int finalPosIdx = -1;
                for (int i = 0; i < headers.length; i++) {
                    String p = headers[i].trim();
                    if (p.equals("FinalPos"))   { finalPosIdx  = i; break; }
                }

                java.util.List<String[]> rows = new java.util.ArrayList<>();
                String line;
                while ((line = br.readLine()) != null) {
                    // Rows shorter than two cells or with a blank name are skipped.
                    String[] cells = line.split(",", -1);
                    if (cells.length < 2) continue;
                    String name = cells[1].trim();
                    if (name == null || name.isEmpty()) continue;
                    rows.add(cells);
                }
                br.close();

                int count = rows.size();
                Log.i("KOFragment", "Loaded " + count + " valid participants from Merged backup");

                if (count == 0) {
                    Toast.makeText(getContext(), "No valid participants found in Merged", Toast.LENGTH_LONG).show();
                    return;
                }

                // Sort by FinalPos if available
                if (finalPosIdx >= 0) {
                    // Rows are sorted with RankComparator on the FinalPos column when that column
                    // exists; otherwise the file order is kept.
                    java.util.Collections.sort(rows, new RankComparator(finalPosIdx, 2));
                }

                String[] sortedNames = new String[count];
                for (int i = 0; i < count; i++) {
                    sortedNames[i] = rows.get(i)[1].trim();
                }

                Log.i("KOFragment", "Participants sorted by FinalPos: " + java.util.Arrays.toString(sortedNames));

                // participantNames becomes the seed order: index 0 is the first sorted row and
                // resolves slot "1".
                participantNames = sortedNames;
                currentIndex = count;

                // Pads to the next power of two: 11 names give 16 slots, the last five of them
                // "Empty".
                int size = 1;
                while (size < count) size *= 2;

                String[] names = new String[size];
                for (int i = 0; i < size; i++) {
                    names[i] = (i < count) ? participantNames[i] : "Empty";
                }

                rounds.clear();

                // KO mode: full rebuild with new names
                loadKoTree(count, repechage);
                // loadKoTree picks the asset by the real count, and advanceByes then works on the
                // padded names so the "Empty" slots settle as byes.
                advanceByes(names);
                if (repechage && !bracketGroups.isEmpty()) {
                    resolveBracketLinks(names);
                    resolveTrees(names);
                }

                renderTable(boxLayout);
                Toast.makeText(getContext(), "Loaded " + count + " participants for KO", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.e("KOFragment", "Error loading Merged_backup.csv: " + ex.getMessage());
                Toast.makeText(getContext(), "Failed to load Merged backup: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // ====== Group modes ======
        try {
            // loadMergedRows returns null when the file is missing or unreadable, which ends here
            // with a toast.
            ArrayList<String[]> sorted = loadMergedRows();
            if (sorted == null || sorted.isEmpty()) {
                Toast.makeText(getContext(), "No participants found in Merged", Toast.LENGTH_LONG).show();
                return;
            }

            // Shared cleanup
            groups.clear(); rounds.clear(); bracketGroups.clear();
            brackets.clear(); bracket = null;

            // Distribute & build based on modus
            if (modus >= 2 && modus <= 4) {
                // Modus 2 to 4 cut fixed-size groups from the sorted list; modus 5 to 7 group by
                // the pool column.
                buildQuickGroups(sorted);
            } else if (modus >= 5 && modus <= 7) {
                loadMergedGroups(sorted);
            }

            // Build trees for each group
            for (MatchGroup mg : groups) {
                // buildKoTree lays out the seed pairings, and propagateWinners then settles the
                // first-round byes and carries them upward.
                buildKoTree(mg);
                propagateWinners(mg);
            }

            // Sync flat participant list
            java.util.ArrayList<String> allNames = new java.util.ArrayList<>();
            // participantNames is rebuilt in group order without the "Empty" padding, so
            // getParticipantNameList returns these names from now on.
            for (MatchGroup g : groups) {
                for (String p : g.participants) {
                    if (!p.equals("Empty")) allNames.add(p);
                }
            }
            participantNames = allNames.toArray(new String[0]);
            currentIndex = allNames.size();

            renderTable(boxLayout);
            Toast.makeText(getContext(),
                    "Loaded " + groups.size() + " groups for " + bracketTypes[modus],
                    Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e("KOFragment", "Error in reloadFromMergedWithModus: " + ex.getMessage(), ex);
            Toast.makeText(getContext(), "KO Error: " + ex.getClass().getSimpleName() + ": " + ex.getMessage(),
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

        // paxCount maps a name to the number shown in bold in front of it, and zero hides the
        // number; renderTable passes pool numbers for modus 5 and above and final positions
        // otherwise.
        List<List<Match>> roundsData = group.rounds;
        String groupName = group.name;
        // Buttons need a context, so nothing is drawn while getContext() is null.
        if (roundsData.isEmpty() || getContext() == null) return;

        try {
            // ── Step 1: Build content strings per column ─────────────────────
            ArrayList<ArrayList<String>> allContent = new ArrayList<>();
            ArrayList<ArrayList<String[]>> allNames = new ArrayList<>();
            // A throwaway Button supplies text size, typeface and padding so text widths are
            // measured with the same font as the real buttons; hPad adds 16 pixels to that
            // padding.
            android.widget.Button tmp = new android.widget.Button(getContext());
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
                    String b = m.participant1;
                    String c = m.participant2;
                    // From the second round on, "W<n>" labels are shown as the winner's name once
                    // that winner is known.
                    if (ri > 0) {
                        b = resolveSlotName(b, group, ri);
                        c = resolveSlotName(m.participant2, group, ri);
                    }
                    if (b == null) b = "Empty";
                    if (c == null) c = "Empty";
                    int bCount = paxCount.getOrDefault(b, 0);
                    int cCount = paxCount.getOrDefault(c, 0);
                    String content;
                    // Both scores at 0 or above mean a result: the higher side gets the winning
                    // color and the other side the losing one, so a tie shows both in the losing
                    // color. Otherwise "x:x" marks an open match.
                    if (m.score1 >= 0 && m.score2 >= 0) {
                        boolean bWon = m.score1 > m.score2;
                        boolean cWon = m.score2 > m.score1;

                        String winColor = "#1976D2"; // blue
                        String loseColor = "#D32F2F"; // red
                        String bColor = bWon ? winColor : loseColor; // b won? blue(win) : red(lose)
                        String cColor = cWon ? winColor : loseColor;

                        String bBadge = bCount > 0 ? "<b><font color='" + bColor + "'>" + bCount + "</font></b> " : "";
                        String cBadge = cCount > 0 ? "<b><font color='" + cColor + "'>" + cCount + "</font></b> " : "";

                        String bHtml = "<font color='" + bColor + "'>" + b.toUpperCase() + "</font>";
                        String cHtml = "<font color='" + cColor + "'>" + c.toUpperCase() + "</font>";
                        String scoreHtml = "<b><font color='#222222'> " + m.score1 + ":" + m.score2 + "</font></b>";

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
                    // Width is measured on the plain text of the HTML, so the widest label across
                    // all rounds sets one shared button width, which is never below btnWidth.
                    float w = fp.measureText(android.text.Html.fromHtml(content).toString()) + hPad;
                    if (w > contentW) contentW = w;
                }
                allContent.add(colC);
                allNames.add(colN);
            }
            int baseW = Math.max((int) contentW, btnWidth);

            // ── Step 2: Compute Y positions (first column at fixed slots, later ones centred on their two children) ───
            ArrayList<List<Float>> allY = new ArrayList<>();
            // Round 0 stacks matches btnHeight + gap apart; each later match sits at the mean of
            // its feeders 2mi and 2mi + 1. Example: feeders at 0 and 36 place the match at 18. A
            // missing second feeder reuses the first, so the match lines up with it.
            for (int ri = 0; ri < roundsData.size(); ri++) {
                List<Match> round = roundsData.get(ri);
                ArrayList<Float> colY = new ArrayList<>();
                for (int mi = 0; mi < round.size(); mi++) {
                    float y;
                    if (ri == 0) {
                        y = mi * (btnHeight + gap);
                    } else {
                        int childLo = mi * 2;
                        int childHi = mi * 2 + 1;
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
            // Column spacing depends on how close the boxes of neighbouring columns sit
            // vertically.
            float gapSize = 8.0f * density;
            int[] colX = new int[colCount];
            colX[0] = 0;
            for (int ci = 1; ci < colCount; ci++) {
                List<Float> prevY = allY.get(ci - 1);
                List<Float> curY = allY.get(ci);
                float minDist = Float.MAX_VALUE;
                for (float cy : curY) {
                    for (float py : prevY) {
                        float dist;
                        // dist is the empty space between two boxes; -1 marks a vertical overlap,
                        // and any overlapping pair makes minDist negative.
                        if (cy >= py + btnHeight) dist = cy - (py + btnHeight);
                        else if (py >= cy + btnHeight) dist = py - (cy + btnHeight);
                        else { dist = -1; }
                        if (dist < minDist) minDist = dist;
                    }
                }
                // minDist == -1 means overlap. Gap between is the step.
                int stepSize;
                // Overlap needs a full button width plus the gap, a gap below one button height 60
                // percent of the width, a larger gap 35 percent. Example with baseW 300 and
                // gapSize 16: 316, 196 or 121 pixels.
                if (minDist < 0) {
                    // Overlapping parents — need full button clear + gap
                    stepSize = baseW + (int)gapSize;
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
                    android.widget.Button btn = new android.widget.Button(getContext());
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

                    // t runs from 0 in the first column to 1 in the last; a single column uses the
                    // midpoint 0.5. The blended color is then lightened a quarter toward white.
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
                        baseW - (int)(4 * density), btnHeight
                    );
                    lp.leftMargin = xPos;
                    lp.topMargin = (int) y;
                    btn.setLayoutParams(lp);
                    // The click listener receives the group, round and match position together
                    // with the names as displayed.
                    btn.setOnClickListener(new MatchClickListener(this, group, ri, mi, bName, cName));
                    container.addView(btn);
                }
            }

            // ── Step 5: Set container size ───────────────────────────────────
            float maxY = 0;
            // Height comes from the last first-round box, the lowest one on the canvas; width is
            // the last column's x plus one button width.
            if (!allY.isEmpty() && !allY.get(0).isEmpty()) {
                maxY = allY.get(0).get(allY.get(0).size() - 1) + btnHeight;
            }
            int totalW = baseW;
            if (colCount > 0) {
                totalW += colX[colCount - 1];
            }
            container.setMinimumWidth(totalW);
            container.setMinimumHeight((int) maxY);

        } catch (Exception e) {
            // Build compact stack trace: "method:line <- method:line"
            StringBuilder trace = new StringBuilder();
            // A failure inside one group is logged and reported in a toast with up to three stack
            // frames as method:line, and the remaining groups are still drawn by renderTable.
            for (int i = 0; i < Math.min(3, e.getStackTrace().length); i++) {
                StackTraceElement el = e.getStackTrace()[i];
                if (i > 0) trace.append(" <- ");
                trace.append(el.getMethodName()).append(":").append(el.getLineNumber());
            }
            Log.e("KOFragment", "Error in renderGroupBracket [" + groupName + "]: " + e.getMessage(), e);
            try {
                Toast.makeText(getContext(), "[" + groupName + "] NPE " + trace,
                    Toast.LENGTH_LONG).show();
            } catch (Exception ignored) { /* no context */ }
        }
    }
    /**
     * Clears parent and redraws. With modus 2 or more and groups loaded, one box per group is laid
     * out in rows; with modus 2 or more and no groups, nothing is drawn; otherwise the main tree,
     * an optional third-place box and, with repechage, the losers' trees. Every path ends with
     * computeKORankings.
     */
    public final void renderTable(LinearLayout parent) {
        parent.removeAllViews();

        try {
            // A failing lookup leaves the previous value, so onResume then compares against the
            // last index that was read successfully.
            this.selectedIndex = viewModel.getRoundColorCycleIndex(1);
        } catch (Exception ignored) {}

        // If groups are loaded (any KO-modus ≥ 2), use multi-group rendering.
        // renderGroupBracket handles the actual rendering of each group.
        if (this.modus >= 2 && !this.groups.isEmpty()) {
            if (getContext() != null) {
                try {
                    float d2 = getResources().getDisplayMetrics().density;
                    int b2 = (int) (32 * d2);
                    int r2 = (int) (16 * d2);     // row spacing

                    int colorIdx2 = 0;
                    try { colorIdx2 = viewModel.getRoundColorCycleIndex(1); } catch (Exception ignored) {}
                    // The index wraps with modulo, so any cycle value picks one of the six color
                    // pairs.
                    int[] cp2 = colorPairs[colorIdx2 % colorPairs.length];
                    int c1_2 = cp2[0], c2_2 = cp2[1];

                    // Modus 5 and above use the pool positions, otherwise the final positions
                    HashMap<String, Integer> savedPositions2 = (this.modus >= 5)
                            ? loadPoolNumbers() : loadFinalPositions();

                    int screenW2 = getResources().getDisplayMetrics().widthPixels;
                    // Group widths are estimated before drawing, using the step rule
                    // renderGroupBracket applies to close boxes: 60 percent of a 180dp box plus
                    // 8dp for each column after the first.
                    int playerW = (int) (180 * d2);  // approximate button width per player
                    int g2 = (int) (2 * d2);
                    int spacing2 = r2;

                    int maxMatches = 0;
                    for (MatchGroup gr : groups) {
                        maxMatches = Math.max(maxMatches, gr.rounds.size());
                    }
                    // Calculate how many groups fit next to each other
                    int stepW = maxMatches <= 1 ? playerW : (int) (playerW * 0.6f) + (int) (8 * d2);
                    // maxMatches holds the largest number of rounds in any group, which is the
                    // column count.
                    int maxGroupBracketW2 = Math.max(maxMatches - 1, 0) * stepW + playerW;
                    int padding2 = (int) (20 * d2);
                    // How many groups fit across the screen, at least one. Example at density 1 on
                    // a 1080 pixel screen with 3 rounds: stepW 116, group width 2 × 116 + 180 =
                    // 412, per group 412 + 20 + 16 = 448, so (1080 - 20) / 448 = 2 groups per row.
                    int groupsPerRow = Math.max(1, (screenW2 - padding2) / (maxGroupBracketW2 + padding2 + r2));

                    // Lay out the groups in horizontal rows
                    LinearLayout currentRow = null;
                    for (int gi = 0; gi < groups.size(); gi++) {
                        // A new horizontal row starts every groupsPerRow groups, with a spacer of
                        // r2 height above every row except the first.
                        if (gi % groupsPerRow == 0) {
                            currentRow = new LinearLayout(getContext());
                            currentRow.setOrientation(LinearLayout.HORIZONTAL);
                            currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            if (gi > 0) {
                                View spacer = new View(getContext());
                                spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, r2));
                                parent.addView(spacer);
                            }
                            parent.addView(currentRow);
                        }

                        MatchGroup group = groups.get(gi);
                    
                        // Add horizontal spacing inside the row
                        if (gi % groupsPerRow > 0) {
                            // Groups after the first in a row get a spacer of r2 width to their
                            // left.
                            View hSpacer = new View(getContext());
                            hSpacer.setLayoutParams(new LinearLayout.LayoutParams(spacing2, 1));
                            currentRow.addView(hSpacer);
                        }

                        // Group box with header
                        LinearLayout groupBox = new LinearLayout(getContext());
                        groupBox.setOrientation(LinearLayout.VERTICAL);
                        groupBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        TextView gLabel = new TextView(getContext());
                        // The group label is shown when set, otherwise the group name.
                        gLabel.setText(group.label != null ? group.label : group.name);
                        gLabel.setTextColor(0xFF333333);
                        gLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        gLabel.setTypeface(null, Typeface.BOLD);
                        gLabel.setPadding(8, 4, 8, 4);
                        groupBox.addView(gLabel);

                        FrameLayout groupContainer = new FrameLayout(getContext());
                        groupContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    
                        renderGroupBracket(groupContainer, group, c1_2, c2_2, b2, g2, playerW, d2, savedPositions2);

                        groupBox.addView(groupContainer);
                        currentRow.addView(groupBox);
                    }
                } catch (Exception e) {
                    Log.e("KOFragment", "Error in renderMultiGroupKOTable: " + e.getMessage(), e);
                    Toast.makeText(getContext(), "Render Error: " + e.getClass().getSimpleName() + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // Rankings are recomputed after every group render, also when drawing failed.
            computeKORankings();
            return;
        }

        // Other group modi without loaded groups only compute the rankings
        if (this.modus >= 2) {
            // No groups in a group modus means no tree to draw, but the ranking still gets
            // published.
            computeKORankings();
            return;
        }

        String[] participants = getParticipantNameList();
        int numParticipants = (participants != null) ? participants.length : 10;
        // Without participant names the main tree is not drawn.
        if (participants == null || participants.length == 0) {
            computeKORankings();
            return; 
        }

        // Bracket size is the next power of two: 11 names give 16.
        int bracketSize = 1;
        while (bracketSize < numParticipants) {
            bracketSize *= 2;
        }

        // Sort players by their saved positions
        ArrayList<String> sortedPlayers = new ArrayList<>();
        // Players are sorted with RankComparator2 over the saved final positions and padded with
        // "Empty" to the bracket size; slot numbers are resolved against this array p, so slot "1"
        // is the first player in that order.
        HashMap<String, Integer> savedPositions = loadFinalPositions();
        for (String p : participants) {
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
            // The tree is built here only when rounds is empty, so later renders reuse the stored
            // rounds. After a build, byes are settled and the repechage links resolved against p.
            loadKoTree(numParticipants, repechage);
            advanceByes(p);
            if (repechage && !bracketGroups.isEmpty()) {
                resolveBracketLinks(p);
                resolveTrees(p);
            }
        }

        float density = getResources().getDisplayMetrics().density;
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

        // Same vertical rule as the group trees: round 0 is stacked boxHeight + 2dp apart and
        // later matches are centred on their two feeders.
        for (int r = 0; r < rounds.size(); r++) {
            int numMatches = rounds.get(r).size();
            List<Float> currY = new ArrayList<>();
            List<Button> currViews = new ArrayList<>();
            int gapY = (int) (2 * density);

            for (int i = 0; i < numMatches; i++) {
                float y;
                if (r == 0) {
                    y = (boxHeight + gapY) * i;
                } else {
                    // Average the positions of the two feeders
                    List<Float> prevY = roundYs.get(r - 1);
                    float y1 = (i * 2 < prevY.size()) ? prevY.get(i * 2) : 0;
                    float y2 = (i * 2 + 1 < prevY.size()) ? prevY.get(i * 2 + 1) : y1;
                    y = (y1 + y2) / 2f;
                }
                currY.add(y);

                Match match = rounds.get(r).get(i);
                Button btn = new Button(getContext());

                // Slots go through resolveSlot and then resolveParticipant, so a "W<n>" label
                // shows the winner's name once decided and a number shows the name at that
                // position in p.
                String refA = resolveSlot(match.participant1, rounds, r);
                String refB = resolveSlot(match.participant2, rounds, r);
                String pA = resolveParticipant(refA, p);
                String pB = resolveParticipant(refB, p);

                // DEBUG: log resolved participant names for round 0
                if (r == 0) {
                    Log.d("KOFragment", "RENDER R1 Match " + i + ": match.p1=" + match.participant1 + " -> p1Ref=" + refA + " -> p1Name=" + pA);
                    Log.d("KOFragment", "RENDER R1 Match " + i + ": match.p2=" + match.participant2 + " -> p2Ref=" + refB + " -> p2Name=" + pB);
                }

                // The bold prefix is the saved final position; a name without one gets 0 and no
                // prefix.
                int rankA = savedPositions.getOrDefault(pA, 0);
                int rankB = savedPositions.getOrDefault(pB, 0);

                String text;
                String colorA = "#D32F2F";
                String colorB = "#D32F2F";
                // Both scores at 0 or above mean a result; a tie leaves both sides in the losing
                // color.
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
                // Main-tree buttons pass code 0 to MatchClickListener and 1 to
                // BracketLongClickListener; drawBracket passes the opposite codes for repechage
                // buttons.
                btn.setOnClickListener(new MatchClickListener(this, match, p, 0));
                btn.setOnLongClickListener(new BracketLongClickListener(1, this));

                // fraction runs from 0 in round 0 to 1 in the last round; unlike the group boxes
                // the color is not lightened.
                float fraction = (rounds.size() <= 1) ? 0 : (float) r / (rounds.size() - 1);
                int bgColor = blendColors(c1, fraction, c2);
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(8 * density);
                bg.setColor(bgColor);
                bg.setStroke((int) (1 * density), Color.GRAY);
                btn.setBackground(bg);

                TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, boxHeight);
                // These margins are replaced by FrameLayout parameters when the button is placed
                // on the canvas further down.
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
        // Without repechage, when the last two rounds hold one match each, the last one is drawn
        // as a separate third-place box and left out of the columns; with repechage no round is
        // split off.
        int numRounds = hasThirdPlace ? realRounds - 1 : realRounds;

        // All columns share the width of the widest first-round button
        int[] colWidths = new int[realRounds];
        // Only first-round buttons are measured; every column uses that width plus 1.2 times the
        // text size, and never less than 120dp.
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
        // Same spacing rule as renderGroupBracket: overlap gives colWidth + 8dp, a gap under
        // boxHeight gives 60 percent of colWidth, a larger gap 35 percent. Example with colWidth
        // 240 and paddingH 8: 248, 152 or 92 pixels.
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
        // Width reaches the right edge of the last drawn column; zero rounds give zero width.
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
        // The third-place box goes under the lower of two limits, the final's bottom or the
        // semifinal column's bottom, each plus one header gap, and a quarter column to the right
        // of the final.
        if (hasThirdPlace) {
            int finalIdx = numRounds - 1;
            float finalY = roundYs.get(finalIdx).get(0);
            float semiBottom = 0;
            for (float y : roundYs.get(numRounds - 2)) {
                if (y + boxHeight > semiBottom) semiBottom = y + boxHeight;
            }
            thirdPlaceY = (int) Math.max(finalY + boxHeight + roundOffset, semiBottom + roundOffset);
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

        // roundOffset leaves room at the top for the round headers.
        int requiredHeight = (int) maxYFound + roundOffset + paddingH;

        FrameLayout pRoundsContainer = new FrameLayout(getContext());
        pRoundsContainer.setLayoutParams(new LinearLayout.LayoutParams(requiredWidth, requiredHeight));
        
        // --- DRAW ROUNDS & MATCHES ---
        for (int tr = 0; tr < numRounds; tr++) {
            // Draw Round Header
            int headerX = xPositions[tr];
            
            // Headers read "Round n" with n counted over the drawn columns; each button is pushed
            // down by roundOffset to sit under its header.
            TextView headerTv = new TextView(getContext());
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
                btnParams.topMargin = (int) exactY + roundOffset;
                child.setLayoutParams(btnParams);
                pRoundsContainer.addView(child);
            }
        }

        // --- DRAW 3RD PLACE ---
        if (hasThirdPlace) {
            int thirdRoundIdx = realRounds - 1;
            
            TextView tpHeaderTv = new TextView(getContext());
            tpHeaderTv.setText("Final 3rd:4th pos.");
            tpHeaderTv.setTextColor(Color.BLACK);
            tpHeaderTv.setGravity(Gravity.CENTER);
            tpHeaderTv.setTypeface(null, Typeface.BOLD_ITALIC);
            tpHeaderTv.setPadding(8, 4, 8, 4);
            
            FrameLayout.LayoutParams tpTitleParams = new FrameLayout.LayoutParams(colWidths[thirdRoundIdx], -2);
            tpTitleParams.leftMargin = thirdPlaceX;
            int tpTop = thirdPlaceY + roundOffset;
            // The third-place header sits 20dp above its box.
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
        // The losers' trees are drawn under the main tree with the same button height, column
        // widths and column x positions.
        if (repechage && !bracketGroups.isEmpty()) {
            drawBracket(parent, p, savedPositions, boxHeight, density, colWidths, xPositions, roundOffset);
        }
        computeKORankings();
    }

    /**
     * As renderTable calls it, width carries the button height, rightSideOffsetsWidths the column
     * widths, roundOffsetsSide the x position of each main-tree column, winCountComputed the saved
     * final positions and mainHeightMatch the header offset.
     */
    public final void drawBracket(LinearLayout rootLayout,
                             String[] participantList,
                             HashMap<String, Integer> winCountComputed,
                             int width,
                             float density,
                             int[] rightSideOffsetsWidths,
                             int[] roundOffsetsSide,
                             int mainHeightMatch) {
        // Section Rincorsa (Repechage)
        View verticalDivider = new View(getContext());
        // A 2dp grey line with 16dp above and 8dp below separates the main tree from the repechage
        // section.
        verticalDivider.setBackgroundColor(Color.GRAY);
        int dividerHeight = (int) (density * 2.0f);
        LinearLayout.LayoutParams verticalDividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
        int treeSpacing = (int) (density * 16.0f);
        int columnGap = (int) (density * 8.0f);
        verticalDividerParams.setMargins(0, treeSpacing, 0, columnGap);
        verticalDivider.setLayoutParams(verticalDividerParams);
        rootLayout.addView(verticalDivider);

        TextView tvConsolation = new TextView(getContext());
        tvConsolation.setText("CONSOLATION BRACKET (Repechage)");
        tvConsolation.setTypeface(null, Typeface.BOLD);
        tvConsolation.setTextSize(16.0f);
        tvConsolation.setGravity(Gravity.CENTER);
        tvConsolation.setPadding(8, 8, 8, 8);

        GradientDrawable consolationHeaderBg = new GradientDrawable();
        consolationHeaderBg.setColor(0xFF333333);
        consolationHeaderBg.setCornerRadius(getResources().getDisplayMetrics().density * 8.0f);
        tvConsolation.setBackground(consolationHeaderBg);

        tvConsolation.setTextColor(0xFFFFFFFF); // White for high contrast on the dark background
        rootLayout.addView(tvConsolation);

        // Two views of the same matches: repRoundsMap groups them by Match.roundIndex and then by
        // tree tag, which decides the drawn column, while repechageTrees keeps each tree's own
        // levels for the vertical layout. Trees keep the order of brackets.
        TreeMap<Integer, Map<String, List<Match>>> repRoundsMap = new TreeMap<>();
        LinkedHashMap<String, Map<Integer, List<Match>>> repechageTrees = new LinkedHashMap<>();

        int maxRepRound = -1;
        for (RoundData br : brackets) {
            if (br.tag.equals("R1"))
                continue;
            String treeRef = br.tag;
            ArrayList<List<Match>> rData = br.rounds;
            repechageTrees.put(treeRef, new TreeMap<>());
            for (int i = 0; i < rData.size(); i++) {
                List<Match> rm = rData.get(i);
                repechageTrees.get(treeRef).put(i, rm);
                for (Match m : rm) {
                    int rIdx = m.roundIndex;
                    if (rIdx > maxRepRound)
                        maxRepRound = rIdx;
                    repRoundsMap.computeIfAbsent(rIdx, k -> new LinkedHashMap<>()).computeIfAbsent(treeRef, k -> new ArrayList<>()).add(m);
                }
            }
        }

        // When no losers' tree holds a match, the method stops after the divider and header.
        if (maxRepRound < 0)
            return;

        int defaultBoxWidth = (int) (100.0f * density);
        int boxWidth = defaultBoxWidth;
        // All repechage boxes take the width of the main tree's first column when there is one,
        // else 100dp.
        if (rightSideOffsetsWidths.length > 0) {
            boxWidth = rightSideOffsetsWidths[0];
        }

        HashMap<Integer, Integer> repRoundWidths = new HashMap<>();
        for (int r = 1; r <= maxRepRound; r++) {
            repRoundWidths.put(r, boxWidth);
        }

        // First-level matches of a tree are spaced one button height plus this gap apart. Example
        // at density 1: 32 + (32 + 2) = 66 pixels per match.
        int currentTreeGap = width + dividerHeight;

        // Each playoff tree gets its own starting Y
        HashMap<String, Float> repTreeStartY = new HashMap<>();
        HashMap<String, HashMap<Integer, HashMap<Integer, Float>>> repTreeLayout = new HashMap<>();

        // Per tree, level 0 is stacked at fixed steps and each later match is centred on its two
        // feeders, as in the main tree; a missing previous level falls back to j2 × gap.
        for (String tName : repechageTrees.keySet()) {
            Map<Integer, List<Match>> rTree = repechageTrees.get(tName);
            HashMap<Integer, HashMap<Integer, Float>> layoutTree = new HashMap<>();
            for (int i = 0; i < rTree.size(); i++) {
                List<Match> rm = rTree.get(i);
                HashMap<Integer, Float> layoutRound = new HashMap<>();
                for (int j2 = 0; j2 < rm.size(); j2++) {
                    float topPos;
                    if (i == 0) {
                        topPos = (width + currentTreeGap) * j2;
                    } else {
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

        // Trees are stacked vertically: each starts below the previous one's lowest box top plus
        // one button height and 16dp.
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
        // Column x per repechage roundIndex is taken from the main tree's x positions where one
        // exists, otherwise extended with the spacing of its last two columns, or in boxWidth +
        // 8dp steps when there are fewer than two columns. Example: positions 0, 152, 304 give
        // index 4 at 304 + 2 × 152 = 608.
        for (int r = 0; r <= maxRepRound; r++) {
            if (r < roundOffsetsSide.length) {
                acrossAccumulatedRepPrefix[r] = roundOffsetsSide[r];
            } else if (roundOffsetsSide.length >= 2) {
                int diff = roundOffsetsSide[roundOffsetsSide.length - 1] -
                        roundOffsetsSide[roundOffsetsSide.length - 2];
                acrossAccumulatedRepPrefix[r] = roundOffsetsSide[roundOffsetsSide.length - 1] +
                        (r - roundOffsetsSide.length + 1) * diff;
            } else {
                acrossAccumulatedRepPrefix[r] = r * (boxWidth + columnGap);
            }
        }

        // Canvas width reaches the last used column; its height covers all stacked trees plus the
        // header offset and 16dp.
        int totalRightX = maxRepRound >= 0 ? acrossAccumulatedRepPrefix[maxRepRound] + boxWidth : boxWidth;

        FrameLayout rightBracketLayout = new FrameLayout(getContext());
        rightBracketLayout.setLayoutParams(new LinearLayout.LayoutParams(
                totalRightX, (int) currentYOffset + mainHeightMatch + (int) (16f * density)));

        // Add Round labels for Repechage (header above first round)
        TextView tvHRBelowHeader = new TextView(getContext());
        // Repechage matches carry roundIndex 1 or more, because buildBracket adds at least one to
        // the parent's maxSize, so column 0 gets this header and no boxes.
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

        // Tree colors are handed out in the order trees are first met and wrap after six trees.
        int[] repChainColorsArr = { 0xFFC86464, 0xFFD05050, 0xFFD83C3C, 0xFFE02828, 0xFFE81414, 0xFFF00000 };
        HashMap<String, Integer> repTreeColorMapArr = new HashMap<>();
        int nextColorIdxRepArr = 0;

        for (int r = 1; r <= maxRepRound; r++) {
            int acrossX = acrossAccumulatedRepPrefix[r];

            TextView hRFloating = new TextView(getContext());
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
            int bWidth = repRoundWidths.getOrDefault(r, defaultBoxWidth);
            // A column index that no tree uses keeps its header and draws no boxes.
            if (treeM == null || treeM.isEmpty())
                continue;
            for (Map.Entry<String, List<Match>> cEntry : treeM.entrySet()) {
                String tName = cEntry.getKey();
                List<Match> rM = cEntry.getValue();
                if (!repTreeColorMapArr.containsKey(tName)) {
                    repTreeColorMapArr.put(tName, repChainColorsArr[nextColorIdxRepArr % repChainColorsArr.length]);
                    nextColorIdxRepArr++;
                }
                int tColor = repTreeColorMapArr.get(tName);

                float startYForTree = repTreeStartY.get(tName) != null
                        ? repTreeStartY.get(tName)
                        : 0f;

                TextView compName = new TextView(getContext());
                compName.setText(tName);
                compName.setTextSize(9);
                compName.setGravity(Gravity.START);
                compName.setTextColor(tColor);
                compName.setTypeface(null, Typeface.ITALIC);
                compName.setPadding(2, 0, 2, 0);

                FrameLayout.LayoutParams compParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The tree tag is drawn 14dp above the tree's start, but only for trees that start
                // more than 10dp down, which leaves out the first tree.
                int labelOffset = (int) (startYForTree - (int) (14 * density));
                compParams.topMargin = labelOffset + mainHeightMatch; // Spaced to avoid label collision at y=0
                if (compParams.topMargin < mainHeightMatch)
                    compParams.topMargin = mainHeightMatch;
                compParams.leftMargin = acrossX;
                compName.setLayoutParams(compParams);
                if (startYForTree > 10 * density)
                    rightBracketLayout.addView(compName);

                for (int i = 0; i < rM.size(); i++) {
                    Match m = rM.get(i);
                    Button b = new Button(getContext());
                    // formatDisplayRef shows the name when the reference resolves, otherwise a
                    // short label such as "L2.3" or "W2.3".
                    String nameA2 = formatDisplayRef(m.participant1, participantList);
                    String nameB2 = formatDisplayRef(m.participant2, participantList);
                    isPlaceholderName(nameA2);
                    isPlaceholderName(nameB2);

                    // The bold number comes from the saved final positions renderTable passes in.
                    int winScoreA2 = winCountComputed.getOrDefault(nameA2, 0);
                    int winScoreB2 = winCountComputed.getOrDefault(nameB2, 0);

                    b.setTextColor(Color.BLACK);

                    String resHtml2;
                    if (m.score1 >= 0 && m.score2 >= 0) {
                        String cA2 = m.score1 > m.score2 ? "#1976D2" : "#D32F2F";
                        String cB2 = m.score2 > m.score1 ? "#1976D2" : "#D32F2F";
                        String txtA2 = winScoreA2 > 0
                                ? "<b><font color='" + cA2 + "'>" + winScoreA2
                                + "</font></b> "
                                : "";
                        String txtB2 = winScoreB2 > 0 ? "<b><font color='" + cB2 + "'>" + winScoreB2
                                + "</font></b> "
                                : "";
                        String tS2 = "<b><font color='#222222'> " + m.score1 + ":"
                                + m.score2 + "</font></b>";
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
                    // Repechage buttons pass code 1 to MatchClickListener and 0 to
                    // BracketLongClickListener.
                    b.setOnClickListener(new MatchClickListener(this, m, participantList, 1));
                    b.setOnLongClickListener(new BracketLongClickListener(0, this));

                    // The tree color is lightened a quarter toward white for the box fill.
                    int activeBgColor2 = lightenColor(tColor);
                    GradientDrawable shape2 = new GradientDrawable();
                    shape2.setCornerRadius(8 * density);
                    shape2.setColor(activeBgColor2);
                    shape2.setStroke((int) (1 * density), Color.GRAY);
                    b.setBackground(shape2);
                    // Calculate actual Y for this match
                    HashMap<Integer, HashMap<Integer, Float>> tL = repTreeLayout.get(tName);
                    // y is found by identity: the match is searched in its tree's levels and its
                    // level and position are read from the layout map; if it is not found the box
                    // sits at the tree's top.
                    float yR2 = 0;
                    if (tL != null) {
                        RoundData repTreeDataModelArr = findBracketByTag(
                                tName);
                        if (repTreeDataModelArr != null) {
                            ArrayList<List<Match>> repRoundsDataArr = repTreeDataModelArr.rounds;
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

                    FrameLayout.LayoutParams bPRep2 = new FrameLayout.LayoutParams(bWidth, width);
                    // Final y is the tree's stack offset plus the match's y inside the tree plus
                    // the header offset.
                    bPRep2.topMargin = (int) (startYForTree + yR2) + mainHeightMatch;
                    bPRep2.leftMargin = acrossX;
                    b.setLayoutParams(bPRep2);
                    rightBracketLayout.addView(b);
                }
            }
        }

        rootLayout.addView(rightBracketLayout);
    }

    /**
     * Replaces every exact occurrence of oldName, on either side, in all losers' trees; "R1" is
     * left untouched, and scores and winners are not changed. With no occurrence nothing changes.
     */
    public final void renameTeam(String oldName, String newName) {
        for (RoundData br : brackets) {
            if (br.tag.equals("R1"))
                continue;
            for (List<Match> roundList : br.rounds) {
                for (Match m : roundList) {
                    if (m.participant1.equals(oldName)) {
                        m.participant1 = newName;
                    }
                    if (m.participant2.equals(oldName)) {
                        m.participant2 = newName;
                    }
                }
            }
        }
    }

    /**
     * Follows one main-tree reference a single step. Null and "Empty" give "Empty"; anything not
     * starting with W or L is returned as is.
     */
    public final String resolveSlot(String ref, List<List<Match>> cRounds, int limitRound) {
        if (ref == null || ref.equals("Empty"))
            return "Empty";
        if (!ref.startsWith("W") && !ref.startsWith("L"))
            return ref;
        try {
            char type = ref.charAt(0);
            int num = Integer.parseInt(ref.substring(1));
            // "W<n>" looks in round limitRound - 1; "L<n>" looks in round max(0, size - 3), so
            // with 5 rounds "L2" reads round index 2. A reference that fails to parse, such as
            // "W_R1…" or a name like "Walter", ends in the catch and comes back unchanged, as does
            // one whose match is undecided.
            int rIdx = type == 'L' ? Math.max(0, cRounds.size() - 3) : limitRound - 1;
            if (rIdx < 0 || rIdx >= cRounds.size())
                return ref;
            for (Match m : cRounds.get(rIdx)) {
                if ((m.index + 1) == num) {
                    if (type == 'W' && m.winner != null)
                        return m.winner;
                    // For an "L" reference both sides of the source match are resolved recursively
                    // and mapped to names before the loser is picked.
                    if (type == 'L' && m.winner != null) {
                        String sA_ = resolveSlot(m.participant1, cRounds, rIdx);
                        String sB_ = resolveSlot(m.participant2, cRounds, rIdx);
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
                        // The lower score loses; on a tie the loser is the side not named by the
                        // winner.
                        if (m.score1 > m.score2)
                            return sB_;
                        if (m.score2 > m.score1)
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
        return ref;
    }

    /**
     * Resolves "L_<tree>_R<round>_<match>" to the loser of that match in the named tree:
     * "L_R1_R2_3" is tree "R1", round 2, match 3. It returns "Empty" when a side is empty, and the
     * reference unchanged while a side is still a placeholder or no winner is known.
     */
    public final String resolveLoserRef(String ref, String[] p) {
        try {
            String[] p_arr = ref.split("_");
            if (p_arr.length < 4)
                return ref;
            String sLvl = p_arr[1];
            int rIdx = -1;
            int lastRIdx = p_arr.length - 2;
            if (p_arr[lastRIdx].startsWith("R")) {
                rIdx = lastRIdx;
            } else {
                // When the second-to-last part is not "R<n>", the nearest earlier "R<digits>" part
                // at index 2 or later is used instead.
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

            RoundData treeM = findBracketByTag(bRef);
            if (treeM == null)
                return ref;
            ArrayList<List<Match>> cR = treeM.rounds;
            int ri = rNum - 1;
            if (ri < 0 || ri >= cR.size())
                return ref;
            List<Match> rM = cR.get(ri);
            int mi = mNum - 1;
            if (mi < 0 || mi >= rM.size())
                return ref;
            Match mt = rM.get(mi);

            // For tree "R1" the slots are resolved against the main rounds; for losers' trees
            // through formatDisplayRef, which can itself recurse into other references.
            String sA = bRef.equals("R1") ? resolveParticipant(resolveSlot(mt.participant1, rounds, ri), p)
                    : formatDisplayRef(mt.participant1, p);
            String sB = bRef.equals("R1") ? resolveParticipant(resolveSlot(mt.participant2, rounds, ri), p)
                    : formatDisplayRef(mt.participant2, p);

            boolean eA = "Empty".equals(sA), eB = "Empty".equals(sB);
            if (eA && eB)
                return "Empty";
            // A bye has no loser, so "Empty" travels on into the next tree.
            if (eA ^ eB)
                return "Empty";

            boolean pA = isPlaceholderName(sA) || eA;
            boolean pB = isPlaceholderName(sB) || eB;
            // Only a match between two real participants has a loser
            if (pA || pB)
                return ref;

            // Scores decide first; on a tie the stored winner counts only when it is a real name
            // equal to one of the two sides.
            String matchWinner = null;
            if (mt.score1 > mt.score2)
                matchWinner = sA;
            else if (mt.score2 > mt.score1)
                matchWinner = sB;
            else if (mt.winner != null && !mt.winner.equals("Empty") && !isPlaceholderName(mt.winner))
                if (mt.winner.equals(sA) || mt.winner.equals(sB))
                    matchWinner = mt.winner;

            if (matchWinner == null)
                return ref;
            return matchWinner.equals(sA) ? sB : sA;
        } catch (Exception e) {
            Log.e("KOFragment", "Error resolving loser ref: " + ref, e);
            return ref;
        }
    }

    /**
     * Dispatches by prefix: "L_" to resolveLoserRef, "W_" to resolveLabel, "ML" to the loser of a
     * main-tree match, and anything else is returned as it is. Null gives "Empty".
     */
    public final String resolveRef(String ref, String[] p) {
        if (ref == null)
            return "Empty";
        if (ref.startsWith("L_"))
            return resolveLoserRef(ref, p);
        if (ref.startsWith("W_"))
            return resolveLabel(ref, p);
        if (!ref.startsWith("ML")) {
            for (String n : p)
                if (ref.equals(n))
                    return n;
            return ref;
        }
        if (!ref.startsWith("ML"))
            return "Empty";
        try {
            // Example: "ML2_1" reads round index 1, match index 0 and returns the side that is not
            // the winner; without a winner, or on a parse error, it gives "Empty".
            String[] p_arr = ref.substring(2).split("_");
            int rIdx = Integer.parseInt(p_arr[0]) - 1, mIdx = Integer.parseInt(p_arr[1]) - 1;
            if (rIdx < 0 || rIdx >= rounds.size())
                return "Empty";
            List<Match> rM = rounds.get(rIdx);
            if (mIdx < 0 || mIdx >= rM.size())
                return "Empty";
            Match mt = rM.get(mIdx);
            if (mt.winner != null) {
                String a = resolveSlot(mt.participant1, rounds, rIdx), b = resolveSlot(mt.participant2, rounds, rIdx);
                String rA = resolveParticipant(a, p), rB = resolveParticipant(b, p);
                return mt.winner.equals(rA) ? rB : rA;
            }
        } catch (Exception ignored) {
        }
        return "Empty";
    }
    // Resolves a reference of the form <prefix>_<tree name>_R<round>_<match> to the winner of that match, if it is known.
    public final String resolveLabel(String ref, String[] seedNames) {
        // Same right-to-left parsing as resolveLoserRef: "W_R1L_R1_2" is tree "R1L", level 1,
        // match 2. A bye returns the present side, and a match with a placeholder or no decision
        // returns the reference unchanged, which callers detect by comparing with their input.
        try {
            String[] parts = ref.split("_");
            if (parts.length < 4) return ref;

            int ri = -1;
            if (!parts[parts.length - 2].startsWith("R")) {
                for (int i = parts.length - 2; i >= 2; i--) {
                    if (parts[i].startsWith("R") && parts[i].length() > 1) {
                        try { Integer.parseInt(parts[i].substring(1)); ri = i; break; } catch (Exception ignored) {}
                    }
                }
            } else { ri = parts.length - 2; }
            if (ri == -1 || ri < 2) return ref;

            StringBuilder nb = new StringBuilder(parts[1]);
            for (int i = 2; i < ri; i++) nb.append("_").append(parts[i]);
            String treeName = nb.toString();
            int matchRoundNum = Integer.parseInt(parts[ri].substring(1));
            int matchNum      = Integer.parseInt(parts[ri+1]);

            RoundData tree = findBracketByTag(treeName);
            if (tree == null) return ref;
            int ti = matchRoundNum - 1;
            if (ti < 0 || ti >= tree.rounds.size()) return ref;
            List trds = (List) tree.rounds.get(ti);
            int mi = matchNum - 1;
            if (mi < 0 || mi >= trds.size()) return ref;
            Match m = (Match) trds.get(mi);

            String rA = formatDisplayRef(m.participant1, seedNames);
            String rB = formatDisplayRef(m.participant2, seedNames);

            if ("Empty".equals(rA) && "Empty".equals(rB)) return "Empty";
            if ("Empty".equals(rA)) return rB;
            if ("Empty".equals(rB)) return rA;

            boolean pA = isPlaceholderName(rA), pB = isPlaceholderName(rB);
            if (pA || pB) return ref;

            if (m.score1 > m.score2) return rA;
            if (m.score2 > m.score1) return rB;
            if (m.winner != null && !m.winner.equals("Empty") && !isPlaceholderName(m.winner)
                    && (m.winner.equals(rA) || m.winner.equals(rB))) return m.winner;
            return ref;
        } catch (Exception ignored) { return ref; }
    }

    /**
     * The adapter lists bracketTypes, the current modus is selected, and the selection listener is
     * attached last.
     */
    public final void setupSpinner(Spinner sp, LinearLayout bkBar) {
        hasMultipleGroupOneEntries();
        ArrayAdapter a = new SpinnerAdapter(this, requireContext(), bracketTypes);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a);
        sp.setSelection(modus);
        sp.setOnItemSelectedListener(new SpinnerSelectionListener(this, sp, bkBar));
    }

    /**
     * Score keypad for a group match, looked up by round and match index in the group. Row 0 holds
     * 0 to 5, rows 1 and 2 hold 6 to 10 and 11 to 15 in columns 1 to 5, row 3 is a 16dp spacer,
     * and row 4 has Cancel in column 1 and RESET in column 5.
     */
    public final void showValuePicker(MatchGroup m, int ri, int mi, String rA, String rB, int target) {
        Match b = (Match) ((List) m.rounds.get(ri)).get(mi);
        AlertDialog.Builder sb = new AlertDialog.Builder(getContext());
        sb.setTitle(rB.toUpperCase() + "      Vs " + rA.toUpperCase());
        GridLayout gl = new GridLayout(getContext());
        gl.setColumnCount(6); gl.setRowCount(5);
        int bH = (int)(48f * getResources().getDisplayMetrics().density);
        // A one-element array lets listeners created before the dialog reach it once create() has
        // filled the slot.
        AlertDialog[] pd = new AlertDialog[1];

        for(int col = 0; col < 6; col++) {
            Button btn = new Button(getContext()); btn.setText(String.valueOf(col));
            btn.setMinHeight(bH); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f); btn.setPadding(4,4,4,4);
            // Each value button gets the match, target, value, names, group and dialog holder; the
            // last argument equals the keypad row the button sits in.
            int v = col; btn.setOnClickListener(new ValueButtonListener(this, b, target, v, rA, rB, m, pd, 0));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0; lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(col, 1f); lp.rowSpec = GridLayout.spec(0); lp.setMargins(4,4,4,4);
            btn.setLayoutParams(lp); gl.addView(btn);
        }
        // Zero width with weight 1 lets the six columns share the dialog width equally; the Space
        // cells hold column 0 in rows 1, 2 and 4.
        Space d1=new Space(getContext());GridLayout.LayoutParams d1l=new GridLayout.LayoutParams();d1l.width=0;d1l.height=bH;d1l.columnSpec=GridLayout.spec(0,1f);d1l.rowSpec=GridLayout.spec(1);d1.setLayoutParams(d1l);gl.addView(d1);
        for(int col = 1; col < 6; col++){int v=col+5;Button btn=new Button(getContext());btn.setText(String.valueOf(v));btn.setMinHeight(bH);btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);btn.setPadding(4,4,4,4);int vv=v;btn.setOnClickListener(new ValueButtonListener(this,b,target,vv,rA,rB,m,pd,1));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=GridLayout.LayoutParams.WRAP_CONTENT;lp.columnSpec=GridLayout.spec(col,1f);lp.rowSpec=GridLayout.spec(1);lp.setMargins(4,4,4,4);btn.setLayoutParams(lp);gl.addView(btn);}
        Space d2=new Space(getContext());GridLayout.LayoutParams d2l=new GridLayout.LayoutParams();d2l.width=0;d2l.height=bH;d2l.columnSpec=GridLayout.spec(0,1f);d2l.rowSpec=GridLayout.spec(2);d2.setLayoutParams(d2l);gl.addView(d2);
        for(int col = 1; col < 6; col++){int v=col+10;Button btn=new Button(getContext());btn.setText(String.valueOf(v));btn.setMinHeight(bH);btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);btn.setPadding(4,4,4,4);int vv=v;btn.setOnClickListener(new ValueButtonListener(this,b,target,vv,rA,rB,m,pd,2));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=GridLayout.LayoutParams.WRAP_CONTENT;lp.columnSpec=GridLayout.spec(col,1f);lp.rowSpec=GridLayout.spec(2);lp.setMargins(4,4,4,4);btn.setLayoutParams(lp);gl.addView(btn);}
        Space s=new Space(getContext());GridLayout.LayoutParams slp=new GridLayout.LayoutParams();slp.width=0;slp.height=(int)(16f*getResources().getDisplayMetrics().density);slp.columnSpec=GridLayout.spec(0,6,1f);slp.rowSpec=GridLayout.spec(3);s.setLayoutParams(slp);gl.addView(s);
        Space d3=new Space(getContext());GridLayout.LayoutParams d3l=new GridLayout.LayoutParams();d3l.width=0;d3l.height=bH;d3l.columnSpec=GridLayout.spec(0,1f);d3l.rowSpec=GridLayout.spec(4);d3.setLayoutParams(d3l);gl.addView(d3);

        Button cancel=new Button(getContext());cancel.setText("Cancel");cancel.setMinHeight(bH);cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);cancel.setPadding(4,4,4,4);
        cancel.setOnClickListener(new DialogDismissListener(pd,3));
        GridLayout.LayoutParams clp=new GridLayout.LayoutParams();clp.width=0;clp.height=GridLayout.LayoutParams.WRAP_CONTENT;clp.columnSpec=GridLayout.spec(1,1f);clp.rowSpec=GridLayout.spec(4);clp.setMargins(4,4,4,4);cancel.setLayoutParams(clp);gl.addView(cancel);
        for(int col = 2; col < 5; col++){Space ds=new Space(getContext());GridLayout.LayoutParams dslp=new GridLayout.LayoutParams();dslp.width=0;dslp.height=bH;dslp.columnSpec=GridLayout.spec(col,1f);dslp.rowSpec=GridLayout.spec(4);ds.setLayoutParams(dslp);gl.addView(ds);}
        Button reset=new Button(getContext());reset.setText("RESET");reset.setMinHeight(bH);reset.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);reset.setBackgroundColor(0xFFFF0000);reset.setPadding(4,4,4,4);
        reset.setOnClickListener(new ResetAllClickListener(this,b,m,pd,1));
        GridLayout.LayoutParams rlp=new GridLayout.LayoutParams();rlp.width=0;rlp.height=GridLayout.LayoutParams.WRAP_CONTENT;rlp.columnSpec=GridLayout.spec(5,1f);rlp.rowSpec=GridLayout.spec(4);rlp.setMargins(4,4,4,4);reset.setLayoutParams(rlp);gl.addView(reset);
        LinearLayout wrap=new LinearLayout(getContext());wrap.setOrientation(LinearLayout.VERTICAL);wrap.addView(gl);
        // styleButtons keeps each button's fill: RESET keeps its red ColorDrawable, and the others
        // take their background tint when one is set, otherwise the grey fallback.
        styleButtons(wrap);
        sb.setView(wrap);

        AlertDialog bd=sb.create();pd[0]=bd;bd.setOnShowListener(new DialogShowListener(this,bd,3));
        bd.show();
    }

    /**
     * Keypad like showValuePicker for a main-tree or repechage match, with the score listeners
     * sharing one sel array of two entries, both starting at -1.
     */
    public final void showBoutDialog(Match m, String[] seedNames) {
        // findRoundIndex returns -1 for a match outside the main rounds, such as a repechage
        // match, and the raw references are then used.
        int ri = m.bye ? -1 : findRoundIndex(m);
        String r2A = ri >= 0 ? resolveSlot(m.participant1, rounds, ri) : m.participant1;
        String r2B = ri >= 0 ? resolveSlot(m.participant2, rounds, ri) : m.participant2;

        // Bye matches are formatted as references; others have their numbers mapped to names after
        // the "W<n>" labels are resolved.
        String rA = m.bye ? formatDisplayRef(m.participant1, seedNames) : resolveParticipant(r2A, seedNames);
        String rB = m.bye ? formatDisplayRef(m.participant2, seedNames) : resolveParticipant(r2B, seedNames);

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(rA.toUpperCase() + "      Vs " + rB.toUpperCase());
        GridLayout gl = new GridLayout(getContext());
        gl.setColumnCount(6); gl.setRowCount(5);
        int bH = (int)(48f * getResources().getDisplayMetrics().density);
        int[] sel = {-1, -1};
        AlertDialog[] bd = new AlertDialog[1];

        for(int col = 0; col < 6; col++) {
            Button btn = new Button(getContext()); btn.setText(String.valueOf(col));
            btn.setMinHeight(bH); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f); btn.setPadding(4,4,4,4);
            int v = col; btn.setOnClickListener(new ScoreClickListener(this, sel, v, bd, m, seedNames, 0));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0; lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(col, 1f); lp.rowSpec = GridLayout.spec(0); lp.setMargins(4,4,4,4);
            btn.setLayoutParams(lp); gl.addView(btn);
        }
        Space d1=new Space(getContext());GridLayout.LayoutParams d1l=new GridLayout.LayoutParams();d1l.width=0;d1l.height=bH;d1l.columnSpec=GridLayout.spec(0,1f);d1l.rowSpec=GridLayout.spec(1);d1.setLayoutParams(d1l);gl.addView(d1);
        for(int col = 1; col < 6; col++){int v=col+5;Button btn=new Button(getContext());btn.setText(String.valueOf(v));btn.setMinHeight(bH);btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);btn.setPadding(4,4,4,4);int vv=v;btn.setOnClickListener(new ScoreClickListener(this,sel,vv,bd,m,seedNames,1));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=GridLayout.LayoutParams.WRAP_CONTENT;lp.columnSpec=GridLayout.spec(col,1f);lp.rowSpec=GridLayout.spec(1);lp.setMargins(4,4,4,4);btn.setLayoutParams(lp);gl.addView(btn);}
        Space d2=new Space(getContext());GridLayout.LayoutParams d2l=new GridLayout.LayoutParams();d2l.width=0;d2l.height=bH;d2l.columnSpec=GridLayout.spec(0,1f);d2l.rowSpec=GridLayout.spec(2);d2.setLayoutParams(d2l);gl.addView(d2);
        for(int col = 1; col < 6; col++){int v=col+10;Button btn=new Button(getContext());btn.setText(String.valueOf(v));btn.setMinHeight(bH);btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);btn.setPadding(4,4,4,4);int vv=v;btn.setOnClickListener(new ScoreClickListener(this,sel,vv,bd,m,seedNames,2));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=GridLayout.LayoutParams.WRAP_CONTENT;lp.columnSpec=GridLayout.spec(col,1f);lp.rowSpec=GridLayout.spec(2);lp.setMargins(4,4,4,4);btn.setLayoutParams(lp);gl.addView(btn);}
        Space s=new Space(getContext());GridLayout.LayoutParams slp=new GridLayout.LayoutParams();slp.width=0;slp.height=(int)(16f*getResources().getDisplayMetrics().density);slp.columnSpec=GridLayout.spec(0,6,1f);slp.rowSpec=GridLayout.spec(3);s.setLayoutParams(slp);gl.addView(s);
        Space d3=new Space(getContext());GridLayout.LayoutParams d3l=new GridLayout.LayoutParams();d3l.width=0;d3l.height=bH;d3l.columnSpec=GridLayout.spec(0,1f);d3l.rowSpec=GridLayout.spec(4);d3.setLayoutParams(d3l);gl.addView(d3);

        Button cancel=new Button(getContext());cancel.setText("Cancel");cancel.setMinHeight(bH);cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);cancel.setPadding(4,4,4,4);
        cancel.setOnClickListener(new DialogDismissListener(bd,0));

        GridLayout.LayoutParams clp=new GridLayout.LayoutParams();clp.width=0;clp.height=GridLayout.LayoutParams.WRAP_CONTENT;clp.columnSpec=GridLayout.spec(1,1f);clp.rowSpec=GridLayout.spec(4);clp.setMargins(4,4,4,4);cancel.setLayoutParams(clp);gl.addView(cancel);
        for(int col = 2; col < 5; col++){Space ds=new Space(getContext());GridLayout.LayoutParams dslp=new GridLayout.LayoutParams();dslp.width=0;dslp.height=bH;dslp.columnSpec=GridLayout.spec(col,1f);dslp.rowSpec=GridLayout.spec(4);ds.setLayoutParams(dslp);gl.addView(ds);}
        Button reset=new Button(getContext());reset.setText("RESET");reset.setMinHeight(bH);reset.setTextSize(TypedValue.COMPLEX_UNIT_SP,20.8f);reset.setBackgroundColor(0xFFFF0000);reset.setPadding(4,4,4,4);
        reset.setOnClickListener(new ResetClickListener(this,m,bd,0));

        GridLayout.LayoutParams rlp=new GridLayout.LayoutParams();rlp.width=0;rlp.height=GridLayout.LayoutParams.WRAP_CONTENT;rlp.columnSpec=GridLayout.spec(5,1f);rlp.rowSpec=GridLayout.spec(4);rlp.setMargins(4,4,4,4);reset.setLayoutParams(rlp);gl.addView(reset);
        LinearLayout wrap=new LinearLayout(getContext());wrap.setOrientation(LinearLayout.VERTICAL);wrap.addView(gl);
        styleButtons(wrap);
        b.setView(wrap);

        AlertDialog d=b.create();bd[0]=d;d.setOnShowListener(new DialogShowListener(this,d,0));
        d.show();
    }

    /**
     * Same keypad layout with ScoreClickListener2, which receives the match and roundIndex. After
     * the dialog is shown, a match with exactly one "Empty" side is scored 15:0 for the other side
     * and propagateResults runs while the dialog stays open.
     */
    public final void showScoreDialog(Match match, String[] participantNames, int roundIndex) {
        // Find which round index this match belongs to
        int foundRoundIndex = match.bye ? -1 : findRoundIndex(match);

        // For a bye match, take participant names directly from left/right
        String actualLeft = match.participant1;
        String actualRight = match.participant2;
        
        // Only resolve references for normal matches, not bye matches
        if (!match.bye && foundRoundIndex >= 0) {
            // Only matches found in the main rounds resolve their "W<n>" labels here.
            actualLeft = resolveSlot(match.participant1, rounds, foundRoundIndex);
            actualRight = resolveSlot(match.participant2, rounds, foundRoundIndex);
        }

        String nameLeftDisplay = match.bye ? formatDisplayRef(match.participant1, participantNames) : resolveParticipant(actualLeft, participantNames);
        String nameRightDisplay = match.bye ? formatDisplayRef(match.participant2, participantNames) : resolveParticipant(actualRight, participantNames);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The title shows participant2 before participant1.
        builder.setTitle(nameRightDisplay.toUpperCase() + "      Vs " + nameLeftDisplay.toUpperCase());

        // Grid of 6 columns: score buttons, then Cancel and RESET
        GridLayout grid = new GridLayout(getContext());
        int columnCount = 6;
        grid.setColumnCount(columnCount);
        grid.setRowCount(5);

        final android.app.AlertDialog[] dialog = new android.app.AlertDialog[1];

        // Fixed min height for buttons (dp -> pixels)
        float density = getResources().getDisplayMetrics().density;
        int minButtonHeightPx = (int)(48 * density); // 48dp minimum touch target

        // Row 0: 0 - 5
        for (int i = 0; i < 6; i++) {
            Button btn = new Button(getContext());
            btn.setText(String.valueOf(i));
            btn.setMinHeight(minButtonHeightPx);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f);
            btn.setPadding(4, 4, 4, 4);
            final int score = i;
            btn.setOnClickListener(new ScoreClickListener2(this, match, roundIndex, score, dialog, 0));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(i, 1f);
            lp.rowSpec = GridLayout.spec(0);
            lp.setMargins(4, 4, 4, 4);
            btn.setLayoutParams(lp);
            grid.addView(btn);
        }

        // Empty cell in column 0
        Space emptyCell1 = new Space(getContext());
        GridLayout.LayoutParams emptyLp1 = new GridLayout.LayoutParams();
        emptyLp1.width = 0;
        emptyLp1.height = minButtonHeightPx;
        emptyLp1.columnSpec = GridLayout.spec(0, 1f);
        emptyLp1.rowSpec = GridLayout.spec(1);
        emptyCell1.setLayoutParams(emptyLp1);
        grid.addView(emptyCell1);

        // Row 1: 6 - 10 (start at column 1)
        for (int i = 1; i < 6; i++) {
            int score = 5 + i;
            Button btn = new Button(getContext());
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
        Space emptyCell2 = new Space(getContext());
        GridLayout.LayoutParams emptyLp2 = new GridLayout.LayoutParams();
        emptyLp2.width = 0;
        emptyLp2.height = minButtonHeightPx;
        emptyLp2.columnSpec = GridLayout.spec(0, 1f);
        emptyLp2.rowSpec = GridLayout.spec(2);
        emptyCell2.setLayoutParams(emptyLp2);
        grid.addView(emptyCell2);

        // Row 2: 11 - 15 (start at column 1)
        for (int i = 1; i < 6; i++) {
            int score = 10 + i;
            Button btn = new Button(getContext());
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
        android.view.View spacer = new android.widget.Space(getContext());
        GridLayout.LayoutParams spacerLp = new GridLayout.LayoutParams();
        spacerLp.width = 0;
        spacerLp.height = (int)(16 * getResources().getDisplayMetrics().density);
        spacerLp.columnSpec = GridLayout.spec(0, 6, 1f); // Span all columns
        spacerLp.rowSpec = GridLayout.spec(3);
        spacer.setLayoutParams(spacerLp);
        grid.addView(spacer);

        // Row 4: Cancel in column 1, RESET in column 5
        // Empty leading cell in column 0
        android.view.View leadingEmpty = new android.widget.Space(getContext());
        GridLayout.LayoutParams leadingLp = new GridLayout.LayoutParams();
        leadingLp.width = 0;
        leadingLp.height = minButtonHeightPx;
        leadingLp.columnSpec = GridLayout.spec(0, 1f);
        leadingLp.rowSpec = GridLayout.spec(4);
        leadingEmpty.setLayoutParams(leadingLp);
        grid.addView(leadingEmpty);
        
        // Cancel button - column 1
        Button cancelBtn = new Button(getContext());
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
            Space midSpacer = new Space(getContext());
            GridLayout.LayoutParams midLp = new GridLayout.LayoutParams();
            midLp.width = 0;
            midLp.height = minButtonHeightPx;
            midLp.columnSpec = GridLayout.spec(col, 1f);
            midLp.rowSpec = GridLayout.spec(4);
            midSpacer.setLayoutParams(midLp);
            grid.addView(midSpacer);
        }
        
        // RESET button - last column
        Button resetBtn = new Button(getContext());
        resetBtn.setText("RESET");
        resetBtn.setMinHeight(minButtonHeightPx);
        resetBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.8f);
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
        android.widget.LinearLayout wrapper = new android.widget.LinearLayout(getContext());
        wrapper.setOrientation(android.widget.LinearLayout.VERTICAL);
        wrapper.addView(grid);

        // Apply colored, rounded, stroked background to buttons
        styleButtons(wrapper);

        builder.setView(wrapper);
        dialog[0] = builder.create();

        dialog[0].setOnShowListener(new DialogShowListener(this, dialog[0], 2));

        dialog[0].show();

        // Auto-win: when exactly one side is "Empty", the other side gets 15-0
        if (nameLeftDisplay.equals("Empty") && !nameRightDisplay.equals("Empty")) {
            // Right player has a valid name - award 15 points
            match.score1 = 0;
            // The bye score is written directly on the match, so propagateResults saves and
            // redraws it at once.
            match.score2 = 15;
            propagateResults(); // Auto-advance winner to next round
        } else if (!nameLeftDisplay.equals("Empty") && nameRightDisplay.equals("Empty")) {
            // Left player has a valid name - award 15 points
            match.score1 = 15;
            match.score2 = 0;
            propagateResults(); // Auto-advance winner to next round
        }
    }

    // Recursively style Buttons inside the given view: rounded, colored (based on existing background color if available),
    // and with a darker grey stroke.
    public final void styleButtons(View root) {
        // Depth-first walk: a Button gets a rounded fill with a grey stroke, a ViewGroup is
        // recursed into, and any other view is left alone. Returns before getResources() is used when root is
        // null or getContext() yields null.
        if (root == null || getContext() == null) return;
        // Radius and stroke use density, so they look the same across screen densities.
        float density = getResources().getDisplayMetrics().density;
        float radiusPx = 8 * density; // rounded corners

        if (root instanceof Button) {
            Button b = (Button) root;
            int fillColor = 0xFFE0E0E0; // default fallback
            
            // Try to preserve existing background color
            try {
                // The fill is taken from a plain ColorDrawable, from a GradientDrawable's solid
                // color, or from the background tint, in that order; anything else keeps the grey
                // fallback, and so does an exception.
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
            drawable.setStroke(strokePx, strokeColor);
            
            b.setBackground(drawable);
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                styleButtons(vg.getChildAt(i));
            }
        }
    }


    /**
     * Builds one ordered list of names and stores it through viewModel.setFinalKORankings with
     * blanks and "Empty" removed. Group modes list each group in turn; the single tree ranks by
     * progress with final positions as tie-break; with repechage the losers' trees count too.
     * Nothing happens until viewModel is set.
     */
    public final void computeKORankings() {
        if (viewModel == null) return;

        ArrayList<String> finalKORankings = new ArrayList<>();
        
        // POOL + KO mode (modus 2 and above)
        if (modus >= 2 && !groups.isEmpty()) {
            // Final positions are loaded once and passed to every group's comparator.
            HashMap<String, Integer> finalPositions = loadFinalPositions();
            for (MatchGroup group : groups) {
                ArrayList<String> groupWinners = new ArrayList<>();
                
                // Get participants for this group from group.participants
                Set<String> groupParticipants = new LinkedHashSet<>();
                // Only real names of the group are ranked; byes and blanks are left out.
                for (String slot : group.participants) {
                    if (slot != null && !slot.equals("Empty") && !slot.trim().isEmpty()) {
                        groupParticipants.add(slot);
                    }
                }
                
                ArrayList<List<Match>> groupRounds = group.rounds;
                
                // A group with no rounds, such as one of size 1, is ordered by final position
                // alone.
                if (groupRounds.isEmpty()) {
                    // No rounds - sort by final positions
                    ArrayList<String> groupParticipantsList = new ArrayList<>(groupParticipants);
                    groupParticipantsList.sort(new RankComparator2(finalPositions, 1));
                    groupWinners.addAll(groupParticipantsList);
                } else {
                    // Advancement level per participant
                    int totalRounds = groupRounds.size();
                    // Levels encode how far a player got: the winner of round r reaches 2(r + 1) +
                    // 1, the loser of round r stays at 2r, and the final gives 2n + 1 and 2n for n
                    // rounds. Example with 3 rounds: first-round losers 0, second-round losers 2,
                    // final loser 6, champion 7.
                    int finalRoundLevel = totalRounds - 1;
                    
                    HashMap<String, Integer> advancementLevel = new HashMap<>();
                    Set<String> advancingToNextRound = new HashSet<>();
                    
                    // Everyone starts at level 1
                    for (String player : groupParticipants) {
                        // Everyone starts at 1, so a player without a decided match sits above the
                        // first-round losers.
                        advancementLevel.put(player, 1);
                    }
                    
                    for (int roundIdx = 0; roundIdx < groupRounds.size(); roundIdx++) {
                        List<Match> round = groupRounds.get(roundIdx);
                        
                        for (Match match : round) {
                            String playerLeft = match.participant1;
                            String playerRight = match.participant2;
                            
                            if (roundIdx > 0) {
                                // From round 1 on, "W<n>" labels are turned into names so the
                                // loser can be found by comparing with the winner.
                                playerLeft = resolveSlotName(match.participant1, group, roundIdx);
                                playerRight = resolveSlotName(match.participant2, group, roundIdx);
                            }
                            
                            // match.winner holds the winner's name; a match without it is undecided
                            // and leaves both players' levels unchanged.
                            if (match.winner == null || match.winner.isEmpty()) continue;
                            
                            // The loser is the side that is not the winner; if neither side equals
                            // the winner, the left side is taken as loser.
                            String loser = match.winner.equals(playerLeft) ? playerRight : playerLeft;
                            
                            // Final round: winner 2n+1, loser 2n
                            if (roundIdx == finalRoundLevel) {
                                if (!match.winner.equals("Empty")) {
                                    advancementLevel.put(match.winner, (totalRounds * 2) + 1);  // 7 for 3 rounds
                                }
                                if (loser != null && !loser.equals("Empty")) {
                                    advancementLevel.put(loser, (totalRounds * 2));  // 6
                                }
                            } else {
                                // Winner gets the level after this round
                                if (!match.winner.equals("Empty")) {
                                    advancementLevel.put(match.winner, ((roundIdx + 1) * 2) + 1);
                                    advancingToNextRound.add(match.winner);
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
                    // SeedComparator receives the levels and the final positions.
                    groupParticipantsList.sort(new SeedComparator(advancementLevel, finalPositions));
                    groupWinners.addAll(groupParticipantsList);
                }
                
                finalKORankings.addAll(groupWinners);
            }
        }
        // STANDARD KO MODE
        else if (!rounds.isEmpty()) {
            String[] names = getParticipantNameList();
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
                    // Scans for the first single-match round that follows a two-match round or is
                    // one of the last two rounds; without one, the last round is used. Example:
                    // match counts 8, 4, 2, 1, 1 give index 3, and index 4 is then read as the
                    // placement match.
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
                        finalRoundIdx = Math.max(0, rounds.size() - 1);
                    }

                    HashMap<String, Integer> roundReached = new HashMap<>(); // Highest round won
                    HashMap<String, Boolean> lostMatch = new HashMap<>();    // Lost a match up to the final
                    for (String participant : uniqueParticipants) {
                        roundReached.put(participant, 0);
                        lostMatch.put(participant, false);
                    }

                    // Only rounds up to the final feed roundReached and lostMatch; a winner gets
                    // roundIdx + 1, so the champion ends with the final's 1-based round number.
                    for (int roundIdx = 0; roundIdx <= finalRoundIdx && roundIdx < rounds.size(); roundIdx++) {
                        for (Match match : rounds.get(roundIdx)) {
                            String resolvedLeft = resolveSlot(match.participant1, rounds, roundIdx);
                            String resolvedRight = resolveSlot(match.participant2, rounds, roundIdx);
                            String nameLeft = resolveParticipant(resolvedLeft, names);
                            String nameRight = resolveParticipant(resolvedRight, names);
                            // resolveMatchWinner counts byes as wins, so a player with a
                            // first-round bye reaches round 1.
                            String winner = resolveMatchWinner(match, names, roundIdx);

                            if (winner.equals("Empty") || !uniqueParticipants.contains(winner)) continue;

                            roundReached.put(winner, Math.max(roundReached.getOrDefault(winner, 0), roundIdx + 1));

                            String loser = winner.equals(nameLeft) ? nameRight : nameLeft;
                            if (!loser.equals("Empty") && uniqueParticipants.contains(loser)) {
                                lostMatch.put(loser, true);
                            }
                        }
                    }

                    // Single match in the round after the final: winner 0, loser 1
                    HashMap<String, Integer> placementResult = new HashMap<>();
                    // A single match right after the final counts as the placement bout: its
                    // winner gets 0 and its loser 1 in placementResult.
                    int placementRoundIdx = finalRoundIdx + 1;
                    if (placementRoundIdx < rounds.size() && rounds.get(placementRoundIdx).size() == 1) {
                        Match match = rounds.get(placementRoundIdx).get(0);
                        String resolvedLeft = resolveSlot(match.participant1, rounds, placementRoundIdx);
                        String resolvedRight = resolveSlot(match.participant2, rounds, placementRoundIdx);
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
                    // RankingComparator receives the rounds reached, the loss flags, the placement
                    // results and the final positions.
                    participantList.sort(new RankingComparator(roundReached, lostMatch, placementResult, finalPositions));
                    finalKORankings.addAll(participantList);
                } else {
                    // REPÊCHAGE mode
                    if (bracketGroups.isEmpty() && !brackets.isEmpty()) {
                        // bracketGroups is regrouped when it is empty while trees exist.
                        regroupRowsByLevel();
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
                            lastMainLevel.put(participant, Integer.MAX_VALUE);
                        }
                        
                        // Main rounds: collect match winners and losers
                        for (int roundIdx = 0; roundIdx < rounds.size(); roundIdx++) {
                            // Rounds are walked in order, so matchWins ends with the highest main
                            // round, 1-based, in which the player won.
                            for (Match match : rounds.get(roundIdx)) {
                                String resolvedLeft = resolveSlot(match.participant1, rounds, roundIdx);
                                String resolvedRight = resolveSlot(match.participant2, rounds, roundIdx);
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
                            // The lower level counts the capital L characters in the tag: "R1L"
                            // gives 1, "R1W2L" gives 1 and "R1L2L" gives 2. lastMainLevel keeps
                            // the smallest count over the trees where the player won.
                            String bracketTag = bracket.tag;
                            ArrayList<List<Match>> bracketRounds = bracket.rounds;
                            
                            // Skip R1
                            if (bracketTag.equals("R1")) continue;
                            
                            // Lower level: count 'L' characters in the tag
                            int lowerLevel = (int) bracketTag.chars().filter(ch -> ch == 'L').count();
                            
                            // Process all rounds in this bracket
                            for (int roundIds = 0; roundIds < bracketRounds.size(); roundIds++) {
                                List<Match> round = bracketRounds.get(roundIds);
                                
                                for (Match match : round) {
                                    // resolveRef turns the L_, W_ and ML references into names, so
                                    // the score test can compare with real participants.
                                    String resolvedLeft = resolveRef(match.participant1, names);
                                    String resolvedRight = resolveRef(match.participant2, names);
                                    
                                    // Check if either participant won
                                    String winner = null;
                                    // The winner is the higher-scoring side if it names a known
                                    // participant. Otherwise match.winner counts only when it is a
                                    // plain participant name rather than an L_, W_ or ML
                                    // reference. Equal scores with no usable next skip the match.
                                    if (match.score1 > match.score2 && uniqueParticipants.contains(resolvedLeft)) {
                                        winner = resolvedLeft;
                                    } else if (match.score2 > match.score1 && uniqueParticipants.contains(resolvedRight)) {
                                        winner = resolvedRight;
                                    } else if (match.winner != null && !match.winner.equals("Empty") && 
                                               !match.winner.startsWith("L_") && !match.winner.startsWith("W_") && !match.winner.startsWith("ML") &&
                                               uniqueParticipants.contains(match.winner)) {
                                        winner = match.winner;
                                    }
                                    
                                    // Undecided matches, and matches whose winner is not a known
                                    // participant, add nothing.
                                    if (winner == null) continue;
                                    
                                    // Highest round (1-based) won in a lower bracket
                                    int actualRound = roundIds + 1;
                                    // lostInLower keeps the highest round won in any lower tree.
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
                        // ProgressComparator orders by these maps, with the final positions as the
                        // last tie-break.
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
        // Blanks and "Empty" in any letter case are dropped before the list is published.
        for (String name : finalKORankings) {
            if (name != null && !name.trim().isEmpty() && !name.equalsIgnoreCase("Empty")) {
                filteredRankings.add(name);
            }
        }
        viewModel.setFinalKORankings(filteredRankings);
    }
    // Advances participants whose opponent is "Empty" through the main bracket.
    public final void advanceByes(String[] names) {
        // Needs at least two rounds. Round 0 maps numbers to names, settles byes 15:0 or 0:0 for a
        // double "Empty", and writes the result into round 1 only where that slot still starts
        // with "W", so a name placed there earlier is not overwritten.
        if (rounds.isEmpty() || rounds.size() < 2) return;

        List round0 = (List) rounds.get(0);
        List round1 = (List) rounds.get(1);

        for (int idx = 0; idx < round0.size(); idx++) {
            Match match0 = (Match) round0.get(idx);
            String rawP1 = match0.participant1;
            String rawP2 = match0.participant2;

            // Names are resolved only for this first round; later rounds hold the names copied up.
            String p1 = resolveParticipant(rawP1, names);
            String p2 = resolveParticipant(rawP2, names);

            int nextMatchIdx = idx / 2;
            String winnerName = null;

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

            // Example: a bye in match 5 goes to participant2 of round-1 match 2.
            if (winnerName != null && nextMatchIdx < round1.size()) {
                Match nextMatch = (Match) round1.get(nextMatchIdx);
                int side = idx % 2;
                if (side == 0 && nextMatch.participant1.startsWith("W")) {
                    nextMatch.participant1 = winnerName;
                } else if (side == 1 && nextMatch.participant2.startsWith("W")) {
                    nextMatch.participant2 = winnerName;
                }
            }
        }

        // Later rounds are swept again and again, at most once per round in total, until a sweep
        // changes nothing; with that many sweeps a bye can climb from round 1 to the top.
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
                    // Matches already holding a winner are skipped, so entered results are kept.
                    if (match.winner != null) continue;

                    String pA = match.participant1;
                    String pB = match.participant2;

                    // A side still holding a "[WL]<digits>" label is undecided, so the match waits
                    // for a later sweep.
                    boolean AIsRef = pA.matches("[WL]\\d+");
                    boolean BIsRef = pB.matches("[WL]\\d+");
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
        // Repeats up to 10 passes while anything changes, then regroups bracketGroups.
        if (brackets.isEmpty()) return;

        int pass = 0;
        boolean changed = true;

        while (changed && pass < 10) {
            changed = false;
            pass++;

            int index = 0;
            while (index < brackets.size()) {
                RoundData rd = brackets.get(index);
                index++;

                // Only the losers' trees are handled; the main tree's byes are advanceByes' job.
                if (rd.tag.equals("R1")) continue;

                int rIdx = 0;
                while (rIdx < rd.rounds.size()) {
                    List currentRound = (List) rd.rounds.get(rIdx);
                    rIdx++;
                    // rIdx is already advanced here, so it equals the current level's 1-based
                    // number when the next level is searched.
                    List nextRound = (rIdx < rd.rounds.size()) ? (List) rd.rounds.get(rIdx) : null;

                    for (int mIdx = 0; mIdx < currentRound.size(); mIdx++) {
                        Match match = (Match) currentRound.get(mIdx);
                        // A match whose winner is a real name is done; a winner that is still a
                        // reference is worked again.
                        if (match.winner != null && !match.winner.startsWith("L_") && !match.winner.startsWith("W_") && !match.winner.startsWith("ML")) continue;

                        String pA = match.participant1;
                        String pB = match.participant2;
                        String winner = "Empty";

                        boolean AIsRef = pA.startsWith("L_") || pA.startsWith("W_") || pA.startsWith("ML");
                        boolean BIsRef = pB.startsWith("L_") || pB.startsWith("W_") || pB.startsWith("ML");

                        if (AIsRef || BIsRef) {
                            pA = formatDisplayRef(pA, names);
                            pB = formatDisplayRef(pB, names);
                            // A reference counts as resolved only when formatDisplayRef gives a
                            // name or "Empty"; a short label such as "L1.2" still counts as
                            // pending.
                            boolean refLeftA = isPlaceholderName(pA) && !pA.equals("Empty");
                            boolean refLeftB = isPlaceholderName(pB) && !pB.equals("Empty");
                            if (refLeftA || refLeftB) continue;
                            match.participant1 = pA;
                            match.participant2 = pB;
                            changed = true;
                        }

                        // The sides are formatted once more so plain names and numbers go through
                        // the same checks as freshly resolved references.
                        String resolvedA = formatDisplayRef(pA, names);
                        String resolvedB = formatDisplayRef(pB, names);
                        boolean stillRefsA = isPlaceholderName(resolvedA) && !resolvedA.equals("Empty");
                        boolean stillRefsB = isPlaceholderName(resolvedB) && !resolvedB.equals("Empty");
                        if (stillRefsA || stillRefsB) continue;

                        // Two real sides leave the winner to the entered scores, so nothing
                        // advances from them here.
                        if (resolvedA.equals("Empty") && resolvedB.equals("Empty")) {
                            match.score1 = 0; match.score2 = 0; match.winner = "Empty"; changed = true;
                        } else if (resolvedA.equals("Empty") && !resolvedB.equals("Empty")) {
                            match.score1 = 0; match.score2 = 15; match.winner = resolvedB; winner = resolvedB; changed = true;
                        } else if (!resolvedA.equals("Empty") && resolvedB.equals("Empty")) {
                            match.score1 = 15; match.score2 = 0; match.winner = resolvedA; winner = resolvedA; changed = true;
                        } else {
                            winner = null;
                        }

                        if (winner != null && nextRound != null) {
                            String currentTag = rd.tag;
                            // Example: a bye in level 0, match 2 of "R1L" fills the next-level
                            // slots holding "W_R1L_R1_2", the key buildBracket wrote there.
                            final int nextRIdx = rIdx;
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
        // Overwrites KO_backup.csv with a "#META,<koSize>,<repechage>,<modus>" line, a column
        // header and one row per match: tree, round, match (1-based), participant1, score1,
        // participant2, score2, winner. applyMatchLines and onResume read this format back.
        try {
            File file = new File(requireContext().getFilesDir(), "KO_backup.csv");
            Writer writer = new FileWriter(file, false);

            // koSize is twice the first-round match count, e.g. 4 matches give 8, and 8 when there
            // are no rounds.
            int koSize = rounds.isEmpty() ? 8 : ((List) rounds.get(0)).size() * 2;
            writer.write("#META," + koSize + "," + repechage + "," + modus + "\n");
            writer.write("Tree,Round,Match,Participant1,Score1,Participant2,Score2,Winner\n");

            Log.d("KOFragment", "BACKUP: koRounds.size()=" + rounds.size() + ", koSize=" + koSize
                    + ", repechage=" + repechage + ", modus=" + modus);

            // Group modes write each group's matches tagged with the group name, and no main tree.
            if (modus >= 2 && !groups.isEmpty()) {
                int gIdx = 0;
                while (gIdx < groups.size()) {
                    MatchGroup group = groups.get(gIdx);
                    gIdx++;
                    for (int slotIdx = 0; slotIdx < group.rounds.size(); slotIdx++) {
                        List slot = (List) group.rounds.get(slotIdx);
                        for (Match match : (List<Match>) slot) {
                            String p1Name = match.participant1;
                            String p2Name = match.participant2;
                            String winner = "";
                            // A tie or an unplayed bout leaves the winner cell empty.
                            if (match.score1 >= 0 && match.score2 >= 0) {
                                if (match.score1 > match.score2) winner = p1Name;
                                else if (match.score2 > match.score1) winner = p2Name;
                            }
                            writer.write(group.name + "," + (slotIdx + 1) + "," + (match.index + 1) + ","
                                    + p1Name + "," + (match.score1 >= 0 ? match.score1 : "") + ","
                                    + p2Name + "," + (match.score2 >= 0 ? match.score2 : "") + ","
                                    + winner + "\n");
                        }
                    }
                }
            } else {
                // Main-tree rows are tagged "R1".
                int rIdx = 0;
                while (rIdx < rounds.size()) {
                    List round = (List) rounds.get(rIdx);
                    Log.d("KOFragment", "BACKUP: Round " + rIdx + " has " + round.size() + " matches");
                    for (Match match : (List<Match>) round) {
                        String p1Name = match.participant1;
                        String p2Name = match.participant2;
                        // "seed name" labels as the save writes them, so the crash restore
                        // (applyMatchLines) finds the names and seeds again.
                        p1Name = formatParticipantForCsv(p1Name, getParticipantNameList(), rIdx);
                        p2Name = formatParticipantForCsv(p2Name, getParticipantNameList(), rIdx);
                        String winner = "";
                        // An unfinished bout (a negative score) gets no winner, as in the other trees.
                        if (match.score1 >= 0 && match.score2 >= 0) {
                            if (match.score1 > match.score2) winner = p1Name;
                            else if (match.score2 > match.score1) winner = p2Name;
                        }
                        String line = "R1," + (rIdx + 1) + "," + (match.index + 1) + ","
                                + p1Name + "," + (match.score1 >= 0 ? match.score1 : "") + ","
                                + p2Name + "," + (match.score2 >= 0 ? match.score2 : "") + "," + winner;
                        Log.d("KOFragment", "BACKUP LINE: " + line);
                        writer.write(line + "\n");
                    }
                    rIdx++;
                }

                // Losers' trees follow the main tree under their own tags, with slots written as
                // stored, references included, unlike the main tree's "seed name" labels.
                if (repechage && !brackets.isEmpty()) {
                    int bIdx = 0;
                    while (bIdx < brackets.size()) {
                        RoundData rd = brackets.get(bIdx);
                        bIdx++;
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
        // Only the header is read here, to find the "P" column; the rows come from the caller. A
        // header that cannot be read ends the method without building groups.
        int pIdx = -1;
        try {
            File mergedFile = new File(requireContext().getFilesDir(), "Merged_backup.csv");
            FileReader reader = new FileReader(mergedFile);
            BufferedReader br = new BufferedReader(reader);
            String header = br.readLine();
            br.close();

            if (header != null) {
                String[] headerParts = header.split(",");
                for (int hIdx = 0; hIdx < headerParts.length; hIdx++) {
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

        // Without a P column no group is built and a toast says so.
        if (pIdx < 0) {
            Toast.makeText(getContext(), "P column not found in Merged", Toast.LENGTH_LONG).show();
            return;
        }

        // The TreeMap keeps pools in ascending pool number; within a pool names keep row order.
        TreeMap poolMap = new TreeMap();
        int rowIdx = 0;
        while (rowIdx < rows.size()) {
            String[] data = (String[]) rows.get(rowIdx);
            rowIdx++;
            // Rows without a P cell, with a non-numeric P or with P equal to 0 are skipped.
            if (pIdx >= data.length) continue;
            try {
                int poolId = Integer.parseInt(data[pIdx].trim());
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

        // Modus 5 makes one group per pool, 6 pairs consecutive pools, 7 merges up to four.
        // Position ranges run on across groups: pools of 5, 6 and 4 under modus 5 give 1-5, 6-11
        // and 12-15.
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

                // A trailing odd pool forms a group on its own and keeps a single-pool title.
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
                // The last group may take fewer than four pools.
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
            // Each group is padded with "Empty" to a power of two: 6 fencers become 8 slots with
            // two byes.
            int size = 1;
            while (size < fencers.size()) {
                size *= 2;
            }
            while (fencers.size() < size) {
                fencers.add("Empty");
            }
            // Group ids run G1, G2 and onward in pool order, and the pool title goes in as the
            // second argument.
            String groupId = "G" + (groupIdx + 1);
            String title = (String) poolNumbers.get(groupIdx);
            int p1 = position[0];
            int p2 = position[1];
            String[] participants = (String[]) fencers.toArray(new String[0]);
            MatchGroup group = new MatchGroup(groupId, title, participants);
            groups.add(group);
            groupIdx++;
        }
    }

    /**
     * Cuts the sorted rows into consecutive chunks of 2, 4 or 8 by modus, taking each name from
     * column 1. The last chunk can be shorter and is padded with "Empty" to a power of two.
     */
    public final void buildQuickGroups(ArrayList src) {
        int groupSize = 2;
        if (modus == 2) groupSize = 2;
        else if (modus == 3) groupSize = 4;
        else if (modus == 4) groupSize = 8;

        int i = 0;
        int groupIdx = 0;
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
            // Titles give the 1-based row range: groups of 4 over 10 rows give "Quick 1-4", "Quick
            // 5-8" and "Quick 9-10".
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
        // For each round r of the parent except its last, creates a losers' tree fed by that
        // round's losers, registers it in parent.notes and brackets, and recurses into it when it
        // has more than one level. Rounds with fewer than two matches get no tree.
        List parentRounds = parent.rounds;
        String parentTag = parent.tag;
        int parentCurrentSize = parent.currentSize;
        int parentSelectedIndex = parent.selectedIndex;
        int maxRIdx = parentRounds.size() - 1;

        int r = 0;
        while (r < maxRIdx) {
            int matchesInRound = ((List) parent.rounds.get(r)).size();
            // splitSize becomes the child's maxSize, and each child match gets roundIndex =
            // maxSize + level, so trees split off later are drawn further right. Example from "R1"
            // (maxSize 0): round 0 gives maxSize 1, round 1 gives 2.
            int splitSize = parent.maxSize + r + 1;

            String losersSuffix;
            // Tags from the main tree: round 0 gives "R1L", round r gives "R1W2…W(r + 1)L", e.g.
            // round 2 gives "R1W2W3L". From a losers' tree with suffix s, round r gives "R1" + s +
            // splitSize + "L".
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
                // The running index is still carried on for the skipped round. Example with
                // currentSize 1 and selectedIndex 16: (16 - 1 + 1) / 2 + 1 - 1 = 8.
                parentSelectedIndex = (parentSelectedIndex - parentCurrentSize + 1) / 2 + parentCurrentSize - 1;
                r++;
                continue;
            }

            // With the same numbers the child gets currentSize 9 and selectedIndex 16, and the
            // parent's index for the next round becomes 8.
            child.currentSize = (parentSelectedIndex - parentCurrentSize + 1) / 2 + parentCurrentSize;
            child.selectedIndex = parentSelectedIndex;
            int nextSelectedIndex = child.currentSize - 1;

            int r2 = 0;
            list: {
                // Each level halves the match count: a parent round of 8 matches has 8 losers,
                // giving levels of 4, 2 and 1 matches.
                while (true) {
                    if (matchesInRound < 2) break;
                    matchesInRound /= 2;
                    List round = new ArrayList();

                    int m = 0;
                    while (m < matchesInRound) {
                        String participant1;
                        String participant2;

                        // The first level pairs consecutive losers, "L_<parentTag>_R<r + 1>_<n>";
                        // later levels pair winners of the level before,
                        // "W_<childTag>_R<level>_<n>".
                        if (r2 == 0) {
                            participant1 = "L_" + parentTag + "_R" + (r + 1) + "_" + (m * 2 + 1);
                            participant2 = "L_" + parentTag + "_R" + (r + 1) + "_" + (m * 2 + 2);
                        } else {
                            participant1 = "W_" + childTag + "_R" + r2 + "_" + (m * 2 + 1);
                            participant2 = "W_" + childTag + "_R" + r2 + "_" + (m * 2 + 2);
                        }

                        Match match = new Match(participant1, m, participant2);
                        match.isRepechage = true;
                        match.roundIndex = child.maxSize + r2;
                        round.add(match);
                        m++;
                    }

                    child.rounds.add(round);
                    r2++;
                }

                // The labelled block runs once; it registers the tree and leaves through break
                // list.
                parent.notes.add(child);
                brackets.add(child);

                if (child.rounds.size() > 1) {
                    buildBracket(child, losersSuffix);
                }
                break list;
            }
            parentSelectedIndex = nextSelectedIndex;
            r++;
        }
    }
    /**
     * Identity search over the main rounds; repechage and group matches give -1.
     */
    public final int findRoundIndex(Match match) {
        if (match == null || rounds == null) return -1;
        for (int r = 0; r < rounds.size(); r++) {
            List<Match> roundList = rounds.get(r);
            if (roundList == null) continue;
            for (Match m : roundList) {
                if (m == match) return r;
            }
        }
        return -1;
    }

    /** Returns the registered tree with the given tag, or null. */
    public final RoundData findBracketByTag(String tag) {
        for (RoundData tree : brackets) {
            if (tree.tag.equals(tag)) return tree;
        }
        return null;
    }

    /**
     * Returns the participant names: the locally set ones if present,
     * otherwise those of the view model.
     */
    public final String[] getParticipantNameList() {
        // Prefer locally set names
        if (participantNames != null && participantNames.length > 0) {
            return participantNames;
        }
        // Fallback to viewModel
        String[] vmNames = viewModel.getParticipantNames().getValue();
        // LiveData.getValue() is null until a value has been set, so callers check the result for
        // null.
        return vmNames;
    }

    /**
     * Resolve a ref to a human-readable participant label,
     * prefixed with its 1-based position in the names array.
     */
    public final String formatParticipantLabel(String ref, String[] names) {
        // Example: a reference resolving to the third entry of names gives "3 <name>"; a name not
        // in names comes back without a number, and "-" or "Empty" becomes "Empty".
        if (ref == null) return "Empty";
        String resolved = formatDisplayRef(ref, names);
        if (resolved.equals("Empty") || resolved.equals("-")) return "Empty";

        // Add number prefix based on position in names array
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (resolved.equals(names[i])) {
                    return (i + 1) + " " + resolved;
                }
            }
        }
        return resolved;
    }

    /**
     * Format ref as "number name" for CSV export.
     * A slot resolving to a number is looked up in names; otherwise the
     * resolved name gets its 1-based position in names as prefix.
     */
    public final String formatParticipantForCsv(String ref, String[] names, int roundIndex) {
        // Main-tree slots are resolved for roundIndex first. A number maps to "<number> <name>", a
        // name found in names gets its 1-based position, and an unresolved label or unknown name
        // is written as it is. collectParticipant and stripSeedNumber read these labels back on
        // import.
        if (ref == null || ref.equals("Empty")) return "Empty";
        String resolved = resolveSlot(ref, rounds, roundIndex);
        Log.d("KOFragment", "formatParticipantForCsv: ref=" + ref + " -> resolved=" + resolved);
        try {
            int number = Integer.parseInt(resolved);
            int idx = number - 1;
            if (names != null && idx >= 0 && idx < names.length) {
                String name = names[idx];
                Log.d("KOFragment", "formatParticipantForCsv: idx=" + idx + " -> name=" + name);
                if (name != null && !name.isEmpty() && !name.equals("Empty")) {
                    return number + " " + name;
                }
            }
        } catch (NumberFormatException e) {}
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (resolved.equals(names[i])) {
                    return (i + 1) + " " + resolved;
                }
            }
        }
        return resolved;
    }

    /**
     * Convert a ref to its display form: a participant name where it can be resolved,
     * otherwise a short label such as "L2.3" or "W2.3".
     */
    public final String formatDisplayRef(String ref, String[] names) {
        // Gives a participant name when the reference resolves, otherwise a short label. "LBW" is
        // shown as "LW".
        if (ref == null || ref.equals("Empty") || ref.equals("-")) return "Empty";
        if (ref.equals("MW")) return "MW";
        if (ref.equals("LBW")) return "LW";
        if (ref.equals("GFL")) return "GFL";
        if (ref.equals("LFL")) return "LFL";

        if (ref.startsWith("L_")) {
            String resolved = resolveLoserRef(ref, names);
            // Example fallback: "L_R1_R2_3" without a known loser becomes "L2.3".
            if (!resolved.equals(ref)) return resolved;
            try {
                String[] parts = ref.split("_");
                if (parts.length >= 2) {
                    String matchNum = parts[parts.length - 1];
                    String roundPart = parts[parts.length - 2];
                    if (roundPart.startsWith("R")) {
                        return "L" + roundPart.substring(1) + "." + matchNum;
                    }
                }
            } catch (Exception e) {}
            // Labels without an R<n> part become "L?" here, or "W?" below, which isPlaceholderName
            // recognises.
            return "L?";
        }

        if (ref.startsWith("W_")) {
            String resolved = resolveLabel(ref, names);
            if (!resolved.equals(ref)) return resolved;
            try {
                String[] parts = ref.split("_");
                if (parts.length >= 2) {
                    String matchNum = parts[parts.length - 1];
                    String roundPart = parts[parts.length - 2];
                    if (roundPart.startsWith("R")) {
                        return "W" + roundPart.substring(1) + "." + matchNum;
                    }
                }
            } catch (Exception e) {}
            return "W?";
        }

        // Example: "ML2_1" gives the loser's name once match 0 of round index 1 has a winner,
        // otherwise "L2.1".
        if (ref.startsWith("ML")) {
            String resolved = ref; // fallback
            if (rounds != null) {
                try {
                    String withoutML = ref.substring(2);
                    String[] parts = withoutML.split("_");
                    if (parts.length >= 2) {
                        int rNum = Integer.parseInt(parts[0]) - 1;
                        int mNum = Integer.parseInt(parts[1]) - 1;
                        if (rNum >= 0 && rNum < rounds.size()) {
                            List<Match> round = rounds.get(rNum);
                            if (mNum >= 0 && mNum < round.size()) {
                                Match m = round.get(mNum);
                                if (m.winner != null) {
                                    String p1 = resolveParticipant(resolveSlot(m.participant1, rounds, rNum), names);
                                    String p2 = resolveParticipant(resolveSlot(m.participant2, rounds, rNum), names);
                                    String loser = m.winner.equals(p1) ? p2 : p1;
                                    resolved = loser;
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
            }
            // If resolved to a participant name, return it; else format as "L<round>.<match>"
            if (!resolved.equals(ref)) return resolved;
            return "L" + ref.substring(2).replace("_", ".");
        }

        // "LW…" is shown as "W…" with underscores turned into dots.
        if (ref.startsWith("LW")) {
            return "W" + ref.substring(2).replace("_", ".");
        }

        // Anything else goes through resolveParticipant, so numbers become names and names stay
        // names.
        String legacyResolved = resolveParticipant(ref, names);
        return legacyResolved;
    }

    /**
     * Winner of a match: the only present participant on a bye,
     * otherwise the one with the higher score ("Empty" on a tie).
     */
    public final String resolveMatchWinner(Match match, String[] names, int roundIndex) {
        // Slots are resolved for roundIndex and mapped to names; two empty sides or equal scores,
        // including an unplayed -1:-1, give "Empty".
        String slot1 = resolveSlot(match.participant1, rounds, roundIndex);
        String slot2 = resolveSlot(match.participant2, rounds, roundIndex);
        String p1 = resolveParticipant(slot1, names);
        String p2 = resolveParticipant(slot2, names);
        if (p1.equals("Empty") && !p2.equals("Empty")) return p2;
        if (!p1.equals("Empty") && p2.equals("Empty")) return p1;
        if (match.score1 > match.score2) return p1;
        if (match.score2 > match.score1) return p2;
        return "Empty";
    }

    /** Import KO data from a base64-encoded, gzip-compressed QR payload. */
    public final void importFromQr(String data) {
        String text;
        try {
            // Base64 without line wraps, then gunzipped in memory and read as UTF-8; any failure
            // on the way shows "Invalid QR code data".
            byte[] compressed = Base64.decode(data, Base64.NO_WRAP);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(compressed);
            GZIPInputStream gzipIn = new GZIPInputStream(byteIn);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = gzipIn.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            gzipIn.close();
            text = out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            LogUtil.logError(e, new StringBuilder("Error decompressing data: "), "KOFragment");
            text = null;
        }
        if (text == null) {
            Toast.makeText(getContext(), "Invalid QR code data", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The lines go to applyMatchLines unchanged, including the META and header lines,
            // which it reads or skips.
            String[] lines = text.split("\n");
            ArrayList<String> lineList = new ArrayList<>();
            for (String line : lines) {
                lineList.add(line);
            }
            applyMatchLines(lineList);
            Toast.makeText(getContext(), "KO data imported from QR", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("KOFragment", "Error parsing QR data: " + e.getMessage());
            Toast.makeText(getContext(), "Error parsing QR data", Toast.LENGTH_LONG).show();
        }
    }

    /** Register the loaded rounds as the main tree "R1" and build it. */
    public final void initRepechageTrees(int size) {
        // Wraps the main rounds as tree "R1" with maxSize 0, currentSize 1 and selectedIndex =
        // size, then builds all losers' trees from it.
        bracketGroups.clear();
        brackets.clear();
        bracket = null;
        rounds.size();
        bracket = new RoundData("R1");
        bracket.maxSize = 0;
        bracket.currentSize = 1;
        bracket.selectedIndex = size;
        // Each match's roundIndex is stamped with its round, and the "R1" rounds are the same
        // lists as rounds, so edits through one show in the other.
        for (int r = 0; r < rounds.size(); r++) {
            List<Match> round = rounds.get(r);
            for (Match m : round) m.roundIndex = r;
            bracket.rounds.add(round);
        }
        brackets.add(bracket);
        buildBracket(bracket, "");
        regroupRowsByLevel();
        Log.d("KOFragment", "Repechage trees initialized: " + brackets.size() + " trees");
    }

    /** True if more than one named row in Merged_backup.csv has P == 1. */
    public final boolean hasMultipleGroupOneEntries() {
        // Counts named rows whose P cell equals 1; a missing file, an empty file, a missing P
        // column or any read error gives false.
        boolean result = false;
        try {
            File filesDir = requireContext().getFilesDir();
            File file = new File(filesDir, "Merged_backup.csv");
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String header = reader.readLine();
                if (header == null) {
                    reader.close();
                    return false;
                }
                String[] columns = header.split(",");
                int pColumn = -1;
                for (int c = 0; c < columns.length; c++) {
                    if (columns[c].trim().equals("P")) {
                        pColumn = c;
                        break;
                    }
                }
                if (pColumn < 0) {
                    reader.close();
                    return false;
                }
                int count = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] cells = line.split(",", -1);
                    if (cells.length > Math.max(pColumn, 1)) {
                        String name = cells[1];
                        if (name != null && !name.trim().isEmpty()) {
                            try {
                                if (Integer.parseInt(cells[pColumn].trim()) == 1) {
                                    count++;
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
                reader.close();
                if (count > 1) {
                    result = true;
                }
                return result;
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Map name -> final position from Merged_backup.csv (column 8);
     * participants without one get the following positions.
     */
    public final HashMap<String, Integer> loadFinalPositions() {
        // Reads name → FinalPos from column 8 by fixed index, not by header name, on rows with at
        // least nine cells; a missing file returns the empty map at once.
        HashMap<String, Integer> positions = new HashMap<>();
        try {
            File filesDir = requireContext().getFilesDir();
            File file = new File(filesDir, "Merged_backup.csv");
            if (!file.exists()) {
                return positions;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cells = line.split(",");
                if (cells.length >= 9) {
                    String name = cells[1].trim();
                    String finalPos = cells[8].trim();
                    if (!name.isEmpty() && !finalPos.isEmpty()) {
                        try {
                            positions.put(name, Integer.parseInt(finalPos));
                        } catch (Exception e) {}
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            Log.w("KOFragment", "Could not load FinalPos from Merged: " + e.getMessage());
        }
        // Current participants without a position get the next numbers after the highest found, in
        // list order. Example: positions up to 12 and two new names give those names 13 and 14.
        String[] names = getParticipantNameList();
        if (names != null && names.length != 0) {
            int nextPosition = 1;
            for (Integer position : positions.values()) {
                if (position != null && position.intValue() >= nextPosition) {
                    nextPosition = position.intValue() + 1;
                }
            }
            for (String name : names) {
                if (name != null && !name.trim().isEmpty() && !name.equals("Empty") && !positions.containsKey(name)) {
                    positions.put(name, nextPosition);
                    nextPosition++;
                }
            }
        }
        return positions;
    }

    /** Load the KO tree asset for the bracket size fitting the participant count. */
    public final void loadKoTree(int participantCount, boolean withRepechage) {
        // Size is the next power of two of participantCount. Only sizes 8 to 128 have assets, so 5
        // to 128 participants load and 4 or fewer show a toast and leave rounds empty. Example: 11
        // participants use ko_16.json.
        rounds.clear();
        bracketGroups.clear();
        int size;
        for (size = 1; size < participantCount; size *= 2) {}
        JSONArray roundArray = null;
        String assetPath = null;
        if (size > 4 && size <= 128) {
            if (size <= 8) {
                assetPath = "KO/ko_8.json";
            } else if (size <= 16) {
                assetPath = "KO/ko_16.json";
            } else if (size <= 32) {
                assetPath = "KO/ko_32.json";
            } else if (size <= 64) {
                assetPath = "KO/ko_64.json";
            } else {
                assetPath = "KO/ko_128.json";
            }
        }
        if (assetPath == null) {
            Toast.makeText(getContext(), "KO tree not available for " + size + " participants", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The whole asset is read into one buffer and parsed as a JSON object with a "rounds"
            // array.
            InputStream in = getContext().getAssets().open(assetPath);
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            String json = new String(data);
            JSONObject root = new JSONObject(json);
            if (root.has("rounds")) {
                roundArray = root.getJSONArray("rounds");
            }
            if (roundArray != null) {
                // The last round is left out when repechage trees are built
                int roundCount = withRepechage ? roundArray.length() - 1 : roundArray.length();
                // Each round's "matches" array gives the p1 and p2 references as strings; with
                // repechage the last round is not loaded.
                for (int r = 0; r < roundCount; r++) {
                    JSONArray matches = roundArray.getJSONObject(r).getJSONArray("matches");
                    ArrayList<Match> roundMatches = new ArrayList<>();
                    for (int m = 0; m < matches.length(); m++) {
                        JSONObject matchJson = matches.getJSONObject(m);
                        String ref1 = matchJson.get("p1").toString();
                        String ref2 = matchJson.get("p2").toString();
                        roundMatches.add(new Match(ref1, m, ref2));
                    }
                    rounds.add(roundMatches);
                }
            }
            // The losers' trees are built at the chosen power-of-two size.
            if (withRepechage && rounds.size() > 0) {
                initRepechageTrees(size);
            }
            int firstRoundMatches = rounds.size() > 0 ? rounds.get(0).size() : 0;
            int losersRounds = bracketGroups.size();
            Log.d("KOFragment",
                    "DEBUG: Nr=" + participantCount + ", main rounds=" + rounds.size()
                    + ", first round matches=" + firstRoundMatches + ", losers rounds=" + losersRounds);
        } catch (Exception e) {
            Toast.makeText(getContext(), "KO tree asset missing or invalid: ".concat(assetPath), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Wires the view: the export and import launchers, the activity-scoped ScoresViewModel, the
     * scroll touch handler, the mode spinner and six buttons. Four view-model values are observed
     * with the view lifecycle, so the observers stop with the view. The first draw happens before
     * the view is returned.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new KoResultHandler(this, 4));
        importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new KoResultHandler(this, 0));
        View view = inflater.inflate(com.elvelix.scores.R.layout.fragment_ko, container, false);
        // requireActivity() scoping gives every fragment of the activity the same ScoresViewModel
        // instance.
        viewModel = new ViewModelProvider(requireActivity()).get(ScoresViewModel.class);
        HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(com.elvelix.scores.R.id.ko_horizontalScrollView);
        if (scrollView != null) {
            scrollView.setOnTouchListener(new ScrollTouchListener(1, scrollView));
        }
        LinearLayout layout = (LinearLayout) view.findViewById(com.elvelix.scores.R.id.ko_boxLayout);
        boxLayout = layout;
        Button reloadBtn = (Button) view.findViewById(com.elvelix.scores.R.id.ko_reloadBtn);
        Button replaceBtn = (Button) view.findViewById(com.elvelix.scores.R.id.ko_replaceBtn);
        Button restoreCrashBtn = (Button) view.findViewById(com.elvelix.scores.R.id.ko_restoreCrashBtn);
        Button qrOutBtn = (Button) view.findViewById(com.elvelix.scores.R.id.ko_qrOutBtn);
        Button qrInBtn = (Button) view.findViewById(com.elvelix.scores.R.id.ko_qrInBtn);
        Button saveBtn = (Button) view.findViewById(com.elvelix.scores.R.id.ko_saveBtn);
        Spinner spinner = (Spinner) view.findViewById(com.elvelix.scores.R.id.ko_modusSpinner);
        modeSpinner = spinner;
        setupSpinner(spinner, layout);
        // The posted runnable runs after the current UI work, once setupSpinner has finished.
        spinner.post(new SpinnerPostRunnable(this, 2, spinner));
        // The three KoObserver codes 0, 1 and 2 tell one observer class which value it is
        // watching.
        viewModel.getParticipantNames().observe(getViewLifecycleOwner(), new KoObserver(this, layout, 0));
        viewModel.getNrPart().observe(getViewLifecycleOwner(), new KoObserver(this, layout, 1));
        viewModel.getColorCycleIndex().observe(getViewLifecycleOwner(), new KoObserver(this, layout, 2));
        viewModel.getRequestKORankings().observe(getViewLifecycleOwner(), new KoResultHandler(this, 1));
        reloadBtn.setOnClickListener(new KoDialogClickListener(this, 0, layout));
        replaceBtn.setOnClickListener(new KoClickListener(this, 1));
        restoreCrashBtn.setOnClickListener(new KoDialogClickListener(this, 1, layout));
        qrOutBtn.setOnClickListener(new KoClickListener(this, 2));
        qrInBtn.setOnClickListener(new KoClickListener(this, 3));
        saveBtn.setOnClickListener(new KoClickListener(this, 0));
        renderTable(layout);
        return view;
    }

    /** Named rows of Merged_backup.csv, sorted by the FinalPos column if present. */
    public final ArrayList<String[]> loadMergedRows() {
        try {
            File filesDir = requireContext().getFilesDir();
            File file = new File(filesDir, "Merged_backup.csv");
            if (!file.exists()) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String header = reader.readLine();
            if (header == null) {
                reader.close();
                return null;
            }
            String[] columns = header.split(",");
            int finalPosColumn = -1;
            for (int c = 0; c < columns.length; c++) {
                if (columns[c].trim().equals("FinalPos")) {
                    finalPosColumn = c;
                }
                columns[c].trim().equals("P");
            }
            ArrayList<String[]> rows = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                // split(",", -1) keeps trailing empty cells, so column indexes line up with the
                // header.
                String[] cells = line.split(",", -1);
                if (cells.length >= 2) {
                    String name = cells[1];
                    if (name != null && !name.trim().isEmpty()) {
                        rows.add(cells);
                    }
                }
            }
            reader.close();
            // Rows are sorted with RankComparator mode 1 when a FinalPos column exists.
            if (finalPosColumn >= 0) {
                Collections.sort(rows, new RankComparator(finalPosColumn, 1));
            }
            return rows;
        } catch (Exception e) {
            LogUtil.logError(e, new StringBuilder("Error loading Merged data: "), "KOFragment");
            return null;
        }
    }

    /** Map name -> value of the P column of Merged_backup.csv. */
    public final HashMap<String, Integer> loadPoolNumbers() {
        HashMap<String, Integer> poolNumbers = new HashMap<>();
        try {
            File filesDir = requireContext().getFilesDir();
            File file = new File(filesDir, "Merged_backup.csv");
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String header = reader.readLine();
                if (header == null) {
                    reader.close();
                    return poolNumbers;
                }
                String[] columns = header.split(",");
                int pColumn = -1;
                for (int c = 0; c < columns.length; c++) {
                    if (columns[c].trim().equals("P")) {
                        pColumn = c;
                        break;
                    }
                }
                if (pColumn < 0) {
                    reader.close();
                    return poolNumbers;
                }
                String line;
                while ((line = reader.readLine()) != null) {
                    // Without a limit, split drops trailing empty cells, so a row whose P cell is
                    // among them fails the length check and is skipped.
                    String[] cells = line.split(",");
                    if (cells.length > pColumn && cells.length >= 2) {
                        String name = cells[1].trim();
                        String pValue = cells[pColumn].trim();
                        if (!name.isEmpty() && !pValue.isEmpty()) {
                            try {
                                poolNumbers.put(name, Integer.parseInt(pValue));
                            } catch (Exception e) {}
                        }
                    }
                }
                reader.close();
                return poolNumbers;
            }
        } catch (Exception e) {
            Log.w("KOFragment", "Could not load P from Merged: " + e.getMessage());
        }
        return poolNumbers;
    }

    /**
     * Loads participant names from Merged_backup.csv in internal storage, sorted by the
     * FinalPos column when present, and sets currentIndex to their count.
     */
    public final void loadMergedParticipants() {
        try {
            java.io.File dir = requireContext().getFilesDir();
            java.io.File file = new java.io.File(dir, "Merged_backup.csv");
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
                String[] parts = line.split(",", -1);
                if (parts.length >= 2 && !parts[1].trim().isEmpty())
                    rows.add(parts);
            }
            br.close();
            // Sorting uses RankComparator mode 0, where loadMergedRows uses 1 and
            // reloadFromMerged2 uses 2. Errors are logged and leave participantNames unchanged.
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
            LogUtil.logError(e, new StringBuilder("Error loading participant names from Merged: "), "KOFragment");
        }
    }

    /**
     * Switches the main pager, without animation, to two pages past the activity's current page.
     */
    public final void selectNextRound() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            int currentPage = mainActivity.getCurrentPage();
            // Nothing happens when the host activity is not a MainActivity.
            mainActivity.pager.setCurrentItem(currentPage + 2, false);
        }
    }

    // ── PAUSE ─────────────────────────────────────────────────────────

    @Override
    public final void onPause() {
        super.onPause();
        // Skips the backup when there is nothing to save: no main rounds and, in group modes, no
        // groups; otherwise KO_backup.csv is rewritten on each pause.
        if (rounds.isEmpty() && (modus < 2 || groups.isEmpty())) return;

        backupToFile();
        Log.d("KOFragment", "Auto-backup on pause");
    }

    public final void applyMatchLines(java.util.ArrayList<String> lines) {
        // Rebuilds the whole bracket from backup-format lines. The first "#META" line sets tree
        // size, repechage and modus; without one they are guessed from the rows. It ends by
        // redrawing and publishing rankings.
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
                    metaKoSize = Integer.parseInt(parts[1].trim());
                    repechage    = Boolean.parseBoolean(parts[2].trim());
                }
                // Read modus from META field [3] (0-based); default to 0 if field absent
                if (parts.length >= 4) {
                    try { detectedModus = Integer.parseInt(parts[3].trim()); } catch (Exception e) {}
                }
                break;
            }
        }

        // Without META, koSize is twice the count of main-tree rows whose round is 1: four such
        // rows give 8.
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
                // A tag starting with "R1" other than "R1" itself, e.g. "R1L", means losers' trees
                // were saved.
                if (form.startsWith("R1") && !form.equals("R1")) hasRep = true;
            }

            // A group guess takes precedence over the repechage guess when both are found.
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
                // The group size guess is twice the round-1 rows of the largest group: 1 row gives
                // modus 2, 2 rows give 4 and modus 3, more give modus 4.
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
            modeSpinner.setOnItemSelectedListener(null);  // disable listener before programmatic setSelection
            modeSpinner.setSelection(modus);
            // setupSpinner installs a new adapter and listener, and the mode is then selected once
            // more on the new adapter.
            setupSpinner(modeSpinner, boxLayout);
            modeSpinner.setSelection(modus);
        }

        // Group modes rebuild the groups; the other modes rebuild the main tree.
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
                if (modus >= 2 && modus <= 4) {
                    buildQuickGroups(mergedRows);
                } else {
                    loadMergedGroups(mergedRows);
                }
                // Merged data takes priority: modus 2 to 4 build quick groups, 5 to 7 pool groups,
                // and each gets its seeded tree.
                if (!groups.isEmpty()) {
                    for (MatchGroup g : groups) buildKoTree(g);
                    builtFromMerged = true;
                }
            }

            // Without Merged data, a group's participants are the non-empty names of its round-1
            // rows in file order, padded to a power of two.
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
                        // Round and match numbers are 1-based in the file and turned into indexes
                        // here.
                        round = Integer.parseInt(parts[1].trim()) - 1;
                        leq   = Integer.parseInt(parts[2].trim());
                    } catch (Exception e) { continue; }
                    leq = leq - 1;

                    String p1 = parts[3];
                    String p2 = parts[5];
                    String s1 = parts[4]; int sc1;
                    // Empty or unparsable score cells become -1, the unplayed marker.
                    try { sc1 = s1.isEmpty() ? -1 : Integer.parseInt(s1); } catch (Exception e) { sc1 = -1; }
                    String s2 = parts[6]; int sc2;
                    try { sc2 = s2.isEmpty() ? -1 : Integer.parseInt(s2); } catch (Exception e) { sc2 = -1; }

                    // Apply to correct group
                    for (MatchGroup g : groups) {
                        // A row applies to the first group whose name equals its tag; rows outside
                        // that group's rounds are ignored.
                        if (!g.name.equals(form)) continue;
                        if (round >= 0 && round < g.rounds.size()) {
                            java.util.List<Match> r = g.rounds.get(round);
                            if (leq >= 0 && leq < r.size()) {
                                Match m = r.get(leq);
                                // The saved names overwrite the built slots, and the winner is set
                                // only on a strict score lead.
                                m.participant1 = p1; m.participant2 = p2;
                                m.score1 = sc1; m.score2 = sc2;
                                if (sc1 > sc2) m.winner = p1;
                                else if (sc2 > sc1) m.winner = p2;
                            }
                        }
                        break;
                    }
                }
                // propagateWinners settles byes and carries winners up, then propagateSlotLabels
                // restores "W<n>" labels where no winner exists.
                for (MatchGroup g : groups) {
                    propagateWinners(g);
                    propagateSlotLabels(g);
                }
            }
        } else {
            // ── KO MODE ───────────────────────────────────────────────

            // Collect KO slot names from both player columns
            java.util.TreeMap<Integer, String> koSlots = new java.util.TreeMap<>();
            // koSlots orders seeded names by seed number and repNames keeps every collected name
            // in first-seen order; allKoPlayers lists the seeded names first, then the rest, each
            // once.
            java.util.LinkedHashSet<String> repNames = new java.util.LinkedHashSet<>();
            for (String line : lines) {
                if (line == null || line.startsWith("#") || line.startsWith("Tree,")) continue;
                String[] parts = line.split(",", -1);
                if (parts.length < 6) continue;
                collectParticipant(parts[3], koSlots, repNames);
                collectParticipant(parts[5], koSlots, repNames);
            }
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
            // The tree size comes from the known names, metaKoSize only when none are known.
            // Example: 11 names load an 11-participant tree from the 16 asset.
            currentIndex = loadKoSize;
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

                // The seed prefixes written by backupToFile are removed, so the slots hold bare
                // names.
                String p1 = stripSeedNumber(parts[3]);
                String s1 = parts[4]; int sc1;
                try { sc1 = s1.isEmpty() ? -1 : Integer.parseInt(s1); } catch (Exception e) { sc1 = -1; }
                String p2 = stripSeedNumber(parts[5]);
                String s2 = parts[6]; int sc2;
                try { sc2 = s2.isEmpty() ? -1 : Integer.parseInt(s2); } catch (Exception e) { sc2 = -1; }

                // R1 main-tree match
                if (formula.equals("R1") && round > 0 && round <= rounds.size()) {
                    // "R1" rows index the main rounds 1-based; a row outside the loaded tree is
                    // ignored.
                    List<Match> rd = rounds.get(round - 1);
                    if (leq > 0 && leq <= rd.size()) {
                        Match m = rd.get(leq - 1);
                        m.participant1 = p1; m.participant2 = p2;
                        m.score1 = sc1; m.score2 = sc2;
                        if      (sc1 > sc2) m.winner = p1;
                        else if (sc2 > sc1) m.winner = p2;
                        else                m.winner = null;
                    }
                    // An equal score clears the winner so the match counts as open.
                    continue;
                }

                // Repechage match in separate bracket
                if (!formula.equals("R1") && repechage) {
                    // Losers' tree rows go to the first tree with that tag and a valid round; rows
                    // for unknown tags are dropped.
                    for (RoundData rd : brackets) {
                        if (rd.tag.equals(formula) && round > 0 && round <= rd.rounds.size()) {
                            List<Match> rlist = rd.rounds.get(round - 1);
                            if (leq > 0 && leq <= rlist.size()) {
                                Match m = rlist.get(leq - 1);
                                m.participant1 = p1; m.participant2 = p2;
                                m.score1 = sc1; m.score2 = sc2;
                                if      (sc1 > sc2) m.winner = p1;
                                else if (sc2 > sc1) m.winner = p2;
                                else                m.winner = null;
                            }
                            break;
                        }
                    }
                }
            }
            String[] koNames = getParticipantNameList();
            // Byes are settled and the bracket refreshed so labels and winners follow from the
            // restored scores.
            if (koNames != null) advanceByes(koNames);
            refreshBracket();
        }

        if (boxLayout != null) renderTable(boxLayout);
        computeKORankings();
    }
    @Override
    public final void onResume() {
        // Restores only when there are no rounds, the view exists and MainActivity.crashDetected
        // is set.
        super.onResume();
        // Restore state from disk if no in-memory state (crash recovery) — only if
        // the previous run actually crashed.
        if (rounds.isEmpty() && boxLayout != null) {
            if (!MainActivity.crashDetected) {
                Log.d("KOFragment", "No crash detected, skipping auto-restore");
            } else {
                try {
                    java.io.File dir = requireContext().getFilesDir();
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
                            // In a META file the second line is the column header and is skipped.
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
                            if (!metaLine.startsWith("#META,")) {
                                // No META: koSize is twice the number of rows whose first column is "1"
                                int r1Count = 0;
                                for (String l : backupLines) {
                                    String[] pp = l.split(",");
                                    if (pp.length >= 1 && pp[0].trim().equals("1")) r1Count++;
                                }
                                int estimated = r1Count * 2;
                                if (estimated >= 4) metaKoSize = estimated;
                            }
                            Log.d("KOFragment", "Auto-restore: koSize=" + metaKoSize + ", repechage=" + repechage + ", modus=" + metaModus);
                            // applyMatchLines re-detects these from the lines
                            this.repechage = repechage;
                            // These fields are set before applyMatchLines, which reads the same
                            // values again from the META line.
                            this.modus = metaModus;
                            this.currentIndex = metaKoSize;
                            // participantNames is filled from Merged first, so that when the
                            // backup rows yield no names the Merged list sets the tree size.
                            loadMergedParticipants();
                            java.util.ArrayList<String> restoreLines = new java.util.ArrayList<>();
                            restoreLines.add(metaLine);
                            restoreLines.addAll(backupLines);
                            applyMatchLines(restoreLines);
                            Log.i("KOFragment", "Auto-restored " + backupLines.size() + " matches from KO_backup.csv");
                        } else {
                            br.close();
                        }
                    }
                } catch (Exception e) {
                    Log.w("KOFragment", "Auto-restore failed: " + e.getMessage());
                }
            }
        }

        // Re-render when the round color cycle index differs
        int colorCycleIdx = 0;
        try { colorCycleIdx = viewModel.getRoundColorCycleIndex(1); } catch (Exception e) {}
        // Compares with the index stored at the last renderTable, so coming back after a color
        // change elsewhere redraws with the new colors.
        if (colorCycleIdx != selectedIndex) {
            if (boxLayout != null) renderTable(boxLayout);
        }
    }
}
