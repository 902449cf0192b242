/*
 * Holds app-wide static state: preference key names, plus the live booster flags and multipliers
 * that GenericAudio reads for each sample.
 */
package com.selsafen.ui2;

import android.content.Intent;

/**
 * The static settings the app reads. It is no screen: SettingsPreferenceActivity edits the stored
 * values. Keys that StartActivity also names hold the same strings.
 */
public class SettingsActivity {

    public static Intent service;
    public static String fetch_opcode = null;
    /** The opcode is stored already prefixed and submitted again on re-login, so this stays empty. */
    public static String PREFIX = "";
    public static Boolean LOG = false;

    /**
     * These fields hold key names, not the stored values.
     */
    public static String OPCODE = "opcode";
    public static String PREF_USERNAME = "userName_preference";
    public static String PREF_PASSWORD = "userName_password";
    public static String PREF_DISP_NAME = "display_name";
    public static String PREF_HOST = "user_host";

    public static String Enable_mic_Vol_Booster = "enable_mic_vol_booster";
    public static String Enable_spk_Vol_Booster = "enable_spk_vol_booster";
    public static String MIC_VOLUME = "mic_volume";
    public static String SPK_VOLUME = "spk_volume";

    /**
     * GenericAudio multiplies each sample by volume_boost or spk_volume_boost only while the
     * matching flag is true; at the default 1.1, a sample of 1000 becomes 1100.
     */
    public static boolean enable_mic_vol_boost = false;
    public static boolean enable_spk_vol_boost = false;
    public static double volume_boost = 1.1;
    public static double spk_volume_boost = 1.1;
}
