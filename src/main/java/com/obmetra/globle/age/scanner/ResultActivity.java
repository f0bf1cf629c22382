/*
 * Shows the user's estimated age from AppHelper's static fields beside their name and photo, and
 * picks a message by comparing that estimate with the entered age. Share renders the result layout
 * to a bitmap, writes it as a JPEG into a folder on external storage, tells the media scanner, and
 * opens a share chooser with a file URI. Home and back both go through OpenAd, which shows a
 * loaded interstitial first. Closing the ad, or having none ready, leads to HomeScreen, which
 * finishes the earlier screens held in static fields and then this one.
 */
package com.obmetra.globle.age.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ResultActivity extends Activity {

	/**
	 * Set in setview and nulled in onDestroy, so it is non-null only while this screen exists.
	 */
	public static Activity result_activity;

	TextView txt_name, txt_age, txt_detail;
	TextView lbl_header, lbl_name, lbl_age;
	Button btn_share, btn_home;
	String name, age, detail_message;
	Typeface font_type;

	RelativeLayout rel_final_layout;
	CircularImageView img_user;

	AdRequest banner_adRequest, interstial_adRequest;
	AdView admob_banner_view;
	private InterstitialAd admob_interstitial;

	Bitmap bmp_result;
	/**
	 * Public and static, yet assigned only in SaveImage, so it stays null until the first share.
	 */
	public static String TEMP_PHOTO_FILE;
	String save_location, save_image_path;
	String create_date, create_time;
	SimpleDateFormat sdf, sdt;
	SimpleDateFormat df;
	String current_date;
	Date current_datetime;

	String TAG = "ResultActivity ::";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which setview calls, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setview();
	}

	private void setview() {
		setContentView(R.layout.activity_result);

		// Kept static so other screens can reach and finish this activity; cleared in onDestroy.
		result_activity = this;

		font_type = Typeface.createFromAsset(getAssets(), AppHelper.font_path);

		// This must follow setContentView, because LoadAd looks up the banner view in the inflated
		// layout.
		LoadAd();

		lbl_header = (TextView) findViewById(R.id.result_lbl_header);
		lbl_name = (TextView) findViewById(R.id.result_lbl_name);
		lbl_age = (TextView) findViewById(R.id.result_lbl_age);
		txt_name = (TextView) findViewById(R.id.result_txt_name);
		txt_age = (TextView) findViewById(R.id.result_txt_age);
		txt_detail = (TextView) findViewById(R.id.result_txt_detail);
		btn_share = (Button) findViewById(R.id.result_btn_share);
		btn_home = (Button) findViewById(R.id.result_btn_home);

		img_user = (CircularImageView) findViewById(R.id.result_user_image);

		rel_final_layout = (RelativeLayout) findViewById(R.id.result_final_layout);

		lbl_header.setTypeface(font_type);
		lbl_name.setTypeface(font_type);
		lbl_age.setTypeface(font_type);
		txt_name.setTypeface(font_type);
		txt_age.setTypeface(font_type);
		txt_detail.setTypeface(font_type);
		btn_share.setTypeface(font_type);
		btn_home.setTypeface(font_type);

		// Without a bitmap, the image view keeps whatever the layout defines.
		if (AppHelper.user_bitmap != null)
			img_user.setImageBitmap(AppHelper.user_bitmap);

		// trim throws a NullPointerException if user_name is null.
		name = String.valueOf(AppHelper.user_name.trim());
		age = String.valueOf(AppHelper.final_age);

		// For example, a final_age of 30 against a user_age of 25 selects the "Older" message.
		if (AppHelper.final_age > AppHelper.user_age)
			detail_message = "Your Face Shows you Look Older\nThan Your Age.";
		else if (AppHelper.final_age < AppHelper.user_age)
			detail_message = "Your Face Shows you Look Younger\nThan Your Age.";
		else
			detail_message = "Your Face Shows you Look Same\nAs Your Age.";

		txt_name.setText(name);
		txt_age.setText(age);

		txt_detail.setText(detail_message);

		btn_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The animation is only started, so ShareResult runs at once rather than after it
				// finishes.
				Animation objAnimation = AnimationUtils.loadAnimation(
						ResultActivity.this, R.anim.viewpush);
				v.startAnimation(objAnimation);
				ShareResult();
			}
		});

		btn_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation objAnimation = AnimationUtils.loadAnimation(
						ResultActivity.this, R.anim.viewpush);
				v.startAnimation(objAnimation);
				OpenAd();
			}
		});

	}

	private void LoadAd() {
		// Banner Ad
		admob_banner_view = (AdView) findViewById(R.id.banner_ad);
		banner_adRequest = new AdRequest.Builder().build();
		admob_banner_view.loadAd(banner_adRequest);

		// Interstitial Ad
		admob_interstitial = new InterstitialAd(this);
		admob_interstitial.setAdUnitId(AppHelper.admob_interstial_ad_unit);

		// Only onAdClosed acts. A failed load leaves isLoaded false, and OpenAd then goes straight
		// to HomeScreen.
		admob_interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				// Navigation is deferred until the ad is dismissed.
				HomeScreen();
			}

		});

		// Loading starts when the screen is built, so the ad may be ready by the time the user
		// presses home or back.
		admob_interstitial.loadAd(new AdRequest.Builder().build());
	}

	protected void ShareResult() {
		if (rel_final_layout != null) {
			rel_final_layout.buildDrawingCache(false);
			// Disabling the drawing cache discards any earlier capture, so re-enabling and
			// rebuilding below renders the layout's current content.
			rel_final_layout.setDrawingCacheEnabled(false);
		}

		rel_final_layout.setDrawingCacheEnabled(true);
		rel_final_layout.buildDrawingCache(true);

		bmp_result = rel_final_layout.getDrawingCache();

		// SaveImage sets save_image_path, which the share intent below reads. If saving throws,
		// the path keeps its earlier value, or null on a first share.
		SaveImage();

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file:///" + save_image_path));

		startActivity(Intent.createChooser(share, "Share Image via"));

	}

	private void SaveImage() {
		try {

			Bitmap bitmap = bmp_result;

			GetDateTime();

			// Because the name is fixed, each share overwrites the same file.
			TEMP_PHOTO_FILE = "share_image.jpg";

			save_location = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + AppHelper.folder_name;
			File dir = new File(save_location);

			if (!dir.exists())
				dir.mkdirs();

			File file = new File(dir, TEMP_PHOTO_FILE);

			save_image_path = file.toString();

			OutputStream fOut = new FileOutputStream(file);

			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
					bitmap.getHeight(), true);

			// A quality of 100 asks for the least JPEG compression.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();

			// On API 19 and above only the one file is scanned; older versions get a media-mounted
			// broadcast for the file URI instead.
			if (Build.VERSION.SDK_INT >= 19) {
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f1 = new File(dir, TEMP_PHOTO_FILE);
				Uri contentUri = Uri.fromFile(f1);
				mediaScanIntent.setData(contentUri);
				this.sendBroadcast(mediaScanIntent);
			} else {
				File f1 = new File(dir, TEMP_PHOTO_FILE);
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.fromFile(f1)));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats the current time, parses it back, and splits it into date and time strings.
	 * create_time is then overwritten with a 12-hour time from the platform DateFormat, so 14:30
	 * ends up as "02:30 PM".
	 */
	private void GetDateTime() {
		try {
			Calendar c = Calendar.getInstance();
			System.out.println("Current time => " + c.getTime());

			df = new SimpleDateFormat("dd-MM-yyyy HH:mm aa");
			current_date = df.format(c.getTime());

			current_datetime = df.parse(current_date);

			sdf = new SimpleDateFormat("dd-MM-yyyy");
			sdt = new SimpleDateFormat("HH:mm aa");

			create_date = sdf.format(current_datetime);
			create_time = sdt.format(current_datetime);

			String date_format = "hh:mm aaa";
			create_time = (String) DateFormat.format(date_format,
					Calendar.getInstance().getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Other screens check this reference, so they see null once this screen is gone.
		result_activity = null;
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never closes the screen directly; it follows the same
		// ad-then-home path as the home button.
		OpenAd();
	}

	private void OpenAd() {
		// Show interstial ad
		if (admob_interstitial != null) {
			if (admob_interstitial.isLoaded()) {
				admob_interstitial.show();
			} else {
				HomeScreen();
			}
		} else {
			HomeScreen();
		}
	}

	protected void HomeScreen() {
		// Each static reference is null-checked before finish.
		if (EnterDetailActivity.enter_detail_activity != null) {
			EnterDetailActivity.enter_detail_activity.finish();
		}
		if (ScanActivity.scan_activity != null) {
			ScanActivity.scan_activity.finish();
		}
		finish();
		// Called right after finish so the slide animations apply to this exit.
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}

}
