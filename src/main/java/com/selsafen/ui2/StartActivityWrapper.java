/*
 * Login screen for builds with a fixed opcode. It lets the parent's onCreate run in full,
 * including its auto-login decision, then hides the opcode field, fills it from the "op" meta-data
 * and saves that value under OPCODE, so the fixed opcode is already stored the next time the
 * screen starts.
 */
package com.selsafen.ui2;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

public class StartActivityWrapper extends StartActivity {
	
	/**
	 * Same key text as StartActivity.PREF_SEMIPLATINUM, which this static field hides.
	 */
	public static String PREF_SEMIPLATINUM = "semiplatinum";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 opcodeInput.setVisibility(View.GONE);
		 
		 try
		 {
			 PackageManager manager = getApplicationContext().getPackageManager();
			 ApplicationInfo info = manager.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			 Object value = info.metaData.get("op");
			 opcodeInput.setText(value.toString());
			 SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(this).edit();
			 editor1.putString(StartActivity.OPCODE, value.toString());
			 editor1.commit();
			 editor1.apply();
		 }
		 catch (PackageManager.NameNotFoundException e)
		 {
		 	e.printStackTrace();
		 }
	}	 
}
