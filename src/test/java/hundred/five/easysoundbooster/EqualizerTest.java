/*
 * Drives MainActivity's equalizer dialog end to end under Robolectric. DeviceEqualizer answers
 * parameter queries like a device with five bands, a -1500..1500 range and two presets, and counts
 * releases. Before each test, AsyncTasks are routed to a paused executor, the activity is built,
 * and its eq button opens the dialog. runService then plays every started service intent through
 * BassBoosterEqService, runs the queued slider tasks and drains the main looper, so the sliders
 * show what the service applied. The tests cover labels, presets, the on/off switch, dragging and
 * the drop button.
 */
package hundred.five.easysoundbooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {

    /** A device's equalizer: levels -1500..1500 mB, five centre frequencies, two presets. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Centre frequencies in millihertz, as Equalizer reports them: 60000 is 60 Hz. The dialog
         * labels 3600000 as "3 KHz" and 14000000 as "14 KHz".
         */
        static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
        static final String[] PRESETS = {"Normal", "Rock"};
        /**
         * Static, so it is reset in openEqualizer before each test.
         */
        static int released;

        @Override
        @Implementation
        protected void native_release() {
            released++;
            super.native_release();
        }

        /**
         * The query buffer holds the parameter id at offset 0 and, when it is at least 8 bytes
         * long, an argument (band or preset index) at offset 4. The answer is written in native
         * order and flipped so its limit equals the bytes written. Ids not listed fall back to
         * ShadowEqualizer.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            ByteBuffer value = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
            int arg = param.limit() < 8 ? 0 : param.order(ByteOrder.nativeOrder()).getInt(4);
            switch (param.order(ByteOrder.nativeOrder()).getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    value.putShort((short) -1500).putShort((short) 1500);
                    break;
                case Equalizer.PARAM_CENTER_FREQ:
                    value.putInt(FREQUENCIES[arg]);
                    break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    value.putShort((short) PRESETS.length);
                    break;
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // The name is returned NUL-terminated, in the default charset.
                    value.put((PRESETS[arg] + "\0").getBytes());
                    break;
                case Equalizer.PARAM_BAND_LEVEL: // what a preset sets: -600, -300, 0, 300, 600
                    // arg is the band index, so bands 0..4 get -600..600. As slider positions
                    // (level + 1500) that is 900..2100, as checked after choosing Rock.
                    value.putShort((short) (300 * arg - 600));
                    break;
                default:
                    return super.getDefaultParameter(param);
            }
            return Optional.of(value.flip());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each SlidersTask until runAll, so a test decides when the sliders catch up with the
     * service.
     */
    private final PausedExecutorService sliderTasks = new PausedExecutorService();
    private Dialog eq;

    @Before
    public void openEqualizer() {
        // Must come before the activity is built, or its tasks would not land in sliderTasks.
        ShadowPausedAsyncTask.overrideExecutor(sliderTasks);
        DeviceEqualizer.released = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.eqButton).performClick();
        eq = ShadowDialog.getLatestDialog();
        // Lets posted UI work from opening the dialog run before any service start is played.
        shadowOf(Looper.getMainLooper()).idle();
        runService();
    }

    /** What the service does on a device, where startService runs it, and the sliders it moves. */
    private void runService() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once every start
        // has been handled. Each intent gets a new service instance.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(BassBoosterEqService.class, intent).create().startCommand(0, 1);
        }
        // The queued tasks run only after the service has published its levels, and idling the
        // main looper then delivers their results to the sliders.
        sliderTasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SeekBar slider(int band) {
        return (SeekBar) eq.findViewById(new int[]{R.id.eq1SeekBar, R.id.eq2SeekBar, R.id.eq3SeekBar,
                R.id.eq4SeekBar, R.id.eq5SeekBar}[band]);
    }

    private int[] sliderPositions() {
        int[] positions = new int[5];
        for (int i = 0; i < 5; i++) {
            positions[i] = slider(i).getProgress();
        }
        return positions;
    }

    @Test
    public void dialogShowsFiveLabelledSlidersAndPresets() {
        assertTrue(eq.isShowing());
        String[] labels = {"60 Hz", "230 Hz", "910 Hz", "3 KHz", "14 KHz"};
        int[] ids = {R.id.eq1TextView, R.id.eq2TextView, R.id.eq3TextView, R.id.eq4TextView, R.id.eq5TextView};
        for (int i = 0; i < 5; i++) {
            // A max of 3000 equals the width of the shadow's -1500..1500 range.
            assertEquals(3000, slider(i).getMax());
            assertEquals(labels[i], ((TextView) eq.findViewById(ids[i])).getText().toString());
        }
        Spinner presets = (Spinner) eq.findViewById(R.id.presetsSpinner);
        // "Custom" sits at position 0 ahead of the two device presets, so preset i appears at
        // position i + 1 and Rock at 2.
        assertEquals(3, presets.getCount());
        assertEquals("Custom", presets.getItemAtPosition(0));
        assertEquals("Rock", presets.getItemAtPosition(2));
    }

    @Test
    public void eachScreenReleasesTheEqualizerItReadsTheBandsFrom() {
        // After setup the count is 1. Building a second activity and recreating it adds two more
        // screens, which brings it to 3: one per screen.
        assertEquals(1, DeviceEqualizer.released);
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        assertEquals(3, DeviceEqualizer.released);
    }

    @Test
    public void switchTurnsTheEqualizerOnAndOff() {
        ImageView onOff = (ImageView) eq.findViewById(R.id.eqOnOffImageView);
        ImageView drop = (ImageView) eq.findViewById(R.id.dropImageView);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getCreatedFromResId shows which drawable resource the image view currently displays.
        assertEquals(R.drawable.off, shadowOf(onOff.getDrawable()).getCreatedFromResId());

        // Switching on stores eqEnabled, enables the sliders, shows the drop button fully opaque,
        // posts one notification and starts the service.
        onOff.performClick();
        assertTrue(new MySettings(app).eqEnabled);
        assertEquals(R.drawable.on, shadowOf(onOff.getDrawable()).getCreatedFromResId());
        assertTrue(slider(0).isEnabled());
        assertEquals(255, drop.getBackground().getAlpha());
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(BassBoosterEqService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Switching off reverses each of these: sliders disabled, drop button at alpha 100,
        // notification removed.
        onOff.performClick();
        assertFalse(new MySettings(app).eqEnabled);
        assertEquals(R.drawable.off, shadowOf(onOff.getDrawable()).getCreatedFromResId());
        assertFalse(slider(4).isEnabled());
        assertEquals(100, drop.getBackground().getAlpha());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void draggingASliderStoresCustomLevels() {
        eq.findViewById(R.id.eqOnOffImageView).performClick();
        runService();
        int before = slider(2).getProgress();
        // A DPAD_RIGHT key press on the slider moves it one key step up, as a user would.
        slider(2).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int level = slider(2).getProgress();
        assertTrue(level > before);
        // The level is stored as soon as the slider moves; after the service runs, the level it
        // applied matches.
        assertEquals(level, new MySettings(app).eqLevels[2]);
        runService();
        assertEquals(level, MySettings.eqCurrentLevels[2]);
    }

    @Test
    public void presetMovesSlidersToTheLevelsAppliedAndDraggingGoesBackToCustom() {
        eq.findViewById(R.id.eqOnOffImageView).performClick();
        runService();
        Spinner presets = (Spinner) eq.findViewById(R.id.presetsSpinner);
        // Position 2 is Rock. Idling the main looper lets the spinner's selection callback run
        // before eqPreset is read back.
        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, new MySettings(app).eqPreset);
        runService();
        // Rock's band levels 300 * i - 600, each plus 1500, give positions 900..2100.
        assertArrayEquals(new int[]{900, 1200, 1500, 1800, 2100}, sliderPositions());

        // Moving a slider by hand leaves the preset: the stored preset goes back to 0 (Custom),
        // the spinner follows, and the stored levels equal the current positions.
        slider(0).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        MySettings stored = new MySettings(app);
        assertEquals(0, stored.eqPreset);
        assertEquals(0, presets.getSelectedItemPosition());
        assertArrayEquals(sliderPositions(), stored.eqLevels);
    }

    @Test
    public void dropButtonOpensPresetsAndCloseDismisses() {
        eq.findViewById(R.id.eqOnOffImageView).performClick();
        // The drop button opens the preset list as a popup.
        eq.findViewById(R.id.dropImageView).performClick();
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().isShowing());
        eq.findViewById(R.id.eqCloseButton).performClick();
        assertFalse(eq.isShowing());
        // Plays the service start queued by switching on, so no started intent is left unhandled.
        runService();
    }
}
