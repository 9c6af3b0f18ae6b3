package com.elvelix.scores.ui;

import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.fragment.app.a;
import com.elvelix.scores.ScoresViewModel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.RankComparator;
import unnamed.Bracket;
import unnamed.ContractOptions;
import unnamed.KoLayoutClickListener;
import unnamed.KoResultHandler;
import unnamed.KoClickListener;
import unnamed.KoObserver;
import unnamed.LogUtil;
import unnamed.Match;
import unnamed.RoundData;
import unnamed.ScrollTouchListener;
import unnamed.SpinnerPostRunnable;
import unnamed.ViewModelProviderFactory;

public class KOFragment extends a {

    public ScoresViewModel viewModel;

    public Bracket bracketBuilder;
    public Bracket optionsLauncher;

    public final ArrayList<List<Match>> rounds = new ArrayList<>();
    public final ArrayList<List<List<Match>>> bracketGroups = new ArrayList<>();
    public RoundData bracket = null;
    public Spinner modeSpinner;
    public final ArrayList<RoundData> brackets = new ArrayList<>();

    public LinearLayout boxLayout;

    public final Bracket importLauncher;
    public final Bracket exportLauncher;

    public String[] participantNames = null;
    public int currentIndex = 0;
    public int selectedIndex = -1;

    // Pairs of ARGB colors
    public static final int[][] colorPairs = {
            {-10496, -32944},
            {-7872774, -7306018},
            {-32, -989556},
            {-6751336, -6632142},
            {-5658199, -2302756},
            {-16711681, -12982433}
    };

    public final int findRoundIndex(Match match) {
        if (match == null || rounds == null) return -1;
        for (int r = 0; r < rounds.size(); r++) {
            List<Match> roundList = rounds.get(r);
            if (roundList == null) continue;
            for (Match m : roundList) {
                // Compares identity, not equality, so two matches with equal content in different
                // rounds stay distinct.
                if (m == match) return r;
            }
        }
        return -1;
    }

    /** Returns the registered tree with the given tag, or null. */
    public final RoundData findBracketByTag(String tag) {
        for (RoundData tree : brackets) {
            // With repeated tags the first registered tree wins; a null tag argument finds
            // nothing.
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
            // Returns the array itself, so changes by a caller alter participantNames.
            return participantNames;
        }
        // Fallback to viewModel
        String[] vmNames = (String[]) viewModel.getParticipantNames().d();
        return vmNames;
    }

    /**
     * Resolve a ref to a human-readable participant label,
     * prefixed with its 1-based position in the names array.
     */
    public final String formatParticipantLabel(String ref, String[] names) {
        if (ref == null) return "Empty";
        String resolved = formatDisplayRef(ref, names);
        if (resolved.equals("Empty") || resolved.equals("-")) return "Empty";

        // Add number prefix based on position in names array
        if (names != null) {
            // The first matching name gives the prefix, e.g. names {"A", "B"} and resolved "B"
            // give "2 B"; duplicate names all get the first index.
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
        if (ref == null || ref.equals("Empty")) return "Empty";
        String resolved = resolveSlot(ref, rounds, roundIndex);
        Log.d("KOFragment", "formatParticipantForCsv: ref=" + ref + " -> resolved=" + resolved);
        try {
            // A numeric slot is a 1-based seed, e.g. "3" with at least three names gives "3 " +
            // names[2]; out-of-range, blank or "Empty" names fall through to the name search.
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
        // Neither a seed nor a known name: returned unchanged without a prefix.
        return resolved;
    }

    /**
     * Convert a ref to its display form: a participant name where it can be resolved,
     * otherwise a short label such as "L2.3" or "W2.3".
     */
    public final String formatDisplayRef(String ref, String[] names) {
        // "-" is shown like an empty slot.
        if (ref == null || ref.equals("Empty") || ref.equals("-")) return "Empty";
        if (ref.equals("MW")) return "MW";
        // "LBW" is shown as "LW"; the other fixed refs are shown as they are.
        if (ref.equals("LBW")) return "LW";
        if (ref.equals("GFL")) return "GFL";
        if (ref.equals("LFL")) return "LFL";

        if (ref.startsWith("L_")) {
            String resolved = resolveLoserRef(ref, names);
            // An unchanged ref means it could not be resolved, so a short label is built instead.
            if (!resolved.equals(ref)) return resolved;
            try {
                // "L_R2_3" splits into "R2" and "3" and gives "L2.3"; a ref whose second-to-last
                // part lacks the "R" gives "L?".
                String[] parts = ref.split("_");
                if (parts.length >= 2) {
                    String matchNum = parts[parts.length - 1];
                    String roundPart = parts[parts.length - 2];
                    if (roundPart.startsWith("R")) {
                        return "L" + roundPart.substring(1) + "." + matchNum;
                    }
                }
            } catch (Exception e) {}
            return "L?";
        }

        if (ref.startsWith("W_")) {
            String resolved = resolveLabel(ref, names);
            if (!resolved.equals(ref)) return resolved;
            try {
                // "W_R2_3" gives "W2.3"; otherwise "W?".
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

        if (ref.startsWith("ML")) {
            String resolved = ref; // fallback
            if (rounds != null) {
                try {
                    String withoutML = ref.substring(2);
                    String[] parts = withoutML.split("_");
                    if (parts.length >= 2) {
                        // Ref numbers are 1-based: "ML2_3" reads match index 2 of round index 1;
                        // bad numbers or indexes keep the fallback.
                        int rNum = Integer.parseInt(parts[0]) - 1;
                        int mNum = Integer.parseInt(parts[1]) - 1;
                        if (rNum >= 0 && rNum < rounds.size()) {
                            List<Match> round = rounds.get(rNum);
                            if (mNum >= 0 && mNum < round.size()) {
                                Match m = round.get(mNum);
                                if (m.winner != null) {
                                    String p1 = resolveParticipant(resolveSlot(m.ref1, rounds, rNum), names);
                                    String p2 = resolveParticipant(resolveSlot(m.ref2, rounds, rNum), names);
                                    // If the winner equals neither side, p1 is taken as the loser.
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
            // An unresolved "ML2_3" becomes "L2.3".
            return "L" + ref.substring(2).replace("_", ".");
        }

        if (ref.startsWith("LW")) {
            // "LW2_3" becomes "W2.3".
            return "W" + ref.substring(2).replace("_", ".");
        }

        // Any other ref, such as a plain seed number, goes straight to name lookup.
        String legacyResolved = resolveParticipant(ref, names);
        return legacyResolved;
    }

    /**
     * Winner of a match: the only present participant on a bye,
     * otherwise the one with the higher score ("Empty" on a tie).
     */
    public final String resolveMatchWinner(Match match, String[] names, int roundIndex) {
        String slot1 = resolveSlot(match.ref1, rounds, roundIndex);
        String slot2 = resolveSlot(match.ref2, rounds, roundIndex);
        String p1 = resolveParticipant(slot1, names);
        String p2 = resolveParticipant(slot2, names);
        // On a bye the present side advances whatever the scores; with both sides empty the scores
        // decide.
        if (p1.equals("Empty") && !p2.equals("Empty")) return p2;
        if (!p1.equals("Empty") && p2.equals("Empty")) return p1;
        if (match.score1 > match.score2) return p1;
        if (match.score2 > match.score1) return p2;
        // A tie gives no winner.
        return "Empty";
    }

    /** Import KO data from a base64-encoded, gzip-compressed QR payload. */
    public final void importFromQr(String data) {
        String text;
        try {
            // Expects base64 without line breaks of gzip data holding UTF-8 text; any decode or
            // decompress failure shows a toast and imports nothing.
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
            Toast.makeText(j(), "Invalid QR code data", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // String.split drops trailing empty lines; a "\r" from CRLF text stays at the end of
            // each line.
            String[] lines = text.split("\n");
            ArrayList<String> lineList = new ArrayList<>();
            for (String line : lines) {
                lineList.add(line);
            }
            // Parse failures are reported apart from decoding failures.
            importKoLines(lineList);
            Toast.makeText(j(), "KO data imported from QR", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("KOFragment", "Error parsing QR data: " + e.getMessage());
            Toast.makeText(j(), "Error parsing QR data", Toast.LENGTH_LONG).show();
        }
    }

    /** Register the loaded rounds as the main tree "R1" and build it. */
    public final void initRepechageTrees(int size) {
        // Resets all tree state so that repeated loads leave exactly one tree, "R1", in brackets.
        bracketGroups.clear();
        brackets.clear();
        bracket = null;
        rounds.size();
        bracket = new RoundData("R1");
        bracket.maxSize = 0;
        bracket.currentSize = 1;
        // Holds the bracket size computed in loadKoTree, e.g. 16 for 11 participants.
        bracket.selectedIndex = size;
        for (int r = 0; r < rounds.size(); r++) {
            List<Match> round = rounds.get(r);
            // Every match is stamped with the position of its round in rounds.
            for (Match m : round) m.roundIndex = r;
            // The tree gets the same list objects as rounds, not copies, so match edits show in
            // both.
            bracket.rounds.add(round);
        }
        brackets.add(bracket);
        buildBracket(bracket, "");
        refreshTreeDisplay();
        Log.d("KOFragment", "Repechage trees initialized: " + brackets.size() + " trees");
    }

    /** True if more than one named row in Merged_backup.csv has P == 1. */
    public final boolean hasMultipleGroupOneEntries() {
        boolean result = false;
        try {
            File filesDir = L().getFilesDir();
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
                    // The -1 limit keeps trailing empty cells, so the P column is still reached
                    // when later fields are blank.
                    String[] cells = line.split(",", -1);
                    if (cells.length > pColumn) {
                        // Column 1 holds the name; rows with a blank name or a non-numeric P are
                        // not counted.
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
                // Exactly one row with P == 1 gives false, as do a missing file, an empty file and
                // a header without P.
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
        HashMap<String, Integer> positions = new HashMap<>();
        try {
            File filesDir = L().getFilesDir();
            File file = new File(filesDir, "Merged_backup.csv");
            if (!file.exists()) {
                return positions;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // The header is skipped unchecked; the name and final position are taken by position,
            // columns 1 and 8.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // Without a limit, trailing empty cells are dropped, so a row whose last filled
                // field comes before column 8 is skipped.
                String[] cells = line.split(",");
                if (cells.length >= 9) {
                    String name = cells[1].trim();
                    String finalPos = cells[8].trim();
                    if (!name.isEmpty() && !finalPos.isEmpty()) {
                        try {
                            // A later row with the same name overwrites the earlier one.
                            positions.put(name, Integer.parseInt(finalPos));
                        } catch (Exception e) {}
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            Log.w("KOFragment", "Could not load FinalPos from Merged: " + e.getMessage());
        }
        // Also runs after a read error, so every listed name still gets a position.
        String[] names = getParticipantNameList();
        if (names != null && names.length != 0) {
            // Missing names continue after the highest loaded position, e.g. loaded {3, 7} gives
            // 8, 9 and so on in name order; with none loaded they start at 1.
            int nextPosition = 1;
            for (Integer position : positions.values()) {
                if (position != null && position.intValue() >= nextPosition) {
                    nextPosition = position.intValue() + 1;
                }
            }
            for (String name : names) {
                // Blank names and the "Empty" placeholder get no position; a repeated name gets
                // only one.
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
        rounds.clear();
        bracketGroups.clear();
        int size;
        // Rounds up to the smallest power of two not below participantCount, e.g. 11 gives 16 and
        // 16 stays 16; a count of 1 or less leaves size at 1.
        for (size = 1; size < participantCount; size *= 2) {}
        JSONArray roundArray = null;
        String assetPath = null;
        // Only sizes 8 to 128 have a tree file, e.g. 5 participants use ko_8.json; 4 or fewer give
        // size 4 or less and end in the toast below.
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
            Toast.makeText(j(), "KO tree not available for " + size + " participants", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            InputStream in = j().getAssets().open(assetPath);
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
                for (int r = 0; r < roundCount; r++) {
                    JSONArray matches = roundArray.getJSONObject(r).getJSONArray("matches");
                    ArrayList<Match> roundMatches = new ArrayList<>();
                    for (int m = 0; m < matches.length(); m++) {
                        JSONObject matchJson = matches.getJSONObject(m);
                        // toString() turns numeric JSON values into text, so a seed of 3 becomes
                        // the ref "3", the same as a quoted "3".
                        String ref1 = matchJson.get("p1").toString();
                        String ref2 = matchJson.get("p2").toString();
                        roundMatches.add(new Match(ref1, m, ref2));
                    }
                    rounds.add(roundMatches);
                }
            }
            // The trees are built only when at least one round was loaded.
            if (withRepechage && rounds.size() > 0) {
                initRepechageTrees(size);
            }
            int firstRoundMatches = rounds.size() > 0 ? rounds.get(0).size() : 0;
            int losersRounds = bracketGroups.size();
            Log.d("KOFragment",
                    "DEBUG: Nr=" + participantCount + ", main rounds=" + rounds.size()
                    + ", first round matches=" + firstRoundMatches + ", losers rounds=" + losersRounds);
        } catch (Exception e) {
            Toast.makeText(j(), "KO tree asset missing or invalid: ".concat(assetPath), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        ContractOptions contract = new ContractOptions(2);
        bracketBuilder = J(new KoResultHandler(this, 4), contract);
        ContractOptions contract2 = new ContractOptions(2);
        optionsLauncher = J(new KoResultHandler(this, 0), contract2);
        View view = inflater.inflate(com.elvelix.scores.R.layout.fragment_ko, container, false);
        viewModel = (ScoresViewModel) new ViewModelProviderFactory(K()).get(ScoresViewModel.class);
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
        setupModeSpinner(spinner, layout);
        // The posted runnable runs after the current UI work, once setupModeSpinner has finished.
        spinner.post(new SpinnerPostRunnable(this, 2, spinner));
        viewModel.getParticipantNames().e(n(), new KoObserver(this, layout, 0));
        viewModel.getNrPart().e(n(), new KoObserver(this, layout, 1));
        viewModel.getColorCycleIndex().e(n(), new KoObserver(this, layout, 2));
        viewModel.getRequestKORankings().e(n(), new KoResultHandler(this, 1));
        reloadBtn.setOnClickListener(new KoLayoutClickListener(this, 0, layout));
        replaceBtn.setOnClickListener(new KoClickListener(this, 1));
        restoreCrashBtn.setOnClickListener(new KoLayoutClickListener(this, 1, layout));
        qrOutBtn.setOnClickListener(new KoClickListener(this, 2));
        qrInBtn.setOnClickListener(new KoClickListener(this, 3));
        saveBtn.setOnClickListener(new KoClickListener(this, 0));
        renderTable(layout);
        return view;
    }

    /** Named rows of Merged_backup.csv, sorted by the FinalPos column if present. */
    public final ArrayList<String[]> loadMergedRows() {
        try {
            File filesDir = L().getFilesDir();
            File file = new File(filesDir, "Merged_backup.csv");
            if (!file.exists()) {
                // Missing file, empty file or a read error gives null, not an empty list.
                return null;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String header = reader.readLine();
            if (header == null) {
                reader.close();
                return null;
            }
            String[] columns = header.split(",");
            // No break here, so the last header named FinalPos wins, unlike the P lookups, which
            // take the first.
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
                // The -1 limit keeps trailing empty cells, so every returned row keeps its full
                // width.
                String[] cells = line.split(",", -1);
                if (cells.length >= 2) {
                    String name = cells[1];
                    if (name != null && !name.trim().isEmpty()) {
                        rows.add(cells);
                    }
                }
            }
            reader.close();
            // Without a FinalPos column the rows keep file order.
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
            File filesDir = L().getFilesDir();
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
                // Without a P header the map stays empty.
                if (pColumn < 0) {
                    reader.close();
                    return poolNumbers;
                }
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] cells = line.split(",");
                    // The width check ensures the name column exists even when P is column 0; a
                    // blank P at the end of a line is dropped by split and the row is skipped.
                    if (cells.length > pColumn && cells.length >= 2) {
                        String name = cells[1].trim();
                        String pValue = cells[pColumn].trim();
                        if (!name.isEmpty() && !pValue.isEmpty()) {
                            try {
                                // A later row with the same name overwrites the earlier value.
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
}
