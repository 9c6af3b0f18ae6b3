/*
 * Before each test a five-person bracket is reloaded and one bout is played, then QR Out and QR In
 * are checked end to end. The QR bitmap QR Out shows is decoded with ZXing, Base64-decoded and
 * gunzipped, and must equal the CSV that Save writes. Scanning that payload, or picking a PNG of
 * the code, brings the played bracket back after a Reload has reset it. Unreadable data, a blank
 * picture and a cancelled scan import nothing. Native graphics mode gives bitmaps real pixels for
 * the encoder and decoder, and camera and picker results are faked by answering the activity last
 * started for a result.
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** QR Out shows the KO data as a QR code; QR In imports one by camera scan or from a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {
    private KoScreen screen;

    @Before
    public void bracketWithOnePlayedBout() throws Exception {
        KoScreen.writeMerged("Anna Berg", "Ben Roth", "Cleo Marx", "Dora Lind", "Emil Kos");
        // With five names the DORA LIND bout is a real one, so 15 and 10 are entered and the
        // bracket differs from a fresh Reload.
        screen = KoScreen.start().tap("Reload").tap("Yes").tap("DORA LIND").tap("15").tap("10");
    }

    @Test
    public void qrOutShowsTheSavedCsvAndAScanOfItRebuildsTheBracket() throws Exception {
        List<String> played = screen.texts();
        String payload = decode(shownQr());
        // The QR text is Base64 without line breaks, wrapped around gzip-compressed UTF-8 CSV.
        String csv = new String(gunzip(Base64.decode(payload, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        // save() closes the QR dialog first; the code's content must match the saved file byte for
        // byte.
        assertEquals(new String(Files.readAllBytes(save().toPath()), StandardCharsets.UTF_8), csv);

        // Reload resets the played bout, so the bracket differs before the import restores it.
        screen.tap("Reload").tap("Yes");
        assertNotEquals(played, screen.texts());
        scan(Activity.RESULT_OK, payload);
        assertEquals("KO data imported from QR", ShadowToast.getTextOfLatestToast());
        assertEquals(played, screen.texts());
    }

    @Test
    public void qrInFromAPictureImportsTheBracket() throws Exception {
        List<String> played = screen.texts();
        File picture = png("qr.png", shownQr());
        // The PNG is written while the QR dialog is still open, then the dialog is closed before
        // Reload.
        screen.tap("Close").tap("Reload").tap("Yes");
        pick(picture);
        assertEquals("KO data imported from QR", ShadowToast.getTextOfLatestToast());
        assertEquals(played, screen.texts());
    }

    @Test
    public void badCodesBlankPicturesAndCancelledScansImportNothing() throws Exception {
        List<String> played = screen.texts();
        // Text that is not a KO payload is rejected with a toast, and the bracket stays as it was.
        scan(Activity.RESULT_OK, "not KO data");
        assertEquals("Invalid QR code data", ShadowToast.getTextOfLatestToast());

        // A plain white picture holds no code for the decoder to find.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        pick(png("blank.png", blank));
        assertEquals("No QR code found in image", ShadowToast.getTextOfLatestToast());

        // Toasts are cleared so that the check below proves a cancelled scan shows none.
        ShadowToast.reset();
        scan(Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(played, screen.texts());
    }

    /** Taps QR Out and returns the picture its dialog shows. */
    private Bitmap shownQr() {
        screen.tap("QR Out");
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Returns the bitmap of the first ImageView in the dialog that shows a BitmapDrawable.
        return ((BitmapDrawable) findImage(content).getDrawable()).getBitmap();
    }

    private static ImageView findImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The whole bitmap is copied as ARGB ints with a row stride equal to its width, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static byte[] gunzip(byte[] data) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    private static File png(String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps Save and answers the file picker with a new file; returns the file written. */
    private File save() {
        // The file URI is handed back as the picker's result, and the app writes the CSV into it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.csv");
        screen.tap("Close").tap("Save");
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** QR In, "Scan QR code", and the scanner answers with the given code (null: no result). */
    private void scan(int resultCode, String code) {
        chooseInQrIn("Scan QR code");
        // A successful scan answers with the code and its format, the extras ZXing's scanner
        // returns; a null code answers with no intent at all.
        answer(resultCode, code == null ? null
                : new Intent().putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
    }

    /** QR In, "QR code from image", and the picker answers with the picture. */
    private void pick(File picture) {
        chooseInQrIn("QR code from image");
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** QR In, then the item of its choice list. */
    private void chooseInQrIn(String item) {
        screen.tap("QR In").tap(item);
    }

    private void answer(int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(screen.activity);
        // Replies to the intent most recently started for a result, then idles the main looper so
        // the result handler and its redraw run before the asserts.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
        KoScreen.idle();
    }
}
