package hundred.five.tools.ads;

import android.app.Activity;

import hundred.five.easysoundbooster.AppRater;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads. Only the back key does
 * real work, handing on to the rate prompt.
 */
public class HfAds {

    public interface OnSplashClose {
        void onSplashClose();
    }

    public HfAds(Activity activity, OnSplashClose onSplashClose) {
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void showAppOfTheDay() {
    }

    public void loadAppNext() {
    }

    /**
     * Returns true when the activity may leave: the rate prompt was not shown on this call.
     */
    public boolean onBackPressed(AppRater appRater) {
        return appRater.doRate();
    }
}
