/*
 * Checks that MySettings keeps its values in SharedPreferences. A fresh instance reads -1 for each
 * unset band, and values written by the three save methods come back in a new instance built on
 * the same Application.
 */
package hundred.five.easysoundbooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSurviveARestartAndUnsetLevelsReadAsMinusOne() {
        MySettings settings = new MySettings(app);
        // This holds only because the test starts with no stored preferences. -1 is readSettings'
        // default for an unset band.
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1}, settings.eqLevels);

        settings.eqEnabled = true;
        settings.eqPreset = 3;
        settings.eqLevels = new int[]{10, 20, 30, 40, 50};
        settings.saveEqSettings();
        settings.bbEnabled = true;
        settings.bbLevel = 700;
        settings.saveBbSettings();
        settings.showPopupDialog = false;
        settings.savePopupDialogSettings();

        // The constructor re-reads the preferences, so passing here shows the values were
        // committed and not just kept in the first instance's fields.
        MySettings restarted = new MySettings(app);
        assertTrue(restarted.eqEnabled);
        assertEquals(3, restarted.eqPreset);
        assertArrayEquals(new int[]{10, 20, 30, 40, 50}, restarted.eqLevels);
        assertTrue(restarted.bbEnabled);
        assertEquals(700, restarted.bbLevel);
        assertFalse(restarted.showPopupDialog);
    }
}
