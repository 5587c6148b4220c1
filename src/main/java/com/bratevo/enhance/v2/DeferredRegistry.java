/*
 * Writer requests that came in through WriterRegistryReceiver before BrateVoService existed. The
 * service's onCreate drains them once, checks each plugin and answers its host with CORE_READY.
 */
package com.bratevo.enhance.v2;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

final class DeferredRegistry {
    record Pending(String pluginPackage, String hostPackage, IBinder binder) {}

    private static final List<Pending> QUEUE = new ArrayList<>();

    private DeferredRegistry() {}

    static synchronized void add(String pluginPackage, String hostPackage, IBinder binder) {
        QUEUE.add(new Pending(pluginPackage, hostPackage, binder));
    }

    /** Hands over the queued requests and empties the queue. */
    static synchronized List<Pending> drain() {
        List<Pending> out = new ArrayList<>(QUEUE);
        QUEUE.clear();
        return out;
    }
}
