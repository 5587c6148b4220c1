// Stand-in for the Xposed framework API (which no registry serves), written for this project's
// runs and tests. Only what the project's code uses.
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

/** Holder of the data handed to IXposedHookLoadPackage.handleLoadPackage. */
public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
        public ApplicationInfo appInfo;
        public boolean isFirstApplication;
    }
}
