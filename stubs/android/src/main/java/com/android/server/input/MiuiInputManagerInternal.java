// Stand-in for MIUI's com.android.server.input.MiuiInputManagerInternal in system_server: only the
// type under which MiuiInputManagerService publishes its LocalService.
package com.android.server.input;

public abstract class MiuiInputManagerInternal {
}
