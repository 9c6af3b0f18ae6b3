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
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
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
                // QR out: the lines "save CSV" writes (KoResultHandler.writeCsv), gzip-compressed
                // and base64-encoded, which is the form importFromQr decodes.
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    Writer writer = new OutputStreamWriter(new GZIPOutputStream(bytes), StandardCharsets.UTF_8);
                    KoResultHandler.writeCsv(f, writer);
                    writer.close();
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
                this.fragment.scanLauncher.launch(options);
                return;
            default:
                // an image from the device
                this.fragment.pickImageLauncher.launch("image/*");
                return;
        }
    }
}
