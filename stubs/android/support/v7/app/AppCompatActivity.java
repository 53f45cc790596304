// Stand-in for the app-compat activity base class that commandCenter extends: a plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
