/*
 * Starts MainActivity through KoScreen and checks the KO fragment's view. The bracket-type spinner
 * holds eight entries with known first, second and last labels. Each of six action buttons is
 * visible, has a click listener and shows a non-empty label.
 */
package com.elvelix.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheKoScreenWithSpinnerAndButtons() {
        View view = KoScreen.start().fragment.getView();

        Spinner spinner = view.findViewById(R.id.ko_modusSpinner);
        assertEquals(8, spinner.getCount());
        assertEquals("KO", spinner.getItemAtPosition(0));
        assertEquals("KO with Repechage", spinner.getItemAtPosition(1));
        assertEquals("Mix-Rounds 1-4:1-4 5-8:5-8", spinner.getItemAtPosition(7));

        // These are Save, Replace, Reload, crash restore, QR Out and QR In; each one is checked
        // for visibility, a listener and a label.
        int[] ids = {R.id.ko_saveBtn, R.id.ko_replaceBtn, R.id.ko_reloadBtn,
                R.id.ko_restoreCrashBtn, R.id.ko_qrOutBtn, R.id.ko_qrInBtn};
        for (int id : ids) {
            Button button = view.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.hasOnClickListeners());
            assertTrue(button.getText().length() > 0);
        }
    }
}
