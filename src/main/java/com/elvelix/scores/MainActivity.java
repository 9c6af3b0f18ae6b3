package com.elvelix.scores;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.IOException;

import unnamed.KoPagerAdapter;

/**
 * Start screen: a pager of KO pages. An uncaught exception leaves a marker file behind, so the next
 * start sets crashDetected and the KO page restores its backup.
 */
public class MainActivity extends AppCompatActivity {
    /** True once a start found the marker left by a crash of the previous run. */
    public static boolean crashDetected = false;
    /** Marker file; null until the first onCreate of the process installs the crash handler. */
    private static File crashMarker;

    public ViewPager2 pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so restored fragments already see the flag.
        boolean firstStart = crashMarker == null;
        crashMarker = new File(getFilesDir(), "crash_marker");
        if (crashMarker.delete()) {
            crashDetected = true;
        }
        if (firstStart) {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                try {
                    crashMarker.createNewFile();
                } catch (IOException ignored) {
                }
                if (previous != null) previous.uncaughtException(thread, e);
            });
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = findViewById(R.id.pager);
        // One round page plus the adapter's three trailing pages, so the +2 jump of
        // KOFragment.selectNextRound from either of the first two pages stays in range.
        pager.setAdapter(new KoPagerAdapter(this, 1));
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }
}
