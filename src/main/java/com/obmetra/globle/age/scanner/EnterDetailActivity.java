/*
 * Shows a full-screen form that collects a name and an age, checks them, stores them in
 * AppHelper's static fields and then opens ScanActivity. onCreate builds the screen through
 * setview, which applies the shared font, starts a banner ad request and wires the done button to
 * DoneProcess. DoneProcess runs every check before deciding, so both fields can show errors at
 * once. Only when all checks pass does it write the values and call ScanScreen, which clears the
 * form before navigating. Back navigation goes through OpenAd, which shows the interstitial when
 * one is loaded and otherwise finishes with a slide transition.
 */
package com.obmetra.globle.age.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class EnterDetailActivity extends Activity{

    String TAG="EnterDetailActivity ::";
    TextView lbl_name,lbl_age;
    EditText et_name,et_age;
    Button btn_done;
    /**
     * Static reference to the running instance, reassigned in setview each time the layout is set.
     */
    public static Activity enter_detail_activity;
    Typeface font_type;
    AdView admob_banner_view;
    AdRequest banner_adRequest;
    private InterstitialAd admob_interstitial;
    AdRequest interstial_adRequest;

   String name,age;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which setview calls
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setview();


    }


    private void setview() {

        setContentView(R.layout.activity_enter_detail);
        enter_detail_activity=EnterDetailActivity.this;
        font_type= Typeface.createFromAsset(getAssets(), AppHelper.font_path);

        LoadAd();

        lbl_name=(TextView)findViewById(R.id.enter_detail_lbl_name);
        lbl_age=(TextView)findViewById(R.id.enter_detail_lbl_age);

        et_name=(EditText)findViewById(R.id.enter_detail_et_name);
        et_age=(EditText)findViewById(R.id.enter_detail_et_age);

        btn_done=(Button)findViewById(R.id.enter_detail_btn_done);

        lbl_name.setTypeface(font_type);
        lbl_age.setTypeface(font_type);

        et_name.setTypeface(font_type);
        et_age.setTypeface(font_type);
        btn_done.setTypeface(font_type);

        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation obj_ani = AnimationUtils.loadAnimation(EnterDetailActivity.this, R.anim.viewpush);
                v.startAnimation(obj_ani);

                DoneProcess();
            }
        });
    }


    private void LoadAd() {

        admob_banner_view = (AdView)findViewById(R.id.banner_ad);
        banner_adRequest = new AdRequest.Builder().build();
        admob_banner_view.loadAd(banner_adRequest);
    }


    protected void DoneProcess()
    {

        boolean cancel=false;
        // Holds the last field that failed a check, so when both fields are bad the age field gets
        // focus, because its checks run later.
        View focusView=null;


        name=et_name.getText().toString().trim();
        age=et_age.getText().toString().trim();



        if (TextUtils.isEmpty(name)) {

            et_name.setError(getString(R.string.error_field_required));
            focusView = et_name;
            cancel = true;

        }
        if (TextUtils.isEmpty(age)) {

            et_age.setError(getString(R.string.error_field_required));
            focusView = et_age;
            cancel = true;

        }

        // Caps the age at two characters, so 42 passes and 105 is rejected. An empty age has
        // already failed above and has length 0 here.
        if (age.length() > 2) {

            et_age.setError("Age must be two digit");
            focusView = et_age;
            cancel = true;

        }

        if (cancel) {
            focusView.requestFocus();
        }
        else
        {
            // Parsing happens only after every check has passed.
            int user_age=Integer.parseInt(age.trim());
            AppHelper.user_name=name;
            AppHelper.user_age=user_age;

            ScanScreen();
        }
    }


    protected void ScanScreen() {

        // The fields are cleared before leaving, so the form is empty when the user comes back to
        // this activity.
        EmptyField();
        Intent obj_intent=new Intent(EnterDetailActivity.this,ScanActivity.class);
        startActivity(obj_intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void EmptyField() {

        et_name.setText("");
        et_age.setText("");

        et_name.requestFocus();
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        OpenAd();
    }

    private void OpenAd() {

        // When there is no interstitial, or it has not finished loading, the activity finishes
        // directly instead of showing an ad.
        if(admob_interstitial !=null)
        {
            if(admob_interstitial.isLoaded())
            {
                admob_interstitial.show();
            }
            else
            {
                BackScreen();
            }
        }
        else
        {
            BackScreen();
        }
    }

    private void BackScreen() {
        EnterDetailActivity.this.finish();
        // Uses the reverse of the slide animation that ScanScreen plays when moving forward.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
