/*
 * The core binder BrateVoService hands to plugins (CORE_READY). Each call carries the interface
 * token and one Bundle and nothing after it; the caller's uid goes with the Bundle to the service,
 * which checks it. onTransact returns the service's answer, so a refused call reads as false.
 * A binder whose service has been destroyed refuses everything.
 */
package com.bratevo.enhance.v2;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

final class WritingAudioBinder extends Binder {
    static final String DESCRIPTOR = "com.bratevo.enhance.v2.WritingAudio.v1";
    static final int REGISTER = FIRST_CALL_TRANSACTION;
    static final int UNREGISTER = FIRST_CALL_TRANSACTION + 1;
    static final int EVENT = FIRST_CALL_TRANSACTION + 2;

    private final BrateVoService service;

    WritingAudioBinder(BrateVoService service) { this.service = service; }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < REGISTER || code > EVENT || BrateVoService.active() != service) return false;
        int callerUid = Binder.getCallingUid();
        try {
            data.enforceInterface(DESCRIPTOR);
            Bundle body = data.readBundle(getClass().getClassLoader());
            if (body == null || data.dataAvail() != 0) return false;
            if (code == REGISTER) return service.registerPlugin(callerUid, body);
            if (code == UNREGISTER) return service.unregisterPlugin(callerUid, body);
            return service.acceptEvent(callerUid, body);
        } catch (Throwable error) {
            return false;
        }
    }
}
