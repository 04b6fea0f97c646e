package hundred.five.easysoundbooster;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The equalizer, bass-boost and popup settings that MainActivity and BassBoosterEqService share,
 * kept in SharedPreferences. Equalizer levels are slider positions; -1 marks an unset band.
 */
public class MySettings {

    // What the service applied, as slider positions; read by MainActivity's SlidersTask.
    public static int[] eqCurrentLevels = new int[5];
    // Set by the service, polled by SlidersTask from a background thread.
    public static volatile boolean levelsReady = false;

    public boolean eqEnabled;
    public int eqPreset;
    public int[] eqLevels = new int[5];
    public boolean bbEnabled;
    public int bbLevel;
    public boolean showPopupDialog;

    private SharedPreferences prefs;

    public MySettings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        readSettings();
    }

    public void readSettings() {
        eqEnabled = prefs.getBoolean("eqEnabled", false);
        eqPreset = prefs.getInt("eqPreset", 0);
        for (int i = 0; i < 5; i++) {
            eqLevels[i] = prefs.getInt("eqLevel" + i, -1);
        }
        bbEnabled = prefs.getBoolean("bbEnabled", false);
        bbLevel = prefs.getInt("bbLevel", 0);
        showPopupDialog = prefs.getBoolean("showPopupDialog", true);
    }

    public void saveEqSettings() {
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("eqEnabled", eqEnabled)
                .putInt("eqPreset", eqPreset);
        for (int i = 0; i < 5; i++) {
            editor.putInt("eqLevel" + i, eqLevels[i]);
        }
        editor.commit();
    }

    public void saveBbSettings() {
        prefs.edit().putBoolean("bbEnabled", bbEnabled).putInt("bbLevel", bbLevel).commit();
    }

    public void savePopupDialogSettings() {
        prefs.edit().putBoolean("showPopupDialog", showPopupDialog).commit();
    }
}
