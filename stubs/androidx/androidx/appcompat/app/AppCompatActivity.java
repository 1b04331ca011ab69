// Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR that needs Android's
// Gradle plug-in): a framework Activity whose support action bar is the framework's action bar.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
