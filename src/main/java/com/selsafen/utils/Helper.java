/*
 * Provides static utilities: requesting missing runtime permissions, fetching an account balance
 * over HTTP using stored credentials, finding a non-loopback local IP address, picking a random
 * port, and holding a process-wide Wi-Fi lock. getBalance reads its URL and credentials from the
 * default shared preferences of MainActivity.mContext, so that context must be set before the
 * call. wifiLock and wifiUnlock share one static lock that is created on first use and is not
 * reference counted.
 */
package com.selsafen.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.keyguard.KeyguardWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Helper {

	/**
	 * This request code is passed to requestPermissions and comes back in the activity's
	 * permission-result callback, which lets the caller recognise the answer.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 106;

	private static WifiManager.WifiLock wifiLock;


	/**
	 * Returns true only when all three permissions are already granted. Otherwise it requests just
	 * the missing ones and returns false at once, and the user's answer arrives later through the
	 * activity's result callback.
	 */
	public static boolean checkAndRequestPermissions(Context context,Activity activity) {
		boolean returnValue = true;
		int permissionReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
		int permissionRecordAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
		int permissionReadPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

		List<String> listPermissionsNeeded = new ArrayList<>();
		if (permissionReadContacts != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
		}
		if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		}
		if (permissionReadPhoneState != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(
					new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * Blocks the calling thread for up to 20 seconds to connect and 20 seconds to read. Any
	 * exception, including a malformed or empty URL, leaves the result as "$:".
	 */
	public static String getBalance() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mContext);
		final String balanceUrl = prefs.getString(MainActivity.BALANCEURL,"").trim();
		String code = prefs.getString(SettingsActivity.OPCODE, "").trim();
		String pin = prefs.getString(SettingsActivity.PREF_USERNAME, "").trim();
		String password = prefs.getString(SettingsActivity.PREF_PASSWORD, "").trim();

		String balance="$:";
		try{
			// Builds a JSON-like body with the code unquoted and the pin and password in single
			// quotes. For example, code 12, pin a and password b give
			// {code:12,pin:'a',password:'b'}.
			String content = "{" + "code:" + code + "," + "pin:'" + pin
					+ "'," + "password:'" + password + "'}";
			// Base64.DEFAULT adds line breaks and a trailing newline. URL-encoding afterwards
			// keeps the newline and the +, / and = characters intact as one form value.
			String key = "key=" + URLEncoder.encode(Base64.encodeToString(content.getBytes(), Base64.DEFAULT), "UTF-8");
			byte[] postData = key.getBytes();
			// After URL-encoding the key is all ASCII, so its byte count equals its character
			// count and is a correct Content-Length.
			int postDataLength = postData.length;


			HttpURLConnection connection = (HttpURLConnection) new URL(
					balanceUrl).openConnection();
			connection.setDoOutput(true);
			// Redirects are not followed, so a 3xx response lands in the non-200 branch and
			// returns "$:".
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			connection.setUseCaches(false);

			// send POST output.
			DataOutputStream printout = new DataOutputStream(
					connection.getOutputStream());
			printout.write(postData);
			printout.close();
			if (connection.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				// Only the first response line is read and Base64-decoded. The decoded bytes are
				// turned into text using the platform default charset.
				String data = reader.readLine();
				reader.close();
				byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
				balance = new String(decodedBytes);
				// Results of 16 characters or fewer get a "$ " prefix, so "12.50" becomes "$
				// 12.50". Longer text is returned unchanged.
				if(balance.length()<=16){
				balance="$ "+balance;}

			} else {
				balance="$:";
			}
			connection.disconnect();
		}catch(Exception e){

		}

		return balance;
	}

	public static String getIPAddress(boolean useIPv4) {
		String addr = "127.0.0.1";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress inetAddress : addrs) {
					if (!inetAddress.isLoopbackAddress()) {
						String sAddr = inetAddress.getHostAddress();

						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop IPv6 zone index
								return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		} catch (Exception e) {} // exceptions are ignored

		return addr;
	}

	/**
	 * Returns the first non-loopback address whose text is 15 characters or fewer, the length of
	 * the longest dotted IPv4 form. A short IPv6 text such as "fe80::1" also passes this test. If
	 * nothing qualifies it returns the last non-loopback address seen, or "" when there is none.
	 */
	public static String getLocalIPAddress1() {
		String ipaddress="";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ipaddress=inetAddress.getHostAddress().toString();
						if(ipaddress.length()<=15) {
							return ipaddress;
						}

					}
				}
			}

		} catch (SocketException ex) {
		}

		return ipaddress;
	}

	/**
	 * Math.random is in [0,1), so the cast gives 0 to 9999 and the result lies between 20000 and
	 * 29999 inclusive.
	 */
	public static int getRandomPortNumber() {

		int rndnum = (int) (Math.random() * 10000);

		rndnum = 20000 + rndnum;
		return rndnum;
	}

	/**
	 * Creates the shared lock once, choosing high-performance mode when
	 * KeyguardWrapper.isCompatible(9) is true. It acquires the lock only while the supplicant
	 * state maps to OBTAINING_IPADDR or CONNECTED, so calling it while Wi-Fi is down acquires
	 * nothing.
	 */
	static public void  wifiLock( Context context) {
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		if (wifiLock == null) {
			wifiLock = manager.createWifiLock( KeyguardWrapper.isCompatible(9)?
					WifiManager.WIFI_MODE_FULL_HIGH_PERF:
					WifiManager.WIFI_MODE_FULL ,"com.csipsimple.InCallLock");
			// Because the lock is not reference counted, repeated acquires need only one release.
			wifiLock.setReferenceCounted(false);
		}


		WifiInfo connectionInfo = manager.getConnectionInfo();
		if (connectionInfo != null) {
			NetworkInfo.DetailedState networkState = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
			if (networkState == NetworkInfo.DetailedState.OBTAINING_IPADDR || networkState == NetworkInfo.DetailedState.CONNECTED) {
				if (!wifiLock.isHeld()) {
					wifiLock.acquire();
				}
			}
		}
	}

	/**
	 * Does nothing if wifiLock was never called or the lock is not currently held.
	 */
	static public void wifiUnlock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

}
