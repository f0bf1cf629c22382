package com.obmetra.globle.age.scanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Network check and store links used by the home screen.
 */
public class RatingClass {

	/**
	 * True when the active network is connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = connectivity_manager.getActiveNetworkInfo();
		return network_info != null && network_info.isConnected();
	}

	/**
	 * Opens this app's store listing: the store app's market: URI first, the web listing when no
	 * activity handles it.
	 */
	public static void RateApp(Activity activity) {
		String pakage_name = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pakage_name)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.rate_url + pakage_name)));
		}
	}

	public static void GoToApp(Activity activity, String app_link) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app_link)));
	}
}
