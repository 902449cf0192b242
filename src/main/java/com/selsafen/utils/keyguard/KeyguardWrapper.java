/*
 * Wraps one KeyguardLock tagged "SipCall": lock() disables the keyguard and unlock() re-enables
 * it. Each getKeyguardManager call makes a new lock, so both calls must go through the same
 * instance.
 */
package com.selsafen.utils.keyguard;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

/** Takes the keyguard lock during a call, so the screen is not locked over it, and gives it back. */
public class KeyguardWrapper {

    private final KeyguardManager.KeyguardLock keyguardLock;

    private KeyguardWrapper(Activity activity) {
        KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = manager.newKeyguardLock("SipCall");
    }

    public static KeyguardWrapper getKeyguardManager(Activity activity) {
        return new KeyguardWrapper(activity);
    }

    /**
     * True when the device's API level is at least api.
     */
    public static boolean isCompatible(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public void lock() {
        keyguardLock.disableKeyguard();
    }

    public void unlock() {
        keyguardLock.reenableKeyguard();
    }
}
