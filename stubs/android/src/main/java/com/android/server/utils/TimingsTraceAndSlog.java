// Stand-in for system_server's com.android.server.utils.TimingsTraceAndSlog: only the type of
// ActivityManagerService.systemReady's second parameter.
package com.android.server.utils;

public final class TimingsTraceAndSlog {
}
