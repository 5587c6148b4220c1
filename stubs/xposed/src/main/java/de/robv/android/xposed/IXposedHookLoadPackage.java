// Stand-in for the Xposed framework API (which no registry serves), written for this project's
// runs and tests. Only what the project's code uses.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** Entry point a module implements; called once per loaded package. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
