// Stand-in for system_server's com.android.server.LocalServices: the registry of in-process service
// interfaces (addService, getService). The example host defines it in system_server's own class
// loader (android-all holds a class of the same name), so each run starts with an empty registry.
package com.android.server;

import java.util.HashMap;
import java.util.Map;

public final class LocalServices {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    private LocalServices() {}

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public static synchronized <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }
}
