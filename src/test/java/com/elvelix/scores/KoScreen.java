package com.elvelix.scores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.elvelix.scores.ui.KOFragment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: the KO screen as MainActivity hosts it, driven by taps on shown texts. */
public final class KoScreen {
    public final MainActivity activity;
    public final KOFragment fragment;

    private KoScreen(MainActivity activity) {
        this.activity = activity;
        idle();
        this.fragment = (KOFragment) activity.getSupportFragmentManager().findFragmentByTag("f1000");
    }

    public static KoScreen start() {
        return new KoScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Writes Merged_backup.csv (header Nr,Name,FinalPos at column 8, P) with one row per name. */
    public static void writeMerged(String... names) throws IOException {
        StringBuilder csv = new StringBuilder("Nr,Name,Club,Nation,V,M,TS,TR,FinalPos,P\n");
        for (int i = 0; i < names.length; i++) {
            csv.append(i + 1).append(',').append(names[i]).append(",C,N,0,0,0,0,")
                    .append(i + 1).append(',').append(i % 4 + 1).append('\n');
        }
        writeFile("Merged_backup.csv", csv.toString());
    }

    public static File writeFile(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    public static String readFile(String name) throws IOException {
        return new String(Files.readAllBytes(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first shown view whose text contains label: in the open dialog, else on screen.
     * A label that names a bracket type chooses it in the spinner; a list entry is chosen as an item.
     */
    public KoScreen tap(String label) {
        View found = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) found = find(dialog.getWindow().getDecorView(), label);
        if (found == null && Arrays.asList(KOFragment.bracketTypes).contains(label)) {
            fragment.modeSpinner.setSelection(Arrays.asList(KOFragment.bracketTypes).indexOf(label));
            idle();
            return this;
        }
        if (found == null) found = find(activity.getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError("Nothing to tap: " + label + " in " + texts());
        if (found.getParent() instanceof ListView) {
            ListView list = (ListView) found.getParent();
            int position = list.getPositionForView(found);
            list.performItemClick(found, position, list.getItemIdAtPosition(position));
        } else {
            found.performClick();
        }
        idle();
        return this;
    }

    /** Taps the first bout whose text contains label and enters the two scores in tap order. */
    public KoScreen score(String label, int first, int second) {
        return tap(label).tap(String.valueOf(first)).tap(String.valueOf(second));
    }

    /** Texts shown in the bracket area, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(fragment.boxLayout, out);
        return out;
    }

    private static View find(View view, String label) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
