/*
 * One stroke at a time: the host whose DOWN began the session owns it until its UP or CANCEL ends
 * it. Another host's DOWN is refused meanwhile; the owner may begin again.
 */
package com.bratevo.enhance.v2;

final class WritingAudioSession {
    private String owner;

    synchronized boolean begin(String host, WritingAudioProfile profile) {
        if (host == null || profile == null || (owner != null && !owner.equals(host))) return false;
        owner = host;
        return true;
    }

    synchronized boolean owns(String host) { return owner != null && owner.equals(host); }

    synchronized void end(String host) { if (owns(host)) owner = null; }

    synchronized void clear() { owner = null; }
}
