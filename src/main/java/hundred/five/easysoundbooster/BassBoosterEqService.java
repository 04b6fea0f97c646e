/*
 * A background service that applies the global equalizer and bass boost from the saved settings.
 * Each start rereads MySettings and, for each effect, either sets it up and enables it or disables
 * it. While an effect is on, the service sets an AlarmManager alarm to start itself again 10
 * seconds later, so the settings keep being reapplied. Once both effects are handled it sets the
 * static MySettings.levelsReady flag, which the activity waits on before copying
 * MySettings.eqCurrentLevels into its sliders. The effect objects are created when first needed,
 * stay null if creation throws, and are released in onDestroy.
 */
package hundred.five.easysoundbooster;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.IBinder;

import java.util.Calendar;

public class BassBoosterEqService extends Service {

    private Equalizer equalizer = null;
    private BassBoost bassBooster = null;
    private Calendar calendar = null;
    private AlarmManager alarmManager = null;
    private MySettings mySettings = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkBoost();
        // START_STICKY asks the system to recreate the service if it is killed, and checkBoost
        // then runs again on the new instance.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        equalizer = getEqualizer();
        mySettings = new MySettings(this);
        calendar = Calendar.getInstance();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        checkBoost();
    }

    @Override
    public void onDestroy() {
        if (equalizer != null) {
            equalizer.release();
        }
        if (bassBooster != null) {
            bassBooster.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each effect is either applied or disabled. An exception from either one is caught so that
     * the other is still handled and levelsReady is still set.
     */
    private void checkBoost() {

        mySettings.readSettings();

        try {

            if (mySettings.eqEnabled) {
                setEqualizer();
                // When both effects are on, this runs twice per pass. The second call replaces the
                // first alarm, so only one start stays pending.
                setNextUpdate();
            } else {
                if (equalizer == null) {
                    equalizer = getEqualizer();
                }
                if (equalizer != null) {
                    equalizer.setEnabled(false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (mySettings.bbEnabled) {
                boostBass();
                setNextUpdate();
            } else {
                if (bassBooster == null) {
                    bassBooster = getBassBooster();
                }
                if (bassBooster != null) {
                    bassBooster.setEnabled(false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after both try blocks, so the activity stops waiting even if applying an effect
        // threw.
        MySettings.levelsReady = true;
    }

    private void setNextUpdate() {

        Intent intent = new Intent(getApplicationContext(), BassBoosterEqService.class);
        // The same request code and explicit intent give back the same PendingIntent each time, so
        // AlarmManager.set replaces any earlier alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 10);

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public Equalizer getEqualizer() {

        Equalizer eq = null;
        try {
            // The arguments are the effect priority and audio session 0, the global output mix.
            // Any failure is swallowed and null is returned, so every caller checks for null.
            eq = new Equalizer(102, 0);
        } catch (Exception e) {
        }
        return eq;
    }

    public void setEqualizer() {

        if (equalizer == null) {
            equalizer = getEqualizer();
        }

        if (equalizer == null) {
            return;
        }

        // Preset 0 means Custom, the first spinner entry, so stored value p selects the
        // equalizer's preset p - 1.
        if (0 < mySettings.eqPreset) {
            equalizer.usePreset((short) (mySettings.eqPreset - 1));

            for (short i = 0; i < 5; i++) {
                // Band levels are stored shifted so that the lowest level is 0, matching the
                // slider scale. With a range of [-1500, 1500] millibels, a preset level of 300
                // becomes 1800.
                MySettings.eqCurrentLevels[i] = equalizer.getBandLevel(i) - equalizer.getBandLevelRange()[0];
            }

        } else {

            for (short i = 0; i < 5; i++) {

                // Adds the minimum back to turn a slider value into millibels. With a minimum of
                // -1500, a stored 1500 becomes a flat 0.
                equalizer.setBandLevel(i, (short) (mySettings.eqLevels[i] + equalizer.getBandLevelRange()[0]));
                MySettings.eqCurrentLevels[i] = mySettings.eqLevels[i];

            }

        }

        equalizer.setEnabled(true);

    }

    public BassBoost getBassBooster() {

        BassBoost bb = null;
        try {
            bb = new BassBoost(5, 0);
        } catch (Exception e) {
        }
        return bb;
    }

    public void boostBass() {

        if (bassBooster == null) {
            bassBooster = getBassBooster();
        }

        if (bassBooster == null) {
            return;
        }

        // BassBoost strength runs from 0 to 1000, the same range as the activity's bass slider.
        bassBooster.setStrength((short) mySettings.bbLevel);
        bassBooster.setEnabled(true);

    }
}
