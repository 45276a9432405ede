/* Stand-in for androidx AppCompatActivity (not served here): the app's screens use only what
   android.app.Activity already has. */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike AndroidX, whose class brings a support action bar and
 * fragments.
 */
public class AppCompatActivity extends Activity {
}
