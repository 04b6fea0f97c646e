/*
 * Checks StartActivity's hand-off and MainActivity under Robolectric: the volume and bass seek
 * bars driving AudioManager, MySettings, the ProgressWheel and its text, the ongoing notification,
 * the headset tip dialog and the rate prompt on the back key. Each test builds fresh activities
 * through launch(). Stored settings are checked by reading a new MySettings, and dialogs are found
 * through ShadowDialog.getLatestDialog.
 */
package hundred.five.easysoundbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.Html;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The screen shows the music volume as v/max, VOL. and a wheel filled 360 * v / max. */
    private static void assertShowsVolume(MainActivity main, int volume) {
        int max = ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(volume + "/" + max, text(main, R.id.levelTextView));
        assertEquals("VOL.", text(main, R.id.typeTextView));
        // Integer division: if the max were 15, a volume of 7 would fill 360 * 7 / 15 = 168
        // degrees.
        assertEquals(360 * volume / max, ((ProgressWheel) main.findViewById(R.id.pw_spinner)).progress);
    }

    @Test
    public void launchOpensMainActivityShowingTheMusicVolume() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertShowsVolume(main, ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeBarSetsTheMusicVolumeAndFillsTheWheel() {
        MainActivity main = launch();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Picks 3 or 7, whichever differs from the current volume. Setting a seek bar to the value
        // it already has fires no change callback.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7 ? 3 : 7;

        ((SeekBar) main.findViewById(R.id.volumeSeekBar)).setProgress(volume);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertShowsVolume(main, volume);
    }

    @Test
    public void bassBarStoresTheLevelShowsItAndStartsTheService() {
        MainActivity main = launch();
        SeekBar bass = (SeekBar) main.findViewById(R.id.bassSeekBar);
        // Clears services started during launch, so the next one seen must come from the bass bar.
        shadowOf(main).clearStartedServices();

        // 455 shows as 45%, which is 455 divided by 10 with the remainder dropped. The wheel
        // follows that percent: 45 * 360 / 100 = 162, whereas 455 * 360 / 1000 would give 163.
        bass.setProgress(455);
        MySettings stored = new MySettings(main);
        assertEquals(455, stored.bbLevel);
        assertTrue(stored.bbEnabled);
        assertEquals("45%", text(main, R.id.levelTextView));
        assertEquals("BASS", text(main, R.id.typeTextView));
        assertEquals(162, ((ProgressWheel) main.findViewById(R.id.pw_spinner)).progress);
        assertEquals(BassBoosterEqService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());

        // A bass level of 0 stores bbEnabled false and shows "off".
        bass.setProgress(0);
        assertFalse(new MySettings(main).bbEnabled);
        assertEquals("off", text(main, R.id.levelTextView));
    }

    @Test
    public void notificationStaysWhileBassIsOnAndOpensStartActivity() {
        MainActivity main = launch();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        SeekBar bass = (SeekBar) main.findViewById(R.id.bassSeekBar);
        assertEquals(0, shadowOf(manager).size());

        // Turning bass on posts an ongoing notification whose content intent opens StartActivity;
        // setting it back to 0 removes the notification.
        bass.setProgress(300);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(StartActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        bass.setProgress(0);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void headsetTipShowsUntilStopped() {
        MainActivity main = launch();
        // The tip appears on first launch because showPopupDialog defaults to true.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(Html.fromHtml(main.getString(R.string.for_maximum_results_2_colors)).toString(),
                ((TextView) tip.findViewById(R.id.textView1)).getText().toString());
        // "Got it" only dismisses the tip and stores nothing, so the next launch shows a new one.
        tip.findViewById(R.id.gotItButton).performClick();
        assertFalse(tip.isShowing());

        launch();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotEquals(tip, again);
        // "Stop it" stores showPopupDialog false, so the third launch opens no dialog and the
        // latest stays this one.
        again.findViewById(R.id.stopItButton).performClick();
        assertFalse(again.isShowing());
        assertFalse(new MySettings(main).showPopupDialog);

        launch();
        assertEquals(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backKeyShowsTheRatePromptOnceThenLeaves() {
        MainActivity main = launch();
        // HfAds.onBackPressed hands the key to AppRater.doRate. The first back press shows the
        // rate prompt instead of leaving, with the other-app button hidden.
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(View.GONE, rate.findViewById(R.id.another_cool_app_btn).getVisibility());
        rate.findViewById(R.id.maybe_later).performClick();
        assertFalse(rate.isShowing());
        assertFalse(main.isFinishing());

        // With the prompt already shown in this activity, the second back press finishes it.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void iLoveItOpensTheMarketAndStopsFuturePrompts() {
        MainActivity main = launch();
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.i_love_it).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=hundred.five.easysoundbooster", market.getDataString());

        MainActivity next = launch();
        next.onBackPressed();
        assertTrue(next.isFinishing());
    }
}
