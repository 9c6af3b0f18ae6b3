package com.elvelix.scores;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app and saves a picture of its screen. Not part of the normal test run:
 * mvn -B test -Dtest=StartApp [-Dmerged=/path/Merged_backup.csv] [-Dout=/path/screen.png]
 *     [-Dtaps="Reload;Yes;Anna Berg;15"]
 * Each tap clicks the first shown view whose text contains the label, in the open dialog if
 * there is one, else on the screen; the picture shows the screen after the last tap, with the
 * open dialog drawn over it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        String merged = System.getProperty("merged");
        if (merged != null && !merged.isEmpty()) {
            File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Merged_backup.csv");
            Files.copy(new File(merged).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        KoScreen screen = KoScreen.start();
        for (String label : System.getProperty("taps", "").split(";")) {
            if (label.isEmpty()) continue;
            screen.tap(label);
            System.out.println("Tapped: " + label);
        }
        MainActivity activity = screen.activity;

        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // an open dialog is drawn over the screen, centred
            View decor = dialog.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            canvas.drawColor(0x80000000);
            canvas.translate((w - decor.getMeasuredWidth()) / 2f, (h - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
        }

        File out = new File(System.getProperty("out", "target/screen.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot saved: " + out);
    }
}
