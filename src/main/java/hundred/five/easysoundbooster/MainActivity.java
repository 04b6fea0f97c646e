/*
 * The main screen. It has a volume slider, a bass slider, a progress wheel that shows the last
 * value changed, and a full-screen equalizer dialog. Each bass or equalizer change is saved
 * through MySettings before startService is called, so BassBoosterEqService rereads and applies
 * the new values. An ongoing notification is shown while either effect is on. When a preset is
 * picked, the activity clears the static MySettings.levelsReady flag, and SlidersTask waits for
 * the service to set it again before moving the sliders to MySettings.eqCurrentLevels. Lifecycle,
 * back-press and dialog-close events are passed on to the HfAds helper.
 */
package hundred.five.easysoundbooster;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import hundred.five.tools.ads.HfAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private Dialog eqDialog = null;
    private Dialog popupDialog;
    private Vibrator vib = null;
    private MySettings mySettings = null;
    private SeekBar volume = null;
    private SeekBar bass = null;
    private AudioManager audio = null;
    private int bassMax = 1000;
    private int[] eqSliders = {R.id.eq1SeekBar, R.id.eq2SeekBar, R.id.eq3SeekBar, R.id.eq4SeekBar, R.id.eq5SeekBar};
    private int[] eqLabels = {R.id.eq1TextView, R.id.eq2TextView, R.id.eq3TextView, R.id.eq4TextView, R.id.eq5TextView};
    private ImageView dropButton = null;
    private Spinner presets = null;
    private ProgressWheel pw = null;
    private TextView level = null;
    private TextView levelType = null;
    private HfAds hfAds = null;
    private AppRater appRater = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        hfAds = new HfAds(this, new HfAds.OnSplashClose() {
            @Override
            public void onSplashClose() {
            }
        });
        setContentView(R.layout.activity_main);

        //Vibrator
        vib = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
        //Settings Class
        mySettings = new MySettings(this);
        //Audio Manager
        audio = (AudioManager) getSystemService(MainActivity.AUDIO_SERVICE);
        //App Rater
        appRater = new AppRater(this);
        //Init Display
        initDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // The wheel is sized from 5/12 of the screen height in whole pixels, less 25. For example,
        // 1920 px gives 800, and a 775 px square wheel.
        int size = (metrics.heightPixels * 5 / 12);

        pw = (ProgressWheel) findViewById(R.id.pw_spinner);
        pw.getLayoutParams().height = size - 25;
        pw.getLayoutParams().width = size - 25;

        pw.setProgress(90);
        pw.setText("");

        //Volume seek bar
        volume = (SeekBar) findViewById(R.id.volumeSeekBar);
        // The slider range is the music stream's own index range, so slider progress is the volume
        // index itself.
        volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Set before the listener is attached, so this first value neither changes the volume nor
        // redraws the display.
        volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                vib.vibrate(20);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
                // The slider writes straight to the system music volume; FLAG_PLAY_SOUND asks the
                // system to play its feedback sound on each step.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, AudioManager.FLAG_PLAY_SOUND);
                setDisplay(true);
            }
        });

        //Bass seek bar
        bass = (SeekBar) findViewById(R.id.bassSeekBar);
        // 1000 matches BassBoost's strength range, so the slider value is passed on unchanged as
        // the strength.
        bass.setMax(bassMax);
        bass.setProgress(mySettings.bbLevel);
        bass.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                vib.vibrate(20);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {

                mySettings.bbLevel = level;
                // A level of 0 turns the bass effect off, rather than keeping it on at zero
                // strength.
                mySettings.bbEnabled = (0 != mySettings.bbLevel);

                // Saving comes before checkService because the service reads its values back from
                // the saved settings.
                mySettings.saveBbSettings();
                setDisplay(false);
                checkNotification();
                checkService();

            }
        });

        // Applies the stored state at launch: shows the volume reading, sets or cancels the
        // notification and starts the service.
        updateBass();

        try {
            // Any exception while building the equalizer dialog is ignored, so the main screen
            // still opens, with the EQ button off instead of opening a half-built dialog.
            initEqDialog();
        } catch (Exception e) {
            findViewById(R.id.eqButton).setEnabled(false);
        }

        hfAds.onCreate();

        checkExternalDevice();
    }

    private void setSliders() {
        new SlidersTask().execute();
    }

    /**
     * Enables or disables every equalizer control to match the on/off state, dimming the drop
     * button to alpha 100 when off. It then updates the notification and service, since turning
     * the equalizer on or off changes both.
     */
    private void setEqInterface() {
        presets.setEnabled(mySettings.eqEnabled);
        dropButton.setEnabled(mySettings.eqEnabled);
        dropButton.getBackground().setAlpha(mySettings.eqEnabled ? 255 : 100);
        for (short i = 0; i < 5; i++) {
            ((SeekBar) eqDialog.findViewById(eqSliders[i])).setEnabled(mySettings.eqEnabled);
        }
        checkNotification();
        checkService();
    }

    private void initEqDialog() {

        eqDialog = new Dialog(this);
        eqDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        eqDialog.setContentView(R.layout.activity_equalizer);
        eqDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dropButton = (ImageView) eqDialog.findViewById(R.id.dropImageView);
        presets = (Spinner) eqDialog.findViewById(R.id.presetsSpinner);

        final Typeface sansitaOneFont = Typeface.createFromAsset(getAssets(), "SansitaOne.ttf");

        // This Equalizer is used only to read the band range, center frequencies and preset names
        // for the UI, and is released once they are read. The service applies the effect.
        final Equalizer equalizer = new Equalizer(0, 0);
        final short minLevel = equalizer.getBandLevelRange()[0];
        short maxLevel = equalizer.getBandLevelRange()[1];

        final ImageView eqOnOff = (ImageView) eqDialog.findViewById(R.id.eqOnOffImageView);
        eqOnOff.setImageResource(mySettings.eqEnabled ? R.drawable.on : R.drawable.off);
        eqOnOff.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mySettings.eqEnabled = !mySettings.eqEnabled;
                mySettings.saveEqSettings();
                eqOnOff.setImageResource(mySettings.eqEnabled ? R.drawable.on : R.drawable.off);
                vib.vibrate(30);
                setEqInterface();
            }
        });
        setEqInterface();

        // With the equalizer off, the spinner starts on Custom rather than on a stored preset.
        if (!mySettings.eqEnabled) {
            mySettings.eqPreset = 0; // restore manual
        }

        // Eq Sliders
        for (short i = 0; i < 5; i++) {
            // reset eq settings
            if (-1 == mySettings.eqLevels[i]) {
                // -1 marks a band with no stored level. It is replaced by the slider position for
                // 0 mB, so with a minimum of -1500 the band starts at 1500.
                mySettings.eqLevels[i] = 0 - minLevel;
                mySettings.saveEqSettings();
            }

            SeekBar seekBar = (SeekBar) eqDialog.findViewById(eqSliders[i]);
            // Sliders run from 0 to max - min, so slider progress is the band level minus the
            // minimum; a range of [-1500, 1500] gives 0 to 3000.
            seekBar.setMax(maxLevel - minLevel);
            seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    vib.vibrate(20);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
                    // Only drags by the user count, so when SlidersTask moves the sliders the
                    // settings are not overwritten and the mode does not switch to Custom.
                    if (fromUser) {
                        // Moving a slider while a preset is active turns the preset's current
                        // values into the Custom levels, the moved band included. Selecting
                        // spinner entry 0 then also runs the spinner's listener, which applies
                        // Custom again through the service.
                        if (0 != mySettings.eqPreset) { // copy custom
                            // save all in case we go back to custom
                            for (int j = 0; j < 5; j++) {
                                mySettings.eqLevels[j] = ((SeekBar) eqDialog.findViewById(eqSliders[j])).getProgress();
                            }
                            presets.setSelection(0);
                            mySettings.eqPreset = 0;
                        } else {
                            // The band index comes from the tag set on each slider just after its
                            // listener.
                            int band = (Integer) seekBar.getTag();
                            mySettings.eqLevels[band] = level;
                        }

                        mySettings.saveEqSettings();
                        checkService();
                    }
                }
            });
            seekBar.setTag((int) i);
        }

        //Labels
        for (short i = 0; i < 5; i++) {
            TextView tv = (TextView) eqDialog.findViewById(eqLabels[i]);
            // getCenterFreq returns milliHertz. 60000 becomes "60 Hz", and 3600000 becomes 3600
            // Hz, shown as "3 KHz" after integer division.
            int centerFrequency = equalizer.getCenterFreq(i) / 1000;//milliHz to Hz
            int hz = 1000;
            if (hz > centerFrequency) {
                tv.setText(String.valueOf(centerFrequency) + " Hz");
            } else {
                tv.setText(String.valueOf(centerFrequency / 1000) + " KHz");
            }
        }

        //Presets
        final short numberOfPresets = equalizer.getNumberOfPresets();

        final List<String> list = new ArrayList<String>();
        // "Custom" takes position 0, which shifts every preset name by one; the service undoes
        // this shift with eqPreset - 1.
        list.add("Custom");
        for (short n = 0; n < numberOfPresets; n++) {
            list.add(equalizer.getPresetName(n));
        }
        // Released only after the band range, centre frequencies and preset names have all been
        // read.
        equalizer.release();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list) {
            // The spinner's closed view gets the custom font at 22, in white and right-aligned;
            // drop-down rows only get the font.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(22.0f);
                ((TextView) v).setTypeface(sansitaOneFont);
                ((TextView) v).setTextColor(Color.parseColor("#FFFFFF"));
                ((TextView) v).setGravity(Gravity.RIGHT);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(sansitaOneFont);
                return v;
            }
        };
        dataAdapter.setDropDownViewResource(R.layout.drop_down_item);
        presets.setAdapter(dataAdapter);
        // The saved preset is selected before the listener is attached below.
        presets.setSelection(mySettings.eqPreset);
        presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mySettings.eqPreset = pos;
                mySettings.saveEqSettings();
                // The flag is cleared before the service is started, so SlidersTask waits for
                // checkBoost to write the levels for the new preset.
                MySettings.levelsReady = false;
                checkService();
                setSliders();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dropButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presets.performClick();
            }
        });

        //Close button
        Button eqCloseButton = (Button) eqDialog.findViewById(R.id.eqCloseButton);
        eqCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                vib.vibrate(30);
                eqDialog.dismiss();
                hfAds.showAppOfTheDay();
            }
        });

    }

    public void onEqButtonClick(View v) {
        vib.vibrate(30);
        // If building the dialog threw during onCreate, the EQ button was disabled, so this is not
        // reached with a missing dialog.
        eqDialog.show();
    }

    private void initDisplay() {
        level = (TextView) findViewById(R.id.levelTextView);
        levelType = (TextView) findViewById(R.id.typeTextView);
    }

    /**
     * true shows the volume; for example, 7 of 15 gives "7/15" and a wheel of (int)(360 × 7/15) =
     * 168. false shows bass as bbLevel / 10 in whole percent; 555 gives "55%" and (int)(55 × 3.6)
     * = 198.
     */
    private void setDisplay(boolean volume) {

        if (volume) {
            level.setText(audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            levelType.setText("VOL.");

            float perc = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            pw.setProgress((int) (360 * perc));
        } else {
            level.setText(mySettings.bbLevel == 0 ? "off" : mySettings.bbLevel / 10 + "%");
            levelType.setText("BASS");
            pw.setProgress((int) (mySettings.bbLevel / 10 * 3.6));
        }

    }

    private void updateBass() {
        bass.setProgress(mySettings.bbLevel);
        setDisplay(true);
        checkNotification();
        checkService();
    }

    /**
     * A fixed notification id means each call updates the one notification rather than adding
     * another. Cancelling all of them once both effects are off removes it.
     */
    private void checkNotification() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (!mySettings.bbEnabled && !mySettings.eqEnabled) {
            notificationManager.cancelAll();
        } else {

            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(largeIcon)

                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setContentTitle("Easy Sound Booster")
                            .setContentText("Booster enabled")
                            .setStyle(new NotificationCompat.BigTextStyle().bigText("Booster enabled"))
                            .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

            Intent resultIntent = new Intent(getBaseContext(), StartActivity.class);
            // Tapping the notification opens StartActivity.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);

            int notificationId = 710927;
            notificationManager.notify(notificationId, mBuilder.build());
        }
    }

    private void checkService() {
        // Starting a service that is already running only delivers another start command, so each
        // call triggers one more checkBoost pass.
        startService(new Intent(this, BassBoosterEqService.class));
    }

    @Override
    public void onBackPressed() {
        // The ads helper is given the rater and decides whether the normal back action runs.
        if (hfAds.onBackPressed(appRater))
            super.onBackPressed();
    }

    @Override
    public void onResume() {

        super.onResume();
        hfAds.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();
        hfAds.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private void initPopupDialog() {
        popupDialog = new Dialog(this, R.style.CustomAlertDialog);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.popup_dialog);
        TextView tv = (TextView) popupDialog.findViewById(R.id.textView1);
        tv.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));
        // Loading the ads helper is tied to the popup's dismissal, so it runs however the popup is
        // closed.
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hfAds.loadAppNext();
            }
        });

        Button gotItButton = (Button) popupDialog.findViewById(R.id.gotItButton);
        gotItButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        Button stopItButton = (Button) popupDialog.findViewById(R.id.stopItButton);
        stopItButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved so that checkExternalDevice never shows the popup again.
                mySettings.showPopupDialog = false;
                mySettings.savePopupDialogSettings();
                popupDialog.dismiss();
            }
        });

    }

    protected void checkExternalDevice() {

        AudioManager objAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The popup is shown only when no wired headset is connected and the user has not turned
        // it off. In that case loadAppNext runs when the popup closes; otherwise it runs after a
        // 1000 ms delay.
        if (!objAudioManager.isWiredHeadsetOn() && mySettings.showPopupDialog) { //No wired headset
            initPopupDialog();
            popupDialog.show();
        } else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hfAds.loadAppNext();
                }
            }, 1000);
    }

    /**
     * Refreshes the equalizer sliders once the service has applied a preset. doInBackground spins
     * off the UI thread until MySettings.levelsReady is true. onPostExecute then runs on the UI
     * thread and copies eqCurrentLevels into the five sliders; these calls are not from the user,
     * so the slider listeners save nothing.
     */
    private class SlidersTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // wait until the service has applied the levels
            while (!MySettings.levelsReady) {
            }

            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Integer result) {

            for (short i = 0; i < 5; i++) {
                SeekBar seekBar = (SeekBar) eqDialog.findViewById(eqSliders[i]);
                seekBar.setProgress(MySettings.eqCurrentLevels[i]);
            }
        }
    }

}
