/*
 * Runs BassBoosterEqService under Robolectric with EqualizerTest's DeviceEqualizer shadow, after
 * storing settings through MySettings for the service to read. The first test checks, through
 * reflection, the Equalizer and BassBoost the service holds, the static eqCurrentLevels and
 * levelsReady it publishes, and the one alarm it schedules. The second test turns both effects off
 * and starts the same service instance again.
 */
package hundred.five.easysoundbooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class BassBoosterEqServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MySettings settings = new MySettings(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** The effect the service holds (the host keeps no list of effects on this SDK). */
    private static <T> T effect(BassBoosterEqService service, String field) throws Exception {
        Field effect = BassBoosterEqService.class.getDeclaredField(field);
        effect.setAccessible(true);
        return (T) effect.get(service);
    }

    private void turnOn() {
        settings.eqEnabled = true;
        // These are slider positions. With the shadow's -1500..1500 range, the test expects
        // position p to become level p - 1500, so the bands become -1500, -750, 0, 750, 1500.
        settings.eqLevels = new int[]{0, 750, 1500, 2250, 3000};
        settings.saveEqSettings();
        settings.bbEnabled = true;
        settings.bbLevel = 600;
        settings.saveBbSettings();
    }

    @Test
    public void appliesCustomLevelsAndBassThenRearmsTheAlarm() throws Exception {
        turnOn();
        // The flag is static and outlives earlier tests, so it is cleared here to prove this start
        // sets it.
        MySettings.levelsReady = false;
        // Taking times before and after the start bounds the alarm: its trigger must fall 10 s
        // after a moment inside that window.
        long before = System.currentTimeMillis();
        BassBoosterEqService service = Robolectric.buildService(BassBoosterEqService.class).create().startCommand(0, 1).get();
        long after = System.currentTimeMillis();

        Equalizer equalizer = effect(service, "equalizer");
        assertTrue(equalizer.getEnabled());
        for (short i = 0; i < 5; i++) {
            assertEquals(750 * i - 1500, equalizer.getBandLevel(i));
        }
        assertArrayEquals(settings.eqLevels, MySettings.eqCurrentLevels);
        BassBoost bass = effect(service, "bassBooster");
        assertTrue(bass.getEnabled());
        assertEquals(600, bass.getRoundedStrength());
        assertTrue(MySettings.levelsReady);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 10000 && alarm.getTriggerAtMs() <= after + 10000);
        // getNextScheduledAlarm removes the alarm it returns, so null here means exactly one alarm
        // was set.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void turnsBothEffectsOffAndStopsRearming() throws Exception {
        turnOn();
        ServiceController<BassBoosterEqService> service = Robolectric.buildService(BassBoosterEqService.class).create().startCommand(0, 1);
        // Consumes the first start's alarm, so the check below sees only what the second start
        // scheduled.
        alarms.getNextScheduledAlarm();
        settings.eqEnabled = false;
        settings.saveEqSettings();
        settings.bbEnabled = false;
        settings.saveBbSettings();
        // Cleared again to show that a start which turns the effects off still publishes
        // levelsReady.
        MySettings.levelsReady = false;
        // A second command to the same controller reaches the same instance, so its existing
        // effects get disabled.
        service.startCommand(0, 2);

        assertFalse(((Equalizer) effect(service.get(), "equalizer")).getEnabled());
        assertFalse(((BassBoost) effect(service.get(), "bassBooster")).getEnabled());
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(MySettings.levelsReady);
    }
}
