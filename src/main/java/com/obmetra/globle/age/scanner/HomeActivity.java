/*
 * Runs the home screen: a banner ad, a Start button that may first show a preloaded interstitial
 * before opening EnterDetailActivity, a rate button, and the back key, which opens ExitActivity.
 * When online, AdDataFetch posts this app's package name to a server in the background, parses the
 * ads it returns, picks up to two of them at random, and sends message 0 to data_handler. The
 * handler then lays out those ads in a grid and starts GetMarketAppTask, which loads a list of
 * other apps and sends message 1 so one of them is shown at random in the top banner. Background
 * threads fill the shared lists, and views are only touched from the handler on the UI thread.
 */
package com.obmetra.globle.age.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obmetra.globle.age.scanner.exit.ExitActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity{
	 
	  /**
	   * Set to the current instance in setview, so it holds the most recently created
	   * HomeActivity.
	   */
	  public static Activity home_activity=null;
	  GetMarketAppTask get_market_app_task;
	  String TAG="HomeActivity ::";
	  String app_pakage_name;
	  String app_name,app_pakage,app_icon_url;
	  TextView txt_ad_header,txt_ad_message,txt_top_app_name;
	  Button btn_ad_yes,btn_ad_no,btn_start,btn_rate_us;
	  HomeHeaderAppClass home_header_app_data;
	  /**
	   * Filled by GetMarketAppTask on a background thread, then read by data_handler case 1 and by
	   * the top banner's click listener; it is cleared at the start of each market fetch.
	   */
	  ArrayList<HomeHeaderAppClass> array_home_header_app=new ArrayList<HomeHeaderAppClass>();
	  DisplayImageOptions image_loader_options;
	  String ad_header;
	  String ad_message;
	  /**
	   * Index into array_home_header_app chosen in handler case 1; the top banner's click uses it
	   * to find which app to open.
	   */
	  int random_no;
	  Dialog ad_conform_dialog;
	  AdView admob_banner_view;
	  InterstitialAd admob_interstitial;
	  AdRequest banner_adRequest,interstial_adRequest;
	  protected ImageLoader imageLoader = ImageLoader.getInstance();
	  RelativeLayout rel_topapp;
	  ImageView img_top_app;
	  Typeface font_type;
	  
	/*Grid-Ad*/
		  ArrayList<TapToStartActivity.AdData> arrAdData = new ArrayList<TapToStartActivity.AdData>();
		  /**
		   * Replaced in AdDataFetch with up to two ads from arrAdData at distinct indices; this is
		   * the list the grid shows.
		   */
		  ArrayList<TapToStartActivity.AdData> arraydata = new ArrayList<TapToStartActivity.AdData>();
		  /**
		   * Indices into arrAdData already picked, used to reject duplicate draws.
		   */
		  ArrayList<Integer> rands;
		  GridView gridView;
		  RecordHolder recordHolder;
		  String responseText;
	/*Grid-Ad*/	  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which happens afterwards in
		// setview.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setview();
	}

	private void setview() {
		setContentView(R.layout.activity_home);
		home_activity=this;
		font_type=Typeface.createFromAsset(getAssets(),AppHelper.font_path);
		// The shared ImageLoader must be initialised before the handler or the grid adapter calls
		// displayImage.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		
		// One set of options serves both the banner icon and the grid icons, with the same
		// placeholder drawable for loading, empty URI and failure.
		image_loader_options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.exit_sample_loading)
		.showImageForEmptyUri(R.drawable.exit_sample_loading)
		.showImageOnFail(R.drawable.exit_sample_loading)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// Starts loading the interstitial early, so it has a chance to be ready by the time Start
		// is tapped.
		LoadAd();
		setUpBanner();
		
		// Both fetches depend on this check, because the market fetch is only started from handler
		// case 0. Offline, the grid stays empty and the top banner stays hidden as setUpBanner
		// left it.
		if(RatingClass.isOnline(this)) {
			new AdDataFetch().execute();
		}
		
		btn_start=(Button) findViewById(R.id.home_btn_start);
		btn_rate_us=(Button) findViewById(R.id.home_btn_rateus);
		btn_start.setTypeface(font_type);
		btn_rate_us.setTypeface(font_type);
		
		btn_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation objAnimation = AnimationUtils.loadAnimation(HomeActivity.this,
						R.anim.viewpush);
				v.startAnimation(objAnimation);
				LoadClickAd();
			}
		});
		
		btn_rate_us.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation objAnimation = AnimationUtils.loadAnimation(HomeActivity.this,
						R.anim.viewpush);
				v.startAnimation(objAnimation);
				RatingClass.RateApp(HomeActivity.this);
			}
		});
	}
	
	/**
	 * If the interstitial is ready it is shown, and its onAdClosed callback opens the next screen.
	 * Otherwise the next screen opens at once, so Start always leads on, either now or after the
	 * ad closes.
	 */
	protected void LoadClickAd() {
		if (admob_interstitial != null) {
			if (admob_interstitial.isLoaded()) {
				admob_interstitial.show();
			}
			else {
				StartScreen();
			}
		}
		else {
			StartScreen();
		}
	}
	
	private void setUpBanner() {
		rel_topapp=(RelativeLayout) findViewById(R.id.home_topapp_layout);
		img_top_app=(ImageView) findViewById(R.id.home_img_appicon);
		txt_top_app_name=(TextView) findViewById(R.id.home_txt_newapp);
		txt_top_app_name.setTypeface(font_type);
		// Hidden until handler case 1 finds an app that has an icon URL; a GONE view receives no
		// clicks, so the listener below runs only after app_pakage has been set.
		rel_topapp.setVisibility(View.GONE);
		img_top_app.setVisibility(View.GONE);
		// Pulses the icon around its centre: it shrinks to 90% over 600 ms, then reverses,
		// repeating without end.
		Animation zoom =new ScaleAnimation(1f, .9f, 1f, .9f,Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);  
        img_top_app.startAnimation(zoom);  
        zoom.setDuration(600);  
        zoom.setInterpolator(new LinearInterpolator());  
        zoom.setRepeatCount(Animation.INFINITE);
        zoom.setRepeatMode(Animation.REVERSE);
		
		/*Go to inner-App*/
        rel_topapp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(app_pakage.length() > 0) {
					// Re-reads the package at random_no, the same entry handler case 1 used to
					// fill the banner.
					app_pakage=array_home_header_app.get(random_no).app_pakage_name.trim();
					Log.e("Pakage Name ::", app_pakage.trim());
					// The store link is AppHelper.rate_url followed by the trimmed package name.
					String app_link=AppHelper.rate_url+app_pakage.trim();
					RatingClass.GoToApp(HomeActivity.this, app_link);
				}
			}
		});
	}

	private void LoadAd() {
		admob_banner_view =(AdView) findViewById(R.id.banner_ad);
		banner_adRequest = new AdRequest.Builder().build();
		admob_banner_view.loadAd(banner_adRequest);
		admob_interstitial=new InterstitialAd(this);
		admob_interstitial.setAdUnitId(AppHelper.admob_interstial_ad_unit);
		admob_interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdClosed() {
			// Closing the interstitial is the step that moves the user on to EnterDetailActivity.
			super.onAdClosed();
				StartScreen();
			}

		});
		
		interstial_adRequest = new AdRequest.Builder().build();
        admob_interstitial.loadAd(interstial_adRequest);
	}

	protected void StartScreen() {
		Intent i = new Intent(this, EnterDetailActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		// The base call finishes this activity; ExitActivity is then started and this activity is
		// finished again explicitly.
		super.onBackPressed();
		 Intent i=new Intent(getApplicationContext(),ExitActivity.class);
  		 startActivity(i);	
  		 finish();
  		 overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread; both
	 * background tasks post here instead of touching views. Only the codes 0 and 1 are handled.
	 */
	private Handler data_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
				// Sent by AdDataFetch even when no ads were picked, so the market-app fetch is
				// chained after the grid fetch in every case.
				case 0:
					if (arraydata.size() > 0) {
						showAd(arraydata);
					}
					
					if(RatingClass.isOnline(HomeActivity.this)) {
						get_market_app_task=new GetMarketAppTask();
						get_market_app_task.execute();
					}	else {
						rel_topapp.setVisibility(View.GONE);
						img_top_app.setVisibility(View.GONE);
					}
					
				break;
			
				// Sent by GetMarketAppTask once array_home_header_app has been rebuilt.
				case 1:
					if(array_home_header_app.size() > 0) {
						int min = 0,max;
						max=array_home_header_app.size() - 1;
						Random random = new Random();
						// With min at 0 this yields 0 to size-1. For example, size 3 gives max 2
						// and nextInt(3), so 0, 1 or 2.
						random_no = random.nextInt((max - min) + 1) + min;
						Log.e("Random No ::", String.valueOf(random_no));
						
						app_name=array_home_header_app.get(random_no).app_name.trim();
						app_pakage=array_home_header_app.get(random_no).app_pakage_name.trim();
						app_icon_url=array_home_header_app.get(random_no).app_icon_url.trim();
						// An entry with an empty icon URL hides the whole banner instead of
						// showing a text-only entry.
						if(app_icon_url.length() > 0 ){
							rel_topapp.setVisibility(View.VISIBLE);
							img_top_app.setVisibility(View.VISIBLE);
							txt_top_app_name.setText(app_name);
							imageLoader.displayImage(app_icon_url, img_top_app, image_loader_options);
						}	else {
							rel_topapp.setVisibility(View.GONE);
							txt_top_app_name.setVisibility(View.GONE);
							img_top_app.setVisibility(View.GONE);
						}
					}	else {
						rel_topapp.setVisibility(View.GONE);
						txt_top_app_name.setVisibility(View.GONE);
						img_top_app.setVisibility(View.GONE);
					}
				break;
				
			}
		}
	};
	
	/**
	 * The grid is built only when the list is not empty. Each call inflates adview_layout and adds
	 * another copy into staticlink_lay. Tapping a grid cell opens a confirmation dialog for that
	 * ad's package.
	 */
	private void showAd(ArrayList<TapToStartActivity.AdData> data) {
		boolean is_static=false;
		final ArrayList<TapToStartActivity.AdData> data_list=data;
		if(data_list.size() > 0) {
			is_static=true;
		}
		
		if (is_static) {
			final RelativeLayout staticlayout = (RelativeLayout) findViewById(R.id.staticlink_lay);
			staticlayout.setVisibility(View.VISIBLE);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, then attached by addView on the next line.
			View view = inflater.inflate(R.layout.adview_layout, null);
			staticlayout.addView(view);
			gridView = (GridView) view.findViewById(R.id.gridView1);
			GridViewAdapter adapter = new GridViewAdapter(HomeActivity.this,
					R.layout.adview_listitem, data_list);
			gridView.setAdapter(adapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							String appname=data_list.get(position).getApp_name().trim();
							String pakage_name=data_list.get(position).getPackage_name().trim();
							GotoAppStoreDialog(appname,pakage_name);
						}
			});

		}
	}
	
	/**
	 * Builds a new dialog on each call and stores it in ad_conform_dialog; both buttons dismiss
	 * that field.
	 */
	public void GotoAppStoreDialog(String appname,String pakage_name) {
		final String pakageName=pakage_name;
			ad_conform_dialog = new Dialog(HomeActivity.this,
					R.style.TransparentBackground);
			ad_conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ad_conform_dialog.setContentView(R.layout.dialog_conform_playstore);
			btn_ad_yes = (Button) ad_conform_dialog.findViewById(R.id.dialog_clear_btn_yes);
			btn_ad_no = (Button) ad_conform_dialog.findViewById(R.id.dialog_clear_btn_no);
			
			txt_ad_header = (TextView) ad_conform_dialog.findViewById(R.id.dialog_clear_txt_header);
			txt_ad_message = (TextView) ad_conform_dialog.findViewById(R.id.dialog_clear_txt_message);

			btn_ad_yes.setTypeface(font_type);
			btn_ad_no.setTypeface(font_type);
			
			txt_ad_header.setTypeface(font_type);
			txt_ad_message.setTypeface(font_type);
			
			ad_header=appname;
			ad_message="Are you sure you want to open "+appname+" in Play Store?";
			txt_ad_header.setText(ad_header);
			txt_ad_message.setText(ad_message);

			btn_ad_yes.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pakageName)));
						ad_conform_dialog.dismiss();
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pakageName)));
						ad_conform_dialog.dismiss();
					}
				}
			});

			btn_ad_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ad_conform_dialog.dismiss();
					}
			});
			ad_conform_dialog.show();
		}
	
	/*Fetch grid ad data*/
		@SuppressWarnings("deprecation")
		private void getAdData() {
			// Runs on the AsyncTask's worker thread. It sends a form POST with the field
			// packagename and parses a JSON object whose "data" array holds objects with app_name,
			// package_name and app_icon.
			DefaultHttpClient httpClient;
			HttpPost httppost;
			httpClient = new DefaultHttpClient();
			// Loosens StrictMode for the thread running this method, so the blocking network call
			// is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			 httppost = new HttpPost(AppHelper.home_static_url);
			try {
				// The 3 is only the list's starting capacity; one parameter is added.
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(
						3);
				String pkgname=this.getPackageName();
				postParameters.add(new BasicNameValuePair("packagename",pkgname));
				httppost.setEntity(new UrlEncodedFormEntity(postParameters));

				try {
					HttpResponse response = httpClient.execute(httppost);
					// A failed request ends the fetch here, with nothing parsed.
					responseText =EntityUtils.toString(response.getEntity());
					} catch (Exception e) {
					e.toString();
					return;
					}
					Log.i("Response : ", responseText);

					// A body that is not a JSON object, or lacks "data", throws JSONException. It
					// is caught below and leaves arrAdData unchanged.
					JSONObject obj = new JSONObject(responseText);
					JSONArray arr = obj.getJSONArray("data");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj2 = arr.getJSONObject(i);
						// getString throws on a missing key, which ends the loop; the entries
						// added before it stay in the list.
						String ad_name = obj2.getString("app_name");
						String ad_package_name = obj2.getString("package_name");
						String ad_app_icon = obj2.getString("app_icon");
						
						TapToStartActivity.AdData data = new TapToStartActivity.AdData();
						data.setApp_name(ad_name);
						data.setPackage_name(ad_package_name);
						data.setApp_icon(ad_app_icon);
						
						arrAdData.add(data);
						// Runs after each add and passes the same growing list each time.
						TapToStartActivity.AdData.setArrAdData(arrAdData);
					}
				
			} catch (JSONException e) {
			} catch (IOException e) {
			}
		}

		
		/**
		 * Runs getAdData off the UI thread, picks the ads to show, and reports to data_handler.
		 * Any exception posts code 99, which the handler's switch ignores.
		 */
		private class AdDataFetch extends AsyncTask<Void, Void, Void> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					getAdData();
					if (arrAdData.size() > 0) {
						int randvalue = 0;
						Random rand = new Random();
						int array_size=0;
						// pick up to two distinct ads
						array_size=Math.min(2, arrAdData.size());
						arraydata = new ArrayList<TapToStartActivity.AdData>(array_size);
						rands = new ArrayList<Integer>(array_size);
						
						int i = 0;
						// Draws random indices until array_size distinct ones are found. With one
						// ad, the single draw is always 0. With five ads, draws repeat until two
						// different indices appear.
						while (i <array_size) {
							randvalue = rand.nextInt(arrAdData.size());
							if (!rands.contains(randvalue)) {
								rands.add(randvalue);
							} else {
								if (!rands.contains(randvalue)) {
									rands.add(randvalue);
								} else {
									continue; // already picked, draw again
								}
							}
							TapToStartActivity.AdData data = arrAdData.get(randvalue);
							arraydata.add(data);
							i++;
						}
						
					}
					
					// Posted whether or not ads were found, so handler case 0 always gets the
					// chance to start GetMarketAppTask.
					data_handler.sendMessage(data_handler.obtainMessage(0));

				} catch (Exception e) {
					data_handler.sendMessage(data_handler.obtainMessage(99));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}

		}
		
		/**
		 * Grid adapter using the view-holder pattern: a recycled row reuses the holder stored in
		 * its tag, so findViewById runs only when a row is first inflated. The holder is kept in
		 * the activity's recordHolder field.
		 */
		private class GridViewAdapter extends ArrayAdapter<TapToStartActivity.AdData>{

		    Context context;
		    int layoutResourceId;
		    ArrayList<TapToStartActivity.AdData> data = new ArrayList<TapToStartActivity.AdData>();

		    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<TapToStartActivity.AdData> data) {
		        super(context, layoutResourceId, data);
		        this.layoutResourceId = layoutResourceId;
		        this.context = context;
		        this.data = data;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View row = convertView;
		        
		        if(row == null)
		        {
		            // The cast holds because showAd builds this adapter with HomeActivity.this.
		            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		            row = inflater.inflate(layoutResourceId, parent, false);
		            recordHolder = new RecordHolder();
		            
		            recordHolder.appIcon=(ImageView)row.findViewById(R.id.appicon);
		            recordHolder.appName=(TextView)row.findViewById(R.id.appname);
		            
		            row.setTag(recordHolder);
		        } else {
		            recordHolder = (RecordHolder) row.getTag();
		        }

		        TapToStartActivity.AdData item = data.get(position);
		        imageLoader.displayImage(item.getApp_icon(),recordHolder.appIcon,image_loader_options);
		        recordHolder.appName.setText(item.getApp_name());
		        recordHolder.appName.setTypeface(font_type);
		        recordHolder.appName.setTextSize(18);
		        
		        recordHolder = (RecordHolder) row.getTag();
		        
		        return row;
			}
		}
		
		/**
		 * Cached child views of one grid row, attached to the row as its tag.
		 */
		static class RecordHolder  {
			ImageView appIcon;
			TextView appName;
		}
	/*Grid-Ad*/	
	
	/*Load-Market-app*/
	public class GetMarketAppTask extends AsyncTask<String, Void, String> {

			@Override
			protected void onPreExecute() {
				app_pakage_name=getApplicationContext().getPackageName().trim();
			}

			@Override
			public String doInBackground(String... param) {

				try {
					// Emptied first, so a repeated fetch does not duplicate entries.
					array_home_header_app.clear();
					RestClient client = new RestClient(AppHelper.market_app_url);
					int method = 0;
					client.execute(method);
					String responseString = client.getResponse();
					Log.e(TAG, responseString);

					JSONObject jsonResultObj = null;
					try {
						jsonResultObj = new JSONObject(responseString);

					} catch (Exception e) {
						Log.e("JSON", e.toString());
					}

					if (jsonResultObj == null) {
						data_handler.sendMessage(data_handler.obtainMessage(99));
					}

					JSONArray jsonResultArr = jsonResultObj.optJSONArray("data");
					if (jsonResultArr == null) {
						data_handler.sendMessage(data_handler.obtainMessage(99));
					}

					for (int i = 0; i < jsonResultArr.length(); i++) {
						JSONObject jsonObj = jsonResultArr.optJSONObject(i);
						home_header_app_data=new HomeHeaderAppClass();
						
						String app_name=jsonObj.optString("app_name");
                    String pakage_name=jsonObj.optString("package_name");
                    String icon_url=jsonObj.optString("app_icon");
						// Excludes this app itself, so the top banner never promotes the running
						// app.
						if(!app_pakage_name.equals(pakage_name)) {
						home_header_app_data.app_name=app_name;
						home_header_app_data.app_pakage_name=pakage_name;
						home_header_app_data.app_icon_url=icon_url;
						array_home_header_app.add(home_header_app_data);
						}
					}
					data_handler.sendMessage(data_handler.obtainMessage(1));
				} catch (Exception e) {
						e.printStackTrace();
				}
			return null;
			}

			@Override
			protected void onPostExecute(String result) {
			}

	}
	/*Load-Market-app*/
}
