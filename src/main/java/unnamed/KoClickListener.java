package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvelix.scores.ui.KOFragment;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * The file and QR buttons of the KO screen. kind 0: save the results as CSV, 1: load a KO file,
 * 2: show the KO data as a QR code, 3: import a QR code by camera scan or from an image. For
 * kind 3 the instance is also the click listener of the scan/image chooser.
 */
public final class KoClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final KOFragment fragment;
    public final int kind;

    public KoClickListener(KOFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        KOFragment f = this.fragment;
        switch (this.kind) {
            case 0: {
                // save CSV: the user picks the file; KoResultHandler mode 4 writes it
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/csv");
                intent.putExtra(Intent.EXTRA_TITLE, "KO_results.csv");
                f.exportLauncher.launch(intent);
                return;
            }
            case 1: {
                // load a KO file: the user picks it; KoResultHandler mode 0 applies its lines
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                f.importLauncher.launch(intent);
                return;
            }
            case 2: {
                // QR out: the lines "save CSV" writes, gzip-compressed and base64-encoded, which
                // is the form importFromQr decodes.
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(bytes);
                    gzip.write(csvText(f).getBytes(StandardCharsets.UTF_8));
                    gzip.close();
                    String payload = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                    int size = f.getResources().getDisplayMetrics().widthPixels;
                    Bitmap qr = new BarcodeEncoder().encodeBitmap(payload, BarcodeFormat.QR_CODE, size, size);
                    ImageView image = new ImageView(f.getContext());
                    image.setImageBitmap(qr);
                    new AlertDialog.Builder(f.getContext())
                        .setTitle("KO data")
                        .setView(image)
                        .setPositiveButton("Close", null)
                        .show();
                } catch (Exception e) {
                    // e.g. a WriterException when the data does not fit into one QR code
                    Toast.makeText(f.getContext(), "Error creating QR code: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                // QR in: choose camera scan or image; onClick(DialogInterface, int) launches it
                new AlertDialog.Builder(f.getContext())
                    .setTitle("Import KO from QR code")
                    .setItems(new String[]{"Scan QR code", "QR code from image"}, this)
                    .setNegativeButton("Cancel", null)
                    .show();
                return;
        }
    }

    /** The chooser of kind 3: 0 scans with the camera (KoResultHandler mode 2), 1 picks an image (mode 3). */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // camera scan, QR codes only
                ScanOptions options = new ScanOptions();
                options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
                this.fragment.bracketBuilder.launch(options);
                return;
            default:
                // an image from the device
                this.fragment.optionsLauncher.launch("image/*");
                return;
        }
    }

    /**
     * The KO data as "save CSV" writes it (KoResultHandler mode 4): the #META line, the column
     * header and one line per match, so applyMatchLines reads a QR code like a loaded file.
     */
    public static String csvText(KOFragment f) {
        StringBuilder out = new StringBuilder();
        String[] names = f.getParticipantNameList();
        boolean groupMode = f.modus >= 2 && !f.groups.isEmpty();
        int metaSize;
        if (groupMode) {
            metaSize = 0;
            for (MatchGroup group : f.groups) {
                metaSize += group.participants.length;
            }
        } else {
            metaSize = f.rounds.isEmpty() ? 8 : f.rounds.get(0).size() * 2;
        }
        out.append("#META,").append(metaSize).append(",").append(f.repechage).append(",").append(f.modus).append("\n");
        out.append("Tree,Round,Match,Participant1,Score1,Participant2,Score2,Winner\n");

        if (groupMode) {
            // groups: names as stored, tree column is the group id
            for (MatchGroup group : f.groups) {
                for (int r = 0; r < group.rounds.size(); r++) {
                    for (Match m : group.rounds.get(r)) {
                        line(out, group.name, r, m, m.participant1, m.participant2, true);
                    }
                }
            }
        } else {
            // main tree "R1": "seed name" labels of the round
            for (int ri = 0; ri < f.rounds.size(); ri++) {
                for (Match m : f.rounds.get(ri)) {
                    String p1 = f.formatParticipantForCsv(m.participant1, names, ri);
                    String p2 = f.formatParticipantForCsv(m.participant2, names, ri);
                    line(out, "R1", ri, m, p1, p2, false);
                }
            }
            // repechage trees, every tree but the main tree
            if (f.repechage && !f.brackets.isEmpty()) {
                for (RoundData tree : f.brackets) {
                    if (tree.tag.equals("R1")) continue;
                    for (int ri = 0; ri < tree.rounds.size(); ri++) {
                        for (Match m : (List<Match>) tree.rounds.get(ri)) {
                            String p1 = f.formatParticipantLabel(m.participant1, names);
                            String p2 = f.formatParticipantLabel(m.participant2, names);
                            line(out, tree.tag, ri, m, p1, p2, true);
                        }
                    }
                }
            }
        }
        return out.toString();
    }

    /**
     * One match line with 1-based round and match numbers. An unset score (-1) is written empty.
     * The winner is the higher score's label, empty on a tie; with bothScored it is also empty
     * while a score is unset.
     */
    public static void line(StringBuilder out, String tree, int round, Match m, String p1, String p2, boolean bothScored) {
        String winner = m.score1 > m.score2 ? p1 : (m.score2 > m.score1 ? p2 : "");
        if (bothScored && (m.score1 < 0 || m.score2 < 0)) winner = "";
        out.append(tree).append(",").append(round + 1).append(",").append(m.index + 1).append(",")
            .append(p1).append(",").append(m.score1 >= 0 ? String.valueOf(m.score1) : "").append(",")
            .append(p2).append(",").append(m.score2 >= 0 ? String.valueOf(m.score2) : "").append(",")
            .append(winner).append("\n");
    }
}
