/*
 * Decides whether to show a rate-the-app dialog, and shows it. Its counters and flags live in the
 * "apprater" SharedPreferences, so they last across launches. doRate raises the launch count and
 * checks it, and the time since the stored prompt time, against the two thresholds, then calls
 * showRateDialog once both are met. The dialog's rate button opens the store page and stores the
 * flag that makes doRate return true at once from then on.
 */
package hundred.five.easysoundbooster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppRater {
    /**
     * Both thresholds are zero, so the first doRate call on a new instance already shows the
     * dialog.
     */
    private final static int DAYS_UNTIL_PROMPT = 0; //Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 0; //Min number of launches
    private Context context;
    private SharedPreferences prefs;
    /**
     * Held only in memory, so it limits the prompt to once per AppRater instance; a new instance
     * can prompt again unless "dontshowagain" is stored.
     */
    private Boolean showDialog = true;

    public AppRater(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("apprater", 0);
    }

    /**
     * Returns false when this call stopped short of the launch threshold or showed the dialog, and
     * true otherwise. With zero thresholds, the first call raises the stored count to 1, finds 0 >
     * 1 false and 1 >= 0 true, shows the dialog and returns false; a second call on the same
     * instance returns true.
     */
    public Boolean doRate() {
        if (!showDialog || prefs.getBoolean("dontshowagain", false)) {
            return true;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        // The count is committed before any early return, so every call that gets past the first
        // check counts as a launch.
        editor.commit();

        // Get date of first launch
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

        // Wait at least n launches before opening
        if (LAUNCHES_UNTIL_PROMPT > launch_count) {
            return false;
        }

        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The product is computed in int, which holds up to 24 days (24 × 86,400,000 =
            // 2,073,600,000 ms).
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {

                showRateDialog(editor);

                // Overwriting the stored time on each prompt makes any day threshold count from
                // the last prompt, not the first launch.
                editor.putLong("date_firstlaunch", System.currentTimeMillis());
                editor.commit();
                showDialog = false;

                return false;
            }
        }

        return true;
    }

    public void showRateDialog(final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog);

        Button iLoveItButton = (Button) dialog.findViewById(R.id.i_love_it);
        iLoveItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                dialog.dismiss();
            }
        });

        Button maybeLaterButton = (Button) dialog.findViewById(R.id.maybe_later);
        maybeLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored here, so a later AppRater instance will show the dialog again.
                dialog.dismiss();
            }
        });

        Button another_cool_app_btn = (Button) dialog.findViewById(R.id.another_cool_app_btn);
        another_cool_app_btn.setVisibility(View.GONE);

        dialog.show();
    }
}
