package hundred.five.easysoundbooster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher, also what the notification opens: opens MainActivity and finishes.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
