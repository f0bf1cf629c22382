/*
 * Sets up a full-screen confirmation screen from a reused dialog layout, gives its header, message
 * and both buttons one font loaded from assets, and wires the two buttons. Yes only finishes this
 * screen and slides it out to the right. No starts a fresh home screen, then finishes this one and
 * slides the other way.
 */
package com.obmetra.globle.age.scanner.exit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obmetra.globle.age.scanner.AppHelper;
import com.obmetra.globle.age.scanner.HomeActivity;
import com.obmetra.globle.age.scanner.R;

/**
 * The exit screen that Back on home opens: Yes leaves the app, No goes back to home.
 */
public class ExitActivity extends Activity {

	TextView txt_header, txt_message;
	Button btn_yes, btn_no;
	Typeface font_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, since Android rejects window features requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_conform_playstore);
		font_type = Typeface.createFromAsset(getAssets(), AppHelper.font_path);

		txt_header = (TextView) findViewById(R.id.dialog_clear_txt_header);
		txt_message = (TextView) findViewById(R.id.dialog_clear_txt_message);
		btn_yes = (Button) findViewById(R.id.dialog_clear_btn_yes);
		btn_no = (Button) findViewById(R.id.dialog_clear_btn_no);
		txt_header.setTypeface(font_type);
		txt_message.setTypeface(font_type);
		btn_yes.setTypeface(font_type);
		btn_no.setTypeface(font_type);

		txt_header.setText(R.string.app_name);
		txt_message.setText("Are you sure you want to exit?");

		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});

		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home is started again rather than returned to, because home finishes itself when
				// it opens this screen, so nothing is left below it to go back to.
				startActivity(new Intent(ExitActivity.this, HomeActivity.class));
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}
}
