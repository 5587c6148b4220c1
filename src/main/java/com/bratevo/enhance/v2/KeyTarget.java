/*
 * The focused window a pen press was aimed at: the window's identity, the focus epoch (one step per
 * focus change) and the configuration revision when the press began, with the window's package.
 * matches compares the identity triple and ignores the package.
 */
package com.bratevo.enhance.v2;

record KeyTarget(int window, long focusEpoch, long revision, String pkg) {
    boolean matches(int window, long focusEpoch, long revision) {
        return this.window == window && this.focusEpoch == focusEpoch && this.revision == revision;
    }
}
