/*
 * Only declares ProximityDirector, through which a screen says whether proximity should act and
 * hears when tracking changes.
 */
package com.selsafen.utils.keyguard;

/** Holds the interface through which a screen tells whether the proximity sensor should act. */
public class CallProximityManager {

    public interface ProximityDirector {
        boolean shouldActivateProximity();

        void onProximityTrackingChanged(boolean acquired);
    }
}
