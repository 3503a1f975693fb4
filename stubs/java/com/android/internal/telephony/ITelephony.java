/*
 * Stand-in for the platform's hidden ITelephony binder interface as it was before Android P (SDK
 * 35's copy no longer has endCall/silenceRinger). CallReject's reject() uses it before P only; its
 * mute() calls silenceRinger on every version, and on P and later, where the class loaded at run time
 * lacks that method, mute() ends in its catch block. On a device the framework's own class is loaded
 * instead.
 */
package com.android.internal.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {
    boolean endCall() throws RemoteException;

    void silenceRinger() throws RemoteException;

    abstract class Stub extends android.os.Binder implements ITelephony {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";

        public static ITelephony asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITelephony ? (ITelephony) local : null;
        }
    }
}
