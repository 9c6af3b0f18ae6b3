package com.elvelix.scores.ui;

import android.graphics.Color;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Spinner;
import androidx.fragment.app.a;
import com.elvelix.scores.ScoresViewModel;
import com.journeyapps.barcodescanner.ScanContract;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import unnamed.ContractOptions;
import unnamed.KoResultHandler;
import unnamed.Match;
import unnamed.MatchGroup;
import unnamed.ResultLauncher;
import unnamed.RoundData;

/**
 * Fragment that builds knockout brackets, forwards winners from round to round, and fills
 * repechage placeholders with the losers of the main tree.
 */
public class KOFragment extends a {

    // --- Farbpaare ---
    public static final int[][] colorPairs = {
            {-10496, -32944},
            {-7872774, -7306018},
            {-32, -989556},
            {-6751336, -6632142},
            {-5658199, -2302756},
            {-16711681, -12982433}
    };

    public static final String[] bracketTypes = {
            "KO", "KO with Repechage", "Quick KO 1:2 3:4 5:6...", "Quick KO 1-4 5-8 9-12...",
            "Quick KO 1-8 9-16 17-24...", "Mix-Rounds 1:1 2:2 3:3", "Mix-Rounds 1-2:1-2 3-4:3-4", "Mix-Rounds 1-4:1-4 5-8:5-8",
    };

    public ScoresViewModel viewModel;

    public ResultLauncher resultLauncher;
    public ResultLauncher altResultLauncher;

    public LinearLayout boxLayout;
    public Spinner modeSpinner;

    // --- Data ---
    public final ArrayList<List<Match>> rounds = new ArrayList<>();
    /**
     * Rebuilt from scratch by regroupRowsByLevel, so anything added here by hand is lost on the
     * next resolveBracketLinks call.
     */
    public final ArrayList<List<Match>> bracketGroups = new ArrayList<>(); // Jede Ebene separat
    public RoundData bracket = null;
    public final ArrayList<RoundData> brackets = new ArrayList<>();

    public boolean repechage = false;
    public int modus = 0;

    public final ArrayList entries = new ArrayList<>();
    public String[] cachedNames = null;

    public int currentIndex = 0;
    public int selectedIndex = -1;

    public final ResultLauncher bracketBuilder;
    public final ResultLauncher optionsLauncher;


    public KOFragment() {
        ScanContract scanContract = new ScanContract();
        bracketBuilder = J(new KoResultHandler(this, 2), scanContract);
        ContractOptions options = new ContractOptions(0);
        optionsLauncher = J(new KoResultHandler(this, 3), options);
    }

    /**
     * Löst den tatsächlichen Teilnehmernamen für einen Slot auf.
     * Bei WX wird der Gewinner aus der vorherigen Runde gesucht.
     */
    public static String resolveSlotName(String slot, MatchGroup group, int roundNr) {
        // A null slot counts as a bye, the same as an explicit "Empty".
        if (slot == null) return "Empty";
        if (slot.startsWith("W")) {
            try {
                String idxStr = slot.substring(1);
                // "W<n>" is 1-based and points into the previous round. For example, "W3" in round
                // 2 reads match index 2 of round 1.
                int srcIdx = Integer.parseInt(idxStr) - 1;
                int prevRound = roundNr - 1;
                if (prevRound >= 0 && prevRound < group.rounds.size()) {
                    List<Match> prevMatches = group.rounds.get(prevRound);
                    if (srcIdx >= 0 && srcIdx < prevMatches.size()) {
                        Match srcMatch = prevMatches.get(srcIdx);
                        String winner = srcMatch.winnerName;
                        if (winner != null && !winner.isEmpty()) {
                            // Returns the placeholder itself while the source match is undecided
                            // or out of range. Callers must be able to show it as a label.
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
        // Null, blank and "Empty" entries are dropped before parsing.
        String trimmed = entry == null ? "" : entry.trim();
        if (trimmed.isEmpty() || trimmed.equals("Empty")) return;

        int seed = parseSeedNumber(trimmed);
        String name = stripSeedNumber(trimmed);
        // Any name starting with "W" or "L", any purely numeric name and the fixed slot labels are
        // treated as placeholders and are not collected.
        if (name.isEmpty() || name.equals("Empty") || name.matches("\\d+") || name.startsWith("W")
                || name.startsWith("L") || name.equals("MW") || name.equals("LW") || name.equals("LBW")
                || name.equals("GFL") || name.equals("LFL") || name.equals("-")) {
            return;
        }
        // The first entry to claim a seed keeps it, and later duplicates are ignored. Seed 0 or a
        // missing seed (-1) is never stored.
        if (seed > 0 && !seedMap.containsKey(seed)) {
            seedMap.put(seed, name);
        }
        // The LinkedHashSet keeps first-seen order and drops repeated names.
        names.add(name);
    }

    /**
     * Entscheidet Freilos-Matches (Gegner "Empty") und trägt die Sieger
     * in die jeweils nächste Runde ein.
     */
    public static void propagateWinners(MatchGroup group) {
        if (group.rounds.isEmpty()) return;

        // Erste Runde: Freilose entscheiden und Sieger in Runde 1 eintragen
        List<Match> round0 = group.rounds.get(0);
        // Round 0 is handled separately because its names come straight from the seeding and are
        // never "W" placeholders. It uses equals on the names, so nameTop and nameBottom must be
        // non-null here.
        for (int i = 0; i < round0.size(); i++) {
            Match m = round0.get(i);
            String participant1 = m.nameTop;
            String participant2 = m.nameBottom;

            boolean isEmpty1 = participant1.equals("Empty");
            boolean isEmpty2 = participant2.equals("Empty");
            if (isEmpty1 && isEmpty2) {
                m.scoreTop = 0;
                m.scoreBottom = 0;
                m.winnerName = "Empty";
            } else if (isEmpty1) {
                m.scoreTop = 0;
                // A bye is recorded as a 15:0 win for the present fencer.
                m.scoreBottom = 15;
                m.winnerName = participant2;
            } else if (isEmpty2) {
                m.scoreTop = 15;
                m.scoreBottom = 0;
                m.winnerName = participant1;
            }

            // Forward direkt zur nächsten Runde (R+1) - Runde 0 zu Round 1
            if (m.winnerName != null && !m.winnerName.isEmpty() && group.rounds.size() > 1) {
                List<Match> round1 = group.rounds.get(1);
                // Match i feeds match i/2 of the next round: even i fills the top slot and odd i
                // fills the bottom slot. For example, matches 2 and 3 meet in match 1.
                int nextMatchIdx = i / 2;
                if (nextMatchIdx < round1.size()) {
                    Match target = round1.get(nextMatchIdx);
                    if (i % 2 == 0) {
                        target.nameTop = m.winnerName;
                    } else {
                        target.nameBottom = m.winnerName;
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
                boolean top1IsEmpty = "Empty".equals(m.nameTop);
                boolean top2IsEmpty = "Empty".equals(m.nameBottom);

                // Sieger nur setzen, wenn der Gegner "Empty" ist und der Name kein W-Platzhalter mehr ist
                if (top1IsEmpty && !top2IsEmpty && m.nameBottom != null && !m.nameBottom.startsWith("W")) {
                    m.scoreTop = 0;
                    m.scoreBottom = 15;
                    m.winnerName = m.nameBottom;
                }
                else if (!top1IsEmpty && top2IsEmpty && m.nameTop != null && !m.nameTop.startsWith("W")) {
                    m.scoreTop = 15;
                    m.scoreBottom = 0;
                    m.winnerName = m.nameTop;
                }

                // Beide Spieler sind "Empty" - beide zusammen "Empty"
                if (top1IsEmpty && top2IsEmpty) {
                    m.scoreTop = 0;
                    m.scoreBottom = 0;
                    m.winnerName = "Empty";
                }

                // Wenn winnerName gesetzt wurde, trage es zur nächsten Runde vorwärts
                if (m.winnerName != null && !m.winnerName.isEmpty() && r + 1 < group.rounds.size()) {
                    List<Match> nextRound = group.rounds.get(r + 1);
                    int nextMatchIdx = i / 2;
                    if (nextMatchIdx < nextRound.size()) {
                        Match target = nextRound.get(nextMatchIdx);
                        if (i % 2 == 0) {
                            target.nameTop = m.winnerName;
                        } else {
                            target.nameBottom = m.winnerName;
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
        // Moves each channel 25% of the way toward 255 and keeps alpha. For example, red 100
        // becomes 100 + (int)(155 * 0.25) = 138.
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
        ArrayList<List<Match>> rounds = group.rounds;
        String[] participants = group.participants;
        String participant = group.name;

        // Clear existing rounds for this group
        rounds.clear();

        int koSize = group.size;

        // With a single participant the group keeps an empty round list.
        if (koSize == 1) {
            return; // Kein K.O.
        }

        // Hilfswert: Anzahl Runden gesamt
        int numRounds = 0;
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
                // Each doubling pairs seed k with (doubled - 1 - k). For a size of 8: [0,1]
                // becomes [0,3,1,2], which becomes [0,7,3,4,1,6,2,5]. For power-of-two sizes arr
                // ends with koSize entries.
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
                for (int x = 0; x < anz; x++) {
                    String nameTop;
                    String nameBottom;

                    if (runde == 0) {
                        // Sichere Seeding-Auflösung
                        int idx1 = arr[2 * x];
                        // Seeds at or beyond participants.length become "Empty". With 5 fencers in
                        // a tree of 8, seeds 0, 1 and 2 get byes against seeds 7, 6 and 5.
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
                        // Later rounds start as 1-based references to the two feeding matches. For
                        // example, x = 1 gets "W3" and "W4".
                        nameTop = "W" + (2 * x+1);
                        nameBottom = "W" + (2 * x+2);
                    }
                    // Match mit matchIndex anlegen
                    Match m = new Match(nameTop, x, nameBottom);
                    m.roundIndex = runde;
                    koRound.add(m);
                }
                group.rounds.add(koRound);
            }

        } catch (Exception ex) {
            Log.e("KOFragment", "Error in buildGroupKOTree [" + group.name + "]: " + ex.getMessage(), ex);
        }
    }


    /**
     * Versucht, den Teilnehmernamen zu parsen, der im Format "Seed TeilnehmerName" vorliegt.
     * Beispiel: "3 Hans Meier" gibt 3 zurück.
     * Wenn kein führender Integer (Seed) gefunden wird, wird -1 zurückgegeben.
     */
    public static int parseSeedNumber(String participant) {
        // A seed is only recognised when digits are followed by a space. "3" on its own, or
        // "3Hans", gives -1.
        int index = participant.indexOf(' ');
        if (index > 0) {
            String seedStr = participant.substring(0, index).trim();
            if (seedStr.matches("\\d+")) {
                try {
                    return Integer.parseInt(seedStr);
                } catch (Exception e) {
                    // Covers digit strings too long for an int.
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
        if (slot == null || slot.equals("Empty")) {
            return "Empty";
        }
        // Platzhalter bleiben
        if (slot.startsWith("W") || slot.startsWith("L")) {
            return slot;
        }
        try {
            int number = Integer.parseInt(slot);
            // Numeric slots are 1-based. For example, "11" reads participantsList[10].
            // Out-of-range numbers resolve to "Empty".
            int arrIndex = number - 1;
            if (arrIndex >= 0 && arrIndex < participantsList.length) {
                String realName = participantsList[arrIndex];
                // Null, blank and literal "Empty" entries all resolve to "Empty".
                if (realName == null || realName.trim().isEmpty()) {
                    return "Empty";
                }
                return realName.equals("Empty") ? "Empty" : realName;
            } else {
                return "Empty";
            }
        } catch (Exception e) {
            // A non-numeric slot is taken to be a name already and is returned unchanged.
            return slot;
        }
    }

    /**
     * Mischt zwei ARGB-Integer-Farben.
     * blend=0 → fromColor, blend=1 → toColor, dazwischen Mischverhältnis.
     */
    public static int blendColors(int fromColor, float blend, int toColor) {
        // blend is expected in 0..1. Results are truncated, so blending 0 and 255 at 0.5 gives
        // 127.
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
        // Null counts as a placeholder. The pattern matches forms like "W1.2" or "L3.4".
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
        if (nick == null || !nick.startsWith("W_")) return false;

        try {
            // Example: "W_F1_R1_1" splits into [W, F1, R1, 1], giving group "F1", level 1 and
            // position 1.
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
            // Group names containing underscores are joined back together. For example,
            // "W_A_B_R2_3" gives group "A_B".
            for (int i = 2; i <= parts.length - 3; i++) {
                gNameSb.append("_").append(parts[i]);
            }
            String gName = gNameSb.toString();

            return gName.equals(groupName)
                    && lvl == level
                    && posInt == position;

        } catch (Exception ex) {
            // A non-numeric level or position means no match, not an error.
            return false;
        }
    }

    /**
     * Entfernt die führende Gesetzt-Nummer eines Teilnehmernamens.
     * Beispiel: "3 Hans Meier" → "Hans Meier"
     * Wenn kein Seed vorne steht, wird der getrimmte String zurückgegeben.
     */
    public static String stripSeedNumber(String participant) {
        if (participant == null) return "";
        String result = participant.trim();
        if (result.isEmpty() || result.equals("Empty")) return result;

        int seedNum = parseSeedNumber(result);
        // Seed 0 is treated as no seed, so "0 Hans" is returned whole.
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
            List<Match> fromRound = group.rounds.get(r);
            List<Match> nextRound = group.rounds.get(r + 1);

            for (int i = 0; i < fromRound.size(); i++) {
                Match srcMatch = fromRound.get(i);
                int destIdx = i / 2;
                if (destIdx < nextRound.size()) {
                    Match destMatch = nextRound.get(destIdx);
                    if (srcMatch.winnerName != null && !srcMatch.winnerName.isEmpty()) {
                        // Echte Teilnehmer-Namen werden propagiert
                        if (i % 2 == 0) {
                            destMatch.nameTop = srcMatch.winnerName;
                        } else {
                            destMatch.nameBottom = srcMatch.winnerName;
                        }
                    } else {
                        // Noch kein Ergebnis: setze sofort den Platzhalter-Wert
                        if (i % 2 == 0) {
                            // The placeholder uses the 1-based source index i + 1 with the same W
                            // numbering as buildKoTree. For example, source match 2 writes "W3".
                            destMatch.nameTop = "W" + (i + 1);
                        } else {
                            destMatch.nameBottom = "W" + (i + 1);
                        }
                        // Reset noch leere Scores/Winner, damit neue Propagation kommt
                        if (destMatch.scoreTop >= 0 || destMatch.scoreBottom >= 0) {
                            destMatch.scoreTop = -1;
                            destMatch.scoreBottom = -1;
                            destMatch.winnerName = null;
                        }
                    }
                }
            }
        }
    }


    public final void refreshBracket() {
        String[] names = getParticipantNameList();
        // Nothing happens until a name list and a built tree are available.
        if (names == null || rounds.isEmpty()) return;

        // The bound is inclusive and pass 1 writes into round r + 1. Without repechage the highest
        // target is round size-2, so the last round is never filled here. With repechage the last
        // round is filled too. Clamping to 0 keeps the first round processed for short trees.
        int maxRows =repechage?rounds.size()-2 : rounds.size() - 3;
        if (maxRows < 0) maxRows = 0;

        // 1st pass: Finde alle Gewinner
        for (int r = 0; r <= maxRows; r++) {
            List<Match> currentRound = rounds.get(r);
            List<Match> nextRound = rounds.get(r + 1);
            for (int i = 0; i < currentRound.size(); i++) {
                Match src = currentRound.get(i);
                String newWinner =  resolveMatchWinner(src, names, r);
                // Ist newWinner "Empty", wird winnerName auf null zurückgesetzt
                if (!newWinner.equals("Empty")) {
                    src.winnerName = newWinner;
                } else {
                    // An undecided or double-bye match stores null rather than "Empty", so later
                    // passes treat it as having no winner.
                    src.winnerName = null;
                }
                // Gewinner bzw. Platzhalter in die nächste Runde eintragen
                int dstIdx = i / 2;
                if (dstIdx < nextRound.size()) {
                    Match dst = nextRound.get(dstIdx);
                    if (i % 2 == 0 && !newWinner.equals("Empty")) {
                        dst.nameTop = newWinner;
                    } else if (i % 2 == 1 && !newWinner.equals("Empty")) {
                        dst.nameBottom = newWinner;
                    } else {
                        // Auch wenn der Slot Platzhalter bleibt, setze Label!
                        if (i % 2 == 0) {
                            dst.nameTop = "W" + (i + 1);
                            // Reset scores/winner wenn Namen sich geändert haben
                            if (dst.scoreTop >= 0 || dst.scoreBottom >= 0 || dst.winnerName != null) {
                                dst.scoreTop = -1; dst.scoreBottom = -1; dst.winnerName = null;
                            }
                        } else {
                            dst.nameBottom = "W" + (i + 1);
                            // Reset scores/winner wenn Namen sich geändert haben
                            if (dst.scoreTop >= 0 || dst.scoreBottom >= 0 || dst.winnerName != null) {
                                dst.scoreTop = -1; dst.scoreBottom = -1; dst.winnerName = null;
                            }
                        }
                    }
                }
            }
        }

        // 2. Pass für die letzten beiden Runden: Gewinner auslesen, unabhängig von maxRows
        int finalStartIdx = Math.max(0, rounds.size() - 2);
        for (int r = finalStartIdx; r < rounds.size(); r++) {
            List<Match> currentRound = rounds.get(r);
            for (Match src : currentRound) {
                String newWinner =  resolveMatchWinner(src, names, r);
                // Nur speichern, wenn newWinner nicht "Empty" ist
                if (!newWinner.equals("Empty")) {
                    src.winnerName = newWinner;
                }
            }
        }

        // 3rd pass: Bracket-Links nur wenn Repechage aktiv
        if (repechage && !bracketGroups.isEmpty()) {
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
            List<Match> currentRound = rounds.get(r);
            for (int idx = 0; idx < currentRound.size(); idx++) {
                Match match = currentRound.get(idx);

                String winner = match.winnerName;
                if (winner == null) continue;

                String slot1 = resolveSlot(match.nameTop, rounds, r);
                String slot2 = resolveSlot(match.nameBottom, rounds, r);

                String realTop = resolveParticipant(slot1, participantsList);
                String realBottom = resolveParticipant(slot2, participantsList);

                // determine loser
                String loser;
                // A bye or a double bye produces no loser, so the repechage slot becomes "Empty".
                if (winner.equals("Empty") ||
                        (realTop.equals("Empty") && !realBottom.equals("Empty")) ||
                        (!realTop.equals("Empty") && realBottom.equals("Empty"))) {
                    loser = "Empty";
                } else if (match.scoreTop > match.scoreBottom
                        || (match.scoreBottom <= match.scoreTop && winner.equals(realTop))) {
                    loser = realBottom;
                } else {
                    loser = realTop;
                }

                String levelKey, statKey;
                int globalRound = r + 1;  // round index within the group

                // Keys use the 1-based round and match. For example, round 0, match index 1 gives
                // "L_R1_R1_2" and "ML1_2".
                levelKey = "L_R1_R" + globalRound + "_" + (idx + 1);
                statKey  = "ML" + globalRound + "_" + (idx + 1);
                // Ersetzt sowohl "L_R1_..." als auch "ML..." Platzhalter
                renameTeam(levelKey, loser);
                renameTeam(statKey, loser);
            }
        }

        // STEP 2: Sieger innerhalb der Repechage-Brackets ermitteln und weitergeben
        for (RoundData rdData : brackets) {
            String thisBracketTag = rdData.tag;
            // Bracket "R1" is skipped here and in regroupRowsByLevel.
            if (thisBracketTag.equals("R1")) continue;

            for (int levelIdx = 0; levelIdx < rdData.rounds.size(); levelIdx++) {
                List<Match> levelRounds = rdData.rounds.get(levelIdx);

                for (int j = 0; j < levelRounds.size(); j++) {
                    Match match = levelRounds.get(j);

                    String nameTop = match.nameTop;
                    String nameBottom = match.nameBottom;

                    // Platzhalter sind noch nicht aufgelöst: kein Sieger
                    boolean hasPlaceholder = nameTop.startsWith("L_") || nameTop.startsWith("W_") || nameTop.startsWith("ML")
                            || nameBottom.startsWith("L_") || nameBottom.startsWith("W_") || nameBottom.startsWith("ML");

                    String winnerName;
                    if (!hasPlaceholder) {
                        // "-" is treated the same as "Empty".
                        if (nameTop.equals("Empty") || nameTop.equals("-")) nameTop = "Empty";
                        if (nameBottom.equals("Empty") || nameBottom.equals("-")) nameBottom = "Empty";

                        boolean topIsEmpty = nameTop.equals("Empty");
                        boolean bottomIsEmpty = nameBottom.equals("Empty");

                        if (topIsEmpty && bottomIsEmpty) {
                            winnerName = "Empty";
                        } else if (topIsEmpty) {
                            winnerName = nameBottom;
                        } else if (bottomIsEmpty) {
                            winnerName = nameTop;
                        } else if (match.scoreTop > match.scoreBottom) {
                            winnerName = nameTop;
                        } else if (match.scoreBottom > match.scoreTop) {
                            winnerName = nameBottom;
                        } else {
                            // Equal scores, including the unplayed -1:-1, leave the match
                            // undecided.
                            winnerName = null;  // Noch nicht entschieden
                        }
                    } else {
                        winnerName = null;
                    }

                    // "Empty" winners are not forwarded, so the next level keeps its W_
                    // placeholder.
                    if (winnerName != null && !winnerName.equals("Empty") && !winnerName.startsWith("L_") && !winnerName.startsWith("W_") && !winnerName.startsWith("ML")) {
                        match.winnerName = winnerName;

                        // A bye only receives its 15:0 score when no result has been entered yet.
                        // Real scores are never overwritten.
                        if (match.scoreTop < 0 || match.scoreBottom < 0) {
                            // Kein Ergebnis: bei Freilos den Score setzen
                            String nameT = match.nameTop;
                            String nameB = match.nameBottom;

                            if (nameT.equals("Empty") || nameT.equals("-")) nameT = "Empty";
                            if (nameB.equals("Empty") || nameB.equals("-")) nameB = "Empty";

                            boolean topIsEmpty = nameT.equals("Empty");
                            boolean bottomIsEmpty = nameB.equals("Empty");

                            if (topIsEmpty && !bottomIsEmpty) {
                                match.scoreTop = 0;
                                match.scoreBottom = 15;
                            } else if (!topIsEmpty && bottomIsEmpty) {
                                match.scoreTop = 15;
                                match.scoreBottom = 0;
                            }
                        }

                        // Platzhalter dieses Matches für die nächste Runde
                        String nextLevelTag = "W_" + thisBracketTag + "_R" + (levelIdx + 1) + "_" + (j + 1);

                        if (levelIdx + 1 < rdData.rounds.size()) {
                            List<Match> nextLevelRounds = rdData.rounds.get(levelIdx + 1);
                            // The placeholder is found by name across the whole next level rather
                            // than by i/2. Only the next level is searched. Because levels run in
                            // ascending order, a winner can move through several levels in one
                            // call.
                            for (int nextIdx = 0; nextIdx < nextLevelRounds.size(); nextIdx++) {
                                Match nextMatch = nextLevelRounds.get(nextIdx);
                                if (nextMatch.nameTop.equals(nextLevelTag)) {
                                    nextMatch.nameTop = winnerName;
                                }
                                if (nextMatch.nameBottom.equals(nextLevelTag)) {
                                    nextMatch.nameBottom = winnerName;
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
        bracketGroups.clear();

        // Sammle Matches nach Runde
        TreeMap<Integer, List<Match>> matchesByEbene = new TreeMap<>();

        for (RoundData rdData : brackets) {
            if (rdData.tag.equals("R1")) continue;

            for (List<Match> levelRounds : rdData.rounds) {
                for (Match match : levelRounds) {
                    // Grouping uses match.roundIndex, not the position in the list. Matches from
                    // different brackets with the same index share one group, in the order the
                    // brackets are listed. The TreeMap returns the levels in ascending order.
                    matchesByEbene.computeIfAbsent(match.roundIndex, k -> new ArrayList<>()).add(match);
                }
            }
        }

        // Konvertiere TreeMap zu Liste
        for (List<Match> runde : matchesByEbene.values()) {
            bracketGroups.add(runde);
        }
    }
}
