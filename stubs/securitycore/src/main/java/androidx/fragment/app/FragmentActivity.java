// Stand-in for the settings host's androidx.fragment.app.FragmentActivity. A host activity runs in
// the host's own package, so its base context is com.miui.securitycore's (resources, package
// name), which a run installs from the stand-in host's resource APK.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this);

    @Override protected void attachBaseContext(Context base) {
        try {
            super.attachBaseContext(base.createPackageContext("com.miui.securitycore", 0));
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    public FragmentManager getSupportFragmentManager() { return fragments; }
}
