/*
 * Feeds activity results and an observed ranking request back into one KOFragment. Each instance
 * holds a fragment and a mode, and onActivityResult casts the untyped result by mode: an
 * ActivityResult for loading or saving a file, a ScanIntentResult for a camera scan, a Uri for a
 * picked image. A loaded file becomes a list of lines for applyMatchLines, while QR text from
 * either source goes to importFromQr. Saving streams the text from writeCsv, which reads the
 * fragment's groups, rounds, brackets, modus and repechage. onChanged runs the ranking calculation
 * when a true flag arrives.
 */
package unnamed;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;

import com.elvelix.scores.ui.KOFragment;

/**
 * Handles the KO screen's results: mode 0 loads a saved KO state, mode 2 takes a scanned QR code,
 * mode 3 reads a QR code from a picked image, any other mode saves the results as CSV.
 */
public final class KoResultHandler implements ActivityResultCallback, Observer {

    /**
     * The mode also fixes the runtime type the result must have, so registering an instance with a
     * contract of another result type makes the cast throw ClassCastException outside any try
     * block.
     */
    public final int mode;
    public final KOFragment fragment;

    /**
     * The mode is fixed at construction, so each instance only ever runs one branch of
     * onActivityResult().
     */
    public KoResultHandler(KOFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (mode) {
            case 0: {
                KOFragment f = fragment;
                ActivityResult activityResult = (ActivityResult) result;
                // Only RESULT_OK with non-null data is handled; anything else leaves the
                // fragment untouched.
                if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
                    android.net.Uri uri = activityResult.getData().getData();
                    if (uri != null) {
                        try (java.io.InputStream inputStream = f.requireContext().getContentResolver().openInputStream(uri)) {
                            // The reader uses the platform default charset, and readLine drops
                            // line terminators, so an empty file yields an empty list for
                            // applyMatchLines.
                            java.io.BufferedReader reader = new java.io.BufferedReader(
                                new java.io.InputStreamReader(inputStream));
                            java.util.ArrayList<String> lines = new java.util.ArrayList<>();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                lines.add(line);
                            }
                            reader.close();
                            inputStream.close();
                            f.applyMatchLines(lines);
                            android.widget.Toast.makeText(f.getContext(), "KO state loaded from file", android.widget.Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            android.util.Log.e("KOFragment", "REPLACE ERROR: " + e.getMessage());
                            android.widget.Toast.makeText(f.getContext(), "Error loading KO file: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return;
            }

            case 2: {
                com.journeyapps.barcodescanner.ScanIntentResult scanResult =
                    (com.journeyapps.barcodescanner.ScanIntentResult) result;
                // A null content means nothing was scanned, and nothing happens, not even a toast.
                if (scanResult.getContents() != null) {
                    String scannedData = scanResult.getContents();
                    fragment.importFromQr(scannedData);
                }
                return;
            }

            case 3: {
                KOFragment f2 = fragment;
                android.net.Uri uri = (android.net.Uri) result;
                if (uri != null) {
                    try {
                        android.graphics.Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(
                            f2.requireContext().getContentResolver(), uri);
                        // Pixels are ARGB ints, one per pixel, so a 1000 by 1000 image needs an
                        // array of 1,000,000 ints, about 4 MB.
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int[] pixels = new int[width * height];
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                        // RGBLuminanceSource turns the ARGB values into grey levels, and
                        // HybridBinarizer thresholds them locally before decoding.
                        com.google.zxing.RGBLuminanceSource source =
                            new com.google.zxing.RGBLuminanceSource(width, height, pixels);
                        com.google.zxing.BinaryBitmap bbm = new com.google.zxing.BinaryBitmap(
                            new com.google.zxing.common.HybridBinarizer(source));
                        // MultiFormatReader tries every format it supports, so a non-QR barcode's
                        // text is also passed on; when nothing is found it throws
                        // NotFoundException, which shows the same toast as the null check below.
                        com.google.zxing.Result decoded = new com.google.zxing.MultiFormatReader().decode(bbm);

                        if (decoded != null && decoded.getText() != null) {
                            String qrText = decoded.getText();
                            f2.importFromQr(qrText);
                        } else {
                            android.widget.Toast.makeText(f2.getContext(), "No QR code found in image", android.widget.Toast.LENGTH_LONG).show();
                        }
                    } catch (com.google.zxing.NotFoundException e) {
                        android.widget.Toast.makeText(f2.getContext(), "No QR code found in image", android.widget.Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        android.util.Log.e("KOFragment", "Error decoding QR from image: " + e.getMessage());
                        android.widget.Toast.makeText(f2.getContext(), "Error reading image", android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            default: {
                KOFragment f3 = fragment;
                ActivityResult resultActivity = (ActivityResult) result;
                if (resultActivity.getResultCode() == Activity.RESULT_OK && resultActivity.getData() != null) {
                    android.net.Uri uri = resultActivity.getData().getData();
                    if (uri != null) {
                        try (java.io.OutputStream outputStream = f3.requireContext().getContentResolver().openOutputStream(uri)) {
                            // A null stream is reported and left alone, since there is nothing to
                            // close.
                            if (outputStream == null) {
                                android.widget.Toast.makeText(f3.getContext(), "Failed to open file for writing", android.widget.Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The writer buffers text in the default charset, so it must be closed
                            // or flushed before the stream, or the tail of the CSV could be lost.
                            java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(outputStream);
                            writeCsv(f3, writer);
                            writer.close();
                            outputStream.close();
                            android.util.Log.i("KOFragment", "SAVE CSV: File saved to URI: " + uri.toString());
                            android.widget.Toast.makeText(f3.getContext(), "KO results saved successfully", android.widget.Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            android.util.Log.e("KOFragment", "SAVE CSV ERROR: " + e.getMessage(), e);
                            android.widget.Toast.makeText(f3.getContext(), "Failed to save KO results: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Writes the KO data as "save CSV" writes it: the #META line, the column header and one line
     * per match. QR out encodes the same text.
     */
    public static void writeCsv(KOFragment f3, java.io.Writer writer) throws java.io.IOException {
        // Raw lists are cast per element, so a groups entry that is not a MatchGroup or a brackets
        // entry that is not a RoundData throws ClassCastException, caught by the save branch.
        java.util.ArrayList brackets = f3.brackets;
        java.util.ArrayList koRounds = f3.rounds;
        String[] participantNames = f3.getParticipantNameList();
        android.util.Log.i("KOFragment", "SAVE CSV: koRounds.size()=" + koRounds.size() + ", participantNames=" + (participantNames != null ? participantNames.length : "null"));
        if (participantNames != null) {
            for (int i = 0; i < participantNames.length; i++) {
                android.util.Log.d("KOFragment", "SAVE CSV: participantNames[" + i + "]=" + participantNames[i]);
            }
        }

        // Write metadata header line (always write, even if empty tree)
        int metaSize;
        // The meta size counts participants: with groups it sums group sizes, for example 4 plus 3
        // gives 7; otherwise it is twice the first round's matches, for example 8 matches give 16,
        // and 8 when there are no rounds.
        if (f3.modus >= 2 && !f3.groups.isEmpty()) {
            metaSize = 0;
            for (Object item : f3.groups) {
                MatchGroup group = (MatchGroup) item;
                metaSize += group.participants.length;
            }
        } else {
            metaSize = koRounds.isEmpty() ? 8 : ((java.util.List) koRounds.get(0)).size() * 2;
        }
        // For example a flat tree with 8 first-round matches, repechage on and modus 1 writes
        // #META,16,true,1.
        writer.write("#META," + metaSize + "," + f3.repechage + "," + f3.modus + "\n");
        writer.write("Tree,Round,Match,Participant1,Score1,Participant2,Score2,Winner\n");

        // Group-based format
        if (f3.modus >= 2 && !f3.groups.isEmpty()) {
            for (Object item : f3.groups) {
                MatchGroup group = (MatchGroup) item;
                for (int r = 0; r < group.rounds.size(); r++) {
                    java.util.List<Match> roundMatches = group.rounds.get(r);
                    for (Match m : roundMatches) {
                        String p1 = m.participant1;
                        String p2 = m.participant2;
                        // A negative score means unset: the winner is filled only when both scores
                        // are set and differ, a tie leaves it empty, and unset scores are written
                        // as empty fields.
                        String winner = m.score1 >= 0 && m.score2 >= 0
                            ? (m.score1 > m.score2 ? p1 : (m.score2 > m.score1 ? p2 : ""))
                            : "";
                        // Round and match numbers are written one-based, so the third match of a
                        // group A's first round starts A,1,3.
                        String line = group.name + "," + (r + 1) + "," + (m.index + 1) + "," +
                            p1 + "," + (m.score1 >= 0 ? m.score1 : "") + "," +
                            p2 + "," + (m.score2 >= 0 ? m.score2 : "") + "," +
                            winner + "\n";
                        writer.write(line);
                    }
                }
            }
        } else {
            // Flat bracket format
            for (int ri = 0; ri < koRounds.size(); ri++) {
                java.util.List<Match> roundMatches = (java.util.List<Match>) koRounds.get(ri);
                android.util.Log.d("KOFragment", "SAVE CSV: Round " + ri + " has " + roundMatches.size() + " matches");
                for (Match m : roundMatches) {
                    // Main tree labels also get the round index, unlike the further trees, which
                    // use formatParticipantLabel without it.
                    String p1Label = f3.formatParticipantForCsv(m.participant1, participantNames, ri);
                    String p2Label = f3.formatParticipantForCsv(m.participant2, participantNames, ri);
                    android.util.Log.d("KOFragment", "SAVE CSV: m.p1=" + m.participant1 + " -> " + p1Label +
                          ", m.p2=" + m.participant2 + " -> " + p2Label);
                    String winner = m.score1 >= 0 && m.score2 >= 0
                        ? (m.score1 > m.score2 ? p1Label : (m.score2 > m.score1 ? p2Label : ""))
                        : "";
                    // The main tree is always tagged R1 from koRounds, which is why the bracket
                    // loop below skips the bracket tagged R1, keeping its matches from being
                    // written twice.
                    String line = "R1," + (ri + 1) + "," + (m.index + 1) + "," +
                        p1Label + "," + (m.score1 >= 0 ? m.score1 : "") + "," +
                        p2Label + "," + (m.score2 >= 0 ? m.score2 : "") + "," +
                        winner + "\n";
                    writer.write(line);
                }
            }
            // Further trees, skipping the main tree R1
            if (f3.repechage && !brackets.isEmpty()) {
                for (Object bracket : brackets) {
                    RoundData brk = (RoundData) bracket;
                    // Tags are compared with equals on the tag, so a bracket needs a non-null tag.
                    if (!brk.tag.equals("R1")) {
                        for (int ri = 0; ri < brk.rounds.size(); ri++) {
                            for (Match m : brk.rounds.get(ri)) {
                                String p1Label = f3.formatParticipantLabel(m.participant1, participantNames);
                                String p2Label = f3.formatParticipantLabel(m.participant2, participantNames);
                                String winner = m.score1 >= 0 && m.score2 >= 0
                                    ? (m.score1 > m.score2 ? p1Label : (m.score2 > m.score1 ? p2Label : ""))
                                    : "";
                                String line = brk.tag + "," + (ri + 1) + "," + (m.index + 1) + "," +
                                    p1Label + "," + (m.score1 >= 0 ? m.score1 : "") + "," +
                                    p2Label + "," + (m.score2 >= 0 ? m.score2 : "") + "," +
                                    winner + "\n";
                                writer.write(line);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or false value does nothing, so the false this sets, if delivered back here, starts
     * no second calculation.
     */
    @Override
    public void onChanged(Object result) {
        Boolean requested = (Boolean) result;
        if (requested != null && requested) {
            KOFragment f = fragment;
            f.computeKORankings();
            // The rankings are computed before the request is cleared, so the request stays set
            // until the calculation has returned.
            f.viewModel.requestKORankingsCalculation(false);
        }
    }
}
