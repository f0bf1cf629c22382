/*
 * Runs a live camera preview, looks for a face in each frame and, once the user taps scan, freezes
 * the last frame, plays a scan-line animation, computes a random age around AppHelper.user_age and
 * opens ResultActivity. Preview frames pass through onPreviewFrame, which turns each one into an
 * upright bitmap sized to the preview surface and hands it to setFace; setFace shows or hides the
 * scan button and draws corner markers on an overlay. The camera is opened in onResume and
 * released in onPause, on a camera switch and on a scan tap, and the preview only starts once
 * surfaceCreated sees an open camera. The accelerometer drives a tilt hint while a preview runs,
 * and back press goes through an interstitial ad before finishing.
 */
package com.obmetra.globle.age.scanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * 스캔화면
 */
@SuppressLint("NewApi")
public class ScanActivity extends Activity implements SurfaceHolder.Callback,
PreviewCallback,AutoFocusCallback,SensorEventListener{
	/**
	 * Static handle to the running instance, assigned in setview.
	 */
	public static Activity scan_activity = null;
	SurfaceView camera_surface;
	SurfaceHolder mCamSH;
	Camera mCam;
	String TAG = "ScanActivity ::";
	String LIST_URL;
	String MY_LANG;
	String FOLDER;
	String VK_ID;
	int WAITING;
	int AD_WAITING;
	int BANNER_SIZE;
	int DIALOG_WAITING;
	Bitmap bitmap;
	/**
	 * Latest processed preview frame, upright and scaled to the preview surface; onPreviewFrame
	 * replaces it on every frame until the scan tap releases the camera, which freezes it.
	 */
	static Bitmap cutface;
	static Bitmap cam_bmp;
	Bitmap bbitmap;
	/**
	 * watchdog counts processed preview frames; onPreviewFrame increments it once per frame.
	 */
	long watchdog, old_watchdog;
	boolean camInited;
	Bitmap vk_bitmap;
	String vk_text,vk_title, vk_link;
	TextView txt_message ;
	Dialog progress_dialog ;
	String dialog_message ;
	int age_min, age_max ;
	Random random ;
	int range ;
	int final_age ;
	ProgressDialog ringProgressDialog ;
	ImageView start_scan, img_final, img_overlay, img_scan_line ;
	/**
	 * Preview size fitted to the surface width in portrait or to its height in landscape, computed
	 * in surfaceCreated from the preview aspect ratio.
	 */
	int fittedWidth;
	int fittedHeight;
	AdView admob_banner_view ;
	AdRequest banner_adRequest ;
	RelativeLayout background ;
	/**
	 * Face midpoint coordinates in cam_bmp pixels, one entry per drawn face, rebuilt by setFace on
	 * each detection.
	 */
	int fpx[], fpy[];
	float distance;
	int count;
	/**
	 * True while a preview runs (set in surfaceCreated, cleared on a scan tap); gates the tilt
	 * hint in onSensorChanged.
	 */
	boolean needScan;
	float KS;
	int MAX_FACES;
	int state;
	int screen = 0;
	boolean needStart;
	boolean startFlg = true;
	/**
	 * Set every 200 ms by findUpdater and cleared at the start of each onPreviewFrame.
	 */
	boolean screenshot;
	/**
	 * Last face midpoint; setFace sets both to 1000 when no face is found.
	 */
	float ox;
	float oy;
	int DELTA = 20;
	Button btn_scan;
	ImageView useOtherCamera ;
	FrameLayout frame_turn_cam_layout ;
	String[] results;
	Handler findHdl;
	Runnable findUpdater;
	Handler shotHdl;
	Runnable shotUpdater;
	SharedPreferences sPref;
	String result_str;
	String windowLink;
	String windowText;
	String imageLink;
	String windowButtonYes;
	String windowButtonNo;
	int news_counter;
	File imageFile;
	AlertDialog windowDialog;
	
	SensorManager senSensorManager;
    Sensor senAccelerometer;
	
    private InterstitialAd admob_interstitial ;
    AdRequest interstial_adRequest ;
    BitmapFactory.Options options;
    Animation scan_line_anim ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setview calls setContentView, because requestWindowFeature throws once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setview();
    }
    
    private void setview() {
        setContentView(R.layout.activity_scan);
        scan_activity = this ;
        
    	font_type = Typeface.createFromAsset(getAssets(), AppHelper.font_path);
    	
        // init must run before anything below: it creates options, findHdl, findUpdater and
        // shotHdl, which this method configures or posts, so moving it later would hit null
        // fields.
        init();
        LoadAd();
        
        useOtherCamera = (ImageView) findViewById(R.id.useOtherCamera);
        btn_scan = (Button) findViewById(R.id.scan_btn_scan);
        frame_turn_cam_layout = (FrameLayout) findViewById(R.id.scan_turn_cam_layout);
        img_overlay = (ImageView) findViewById(R.id.scan_img_overlay);
        img_scan_line= (ImageView) findViewById(R.id.scan_img_laser);
        img_final = (ImageView) findViewById(R.id.scan_img_final);
        btn_scan.setTypeface(font_type);
        img_final.setVisibility(View.INVISIBLE);
        
        // Overwrites the empty defaults that init assigned with resource values.
        TAG = getResources().getString(R.string.log_tag);
		VK_ID = getResources().getString(R.string.vk_id);
		FOLDER = getResources().getString(R.string.folder);
		Locale current = Locale.getDefault();
		MY_LANG = current.getLanguage();
		LIST_URL = getResources().getString(R.string.web);
		String tip_url[] = { LIST_URL + "tip.php?lang=" + MY_LANG + "&package="
				+ getPackageName() };
		senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  
        // Registered here and again in onResume; onPause unregisters it.
        senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
        // Starts the self-reposting 200 ms loop that onDestroy stops.
        findHdl.post(findUpdater);
        
        results = getResources().getStringArray(R.array.q);
        
    	rImages = new ArrayList<Integer>();  
    	String list[] = getResources().getStringArray(R.array.q);
    	for (String item : list) // for each item in the string-array
    	{
    		// getIdentifier returns 0 when no drawable has that name, so only names that resolve
    		// to a drawable end up in rImages.
    		int result = getResources().getIdentifier(item, "drawable",
    				getPackageName());
    		if (result != 0) {
    			rImages.add(result);
    		}
    	}
    	
    	// Stays hidden until setFace reports a face in a frame.
    	btn_scan.setVisibility(View.INVISIBLE);
        // Camera preview surface.
        camera_surface = (SurfaceView) findViewById(R.id.surface_camera);
        mCamSH = camera_surface.getHolder();
        mCamSH.addCallback(this);
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Preview frames are decoded with these options. FaceDetector.findFaces only accepts
        // RGB_565 bitmaps.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        
		// The end of this animation drives the rest of the scan: onAnimationEnd opens the progress
		// dialog that leads to the result screen.
		scan_line_anim = AnimationUtils.loadAnimation(this, R.anim.move_anim);

		scan_line_anim.setAnimationListener(new AnimationListener()
		{
		    @Override
		    public void onAnimationStart(Animation animation)
		    {

		    }

		    @Override
		    public void onAnimationRepeat(Animation animation)
		    {

		    }

		    @Override
		    public void onAnimationEnd(Animation animation)
		    {
		    	Log.e("Animation End", "Animation End");
		    	// Swaps the moving line and face markers for the frozen frame before the progress
		    	// dialog appears.
		    	img_scan_line.setVisibility(View.INVISIBLE);
		    	img_overlay.setVisibility(View.INVISIBLE);
		    	img_final.setVisibility(View.VISIBLE);
		    	img_final.setImageBitmap(cam_bmp);
		    	ShowProgressDialog();
		    }
		});
		
		btn_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("Scan Button :", "Scan Button Click...");
				Animation objAnimation = AnimationUtils.loadAnimation(ScanActivity.this, R.anim.viewpush);
				v.startAnimation(objAnimation);
				
				// Releasing the camera stops onPreviewFrame from replacing cam_bmp, so the image
				// shown and scanned is the last analysed frame. Once it is released, a further tap
				// does nothing.
				if (mCam == null) return;
				// Preview is stopped and the callback cleared before release so no further frame
				// reaches onPreviewFrame during teardown.
				mCam.stopPreview();
				mCam.setPreviewCallback(null);
				mCam.release();
				mCam = null;
				// With needScan false, the next sensor event hides the tilt hint.
				needScan = false;
				// Runs shotUpdater on the main thread to bump the stored scan counter.
				shotHdl.post(shotUpdater);
				
				camera_surface.setVisibility(View.INVISIBLE);
				img_overlay.setVisibility(View.INVISIBLE);
				img_final.setVisibility(View.VISIBLE);
				img_final.setImageBitmap(cam_bmp);
				img_scan_line.setVisibility(View.VISIBLE);
				// When this finishes, onAnimationEnd takes over and starts the result flow.
				img_scan_line.startAnimation(scan_line_anim);
			}
		});

		// if there is only 1 camera, the switch button should not be seen
		   if (Camera.getNumberOfCameras() == 1) {
			   Log.d(TAG,"Just one camera :((");
			   useOtherCamera.setVisibility(View.INVISIBLE);
		   } else {
			   // With several cameras available, the first camera opened in onResume uses this id.
			   currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			   useOtherCamera.setOnClickListener(new Button.OnClickListener() {
				   public void onClick(View v) {
					   // The current camera must be released before another can be opened.
					   if (mCam != null) {
						   // Call stopPreview() to stop updating the preview surface.
						   mCam.setPreviewCallback(null);
						   mCam.stopPreview();
						   // Important: Call release() to release the camera for
						   // use by other applications. Applications should release
						   // the camera immediately during onPause() and re-open() it
						   // during onResume()).
						   mCam.release();
						   mCam = null;
					   }
					   // Toggles between the back and front facing ids.
					   if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
						   currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
					   } else {
						   currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
					   }
					   try {
						   // If opening fails, mCam stays null, so the surfaceCreated call below
						   // only stores the holder and no preview runs.
						   mCam = Camera.open(currentCameraId);
					   } catch (Exception e) {
						   e.printStackTrace();
					   }
					   // Called directly to attach the newly opened camera to the existing holder
					   // and restart the preview.
					   surfaceCreated(mCamSH);
				   }
			   });
		   }
		
    }

	private void LoadAd()
	{
		// Banner and interstitial use separate requests; the interstitial is loaded now so that
		// onBackPressed can show it later.
		admob_banner_view = (AdView)findViewById(R.id.banner_ad);
		banner_adRequest = new AdRequest.Builder().build();
		admob_banner_view.loadAd(banner_adRequest) ;

		admob_interstitial = new InterstitialAd(this);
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
		    super.onAdClosed();
		    // Closing the interstitial finishes the activity, completing the back press that
		    // showed it.
		    BackScreen();
		  }
		});
		
		admob_interstitial.loadAd(new AdRequest.Builder().build());
	}

    
    private void init() {
		TAG = "";
		VK_ID = "";
		FOLDER = "";
		LIST_URL = "";
		MY_LANG = "";
		// Timing constants in milliseconds and a banner size; the scan flow itself uses fixed
		// sleeps of its own.
		BANNER_SIZE = 115;
		WAITING = 5000;
		AD_WAITING = 5000 ;
		DIALOG_WAITING = 2000 ;
		bitmap = null;
		bbitmap = null;
		watchdog = 0;
		old_watchdog = 0;
		camInited = false;
		vk_text = "";
		vk_title = "";
		vk_link = "";
		fpx = null;
		fpy = null;
		distance = 0;
		count = 0;
		needScan = false;
		KS = 1.1f;
		MAX_FACES = 1;
		state = 0;
		screen = 0;
		needStart = false;
		startFlg = true;
		screenshot = false;
		ox = 0.f;
		oy = 0.f;
		DELTA = 20;
		
		// One shared decode options object; setview sets its config to RGB_565 for every preview
		// decode.
		options = new BitmapFactory.Options();
		
		// Default camera id; setview switches it to the front facing id when more than one camera
		// exists.
		currentCameraId = 0;
		
		result_str = "";
		windowLink = "";
		windowText = "";
		imageLink = "";
		windowButtonYes = "";
		windowButtonNo = "";
		news_counter = 0;

       shotHdl = new Handler();
       shotUpdater = new Runnable() {
			@Override
			public void run() {
				// A missing or non-numeric stored value leaves the count at 0, so the first scan
				// stores "1"; a stored "3" becomes "4".
				int scanCnt = 0;
				try {
					scanCnt = Integer.parseInt(getVar("scanCnt"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				setVar("scanCnt", String.valueOf(scanCnt + 1));
				Log.d(TAG, "scanCnt = " + String.valueOf(scanCnt));
				if ((scanCnt + 1) % 2 == 0)
				{
					if (windowText != "") {
					}
				}
			}
		};

		findHdl = new Handler();
		findUpdater = new Runnable() 
		{
			@Override
			public void run() 
			{
				// Reposts itself every 200 ms for as long as the activity lives.
				screenshot = true;
				findHdl.postDelayed(findUpdater, 200);
			}
		};
	}

	private String getVar(String name) {
		String strVal = "";
		try {
			// All counters live in a private preferences file named after the package, so they
			// survive restarts.
			sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
			// Returns "" when the key is absent, which callers must handle before parsing.
			strVal = sPref.getString(name, "");
		} catch (Exception e) {
		}
		return strVal;
	}

	private void setVar(String name, String value) {
		try {
			sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
			Editor ed = sPref.edit();
			ed.putString(name, value);
			// commit writes synchronously, so the new value is on disk before the method returns.
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, findUpdater would keep reposting itself after the activity is gone.
		findHdl.removeCallbacks(findUpdater);
	}

	@Override 
	protected void onPause() {          
	    super.onPause();  
		senSensorManager.unregisterListener(this);
		
	    // Releases the camera whenever the activity leaves the foreground; onResume opens it
	    // again.
	    if (mCam != null){  
	        // Call stopPreview() to stop updating the preview surface.  
	    	mCam.setPreviewCallback(null);
	    	mCam.stopPreview();  
	        // Important: Call release() to release the camera for use by other  
	        // applications. Applications should release the camera immediately  
	        // during onPause() and re-open() it during onResume()).  
	    	mCam.release();  
	    	mCam = null;  
	    }  
	} 
	
	@Override 
	protected void onResume() { 
		super.onResume();  
		senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
		try {  
			// Only opens the camera; the preview starts when surfaceCreated runs with this open
			// camera.
			mCam = Camera.open(currentCameraId);  
		}catch (Exception e){  
			e.printStackTrace();
		}  
	}

	  @Override
	  public void onSensorChanged(SensorEvent sensorEvent) {
		  Sensor mySensor = sensorEvent.sensor;
		  // The hint only appears while a preview runs; once scanning stops, it is hidden on every
		  // sensor event.
		  if(!needScan)
		  {
			  frame_turn_cam_layout.setVisibility(View.INVISIBLE);
		  }
		  else if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			  float x = sensorEvent.values[0];
			  Log.d(TAG,String.valueOf(x)+","+String.valueOf(sensorEvent.values[1])+","+String.valueOf(sensorEvent.values[2]));
			  // values[0] is acceleration along the screen's x axis in m/s²; above 5 against
			  // gravity of about 9.81, the device is tilted sideways by more than about 30
			  // degrees, so the rotate hint is shown.
			  if(Math.abs(x)>5)
			  {
				  frame_turn_cam_layout.setVisibility(View.VISIBLE);
			  }
			  else
			  {
				  frame_turn_cam_layout.setVisibility(View.INVISIBLE);
			  }
		  }
	  }

	  @Override
	  public void onAccuracyChanged(Sensor sensor, int accuracy) {
	  }

	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
	}

	int currentCameraId;

	ArrayList<Integer> rImages;
	Typeface font_type;

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{		
    	watchdog ++;
        int w, h;
        screenshot = false;
		// Preview size is read on every frame, so frames from a switched camera decode with that
		// camera's size.
		Camera.Parameters parameters = camera.getParameters();
		w = parameters.getPreviewSize().width;
		h = parameters.getPreviewSize().height;

		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		// NV21 preview bytes have no direct Bitmap decoder, so each frame is compressed to JPEG at
		// quality 100 and decoded back.
		new YuvImage(data, ImageFormat.NV21, w, h, null).compressToJpeg(
				new Rect(0, 0, w, h), 100, outstr);

		 if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		 {
			 // In landscape the sensor image already matches the screen, so no rotation is
			 // applied.
			 cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(),
					 0, outstr.size(),options);
		 }
		 else
		 {
			 // In portrait the frame is rotated 90 degrees; for any camera id other than 0 it is
			 // mirrored first so it matches the mirrored front preview.
			 if(currentCameraId==0)
			 {
				 cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(),
						 0, outstr.size(),options), 90.f, false);
			 }else
			 {
				 cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(),
						 0, outstr.size(),options), 90.f, true);
			 }
		 }
		 
		 // Until the surface has been laid out, its size is 0, so scaling and face detection are
		 // skipped and cam_bmp stays at preview size.
		 if(camera_surface.getWidth()>0&&camera_surface.getHeight()>0)
		 {
			 // Scales to the surface size, e.g. a 640x480 frame rotated to 480x640 becomes
			 // 1080x1920 on a 1080x1920 surface, so face coordinates line up with the overlay
			 // view.
			 cam_bmp = Bitmap.createScaledBitmap(cam_bmp, camera_surface.getWidth(), camera_surface.getHeight(), false);
			 setFace();
		 }
		// Publishes the latest frame for other screens; after a scan tap this remains the frozen
		// frame.
		AppHelper.user_bitmap = cam_bmp;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// Without a camera, only the holder is kept; the preview starts on a later call once a
		// camera is open.
		if (mCam == null) 
		{
			mCamSH = holder;
		}else
		{
			try{
				mCam.setPreviewDisplay(holder);
				mCam.setPreviewCallback(this);
			}
			catch(IOException e){
				e.printStackTrace();
			}

			Size previewSize = mCam.getParameters().getPreviewSize();
			float aspectRatio = (float) previewSize.width
					/ (float) previewSize.height;
			int previewSurfaceWidth = camera_surface.getWidth();
			int previewSurfaceHeight = camera_surface.getHeight();

			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			{
				try
				{
				mCam.setDisplayOrientation(90);
				}catch(Exception e){}
				fittedWidth = previewSurfaceWidth;
				// Portrait swaps the axes: a surface width of 1080 with aspect 1.333 gives a
				// fitted height of 1440.
				fittedHeight = (int) (previewSurfaceWidth * aspectRatio);
			}else
			{
				try{
				mCam.setDisplayOrientation(0);
				}catch(Exception e){}
				fittedWidth = (int) (previewSurfaceHeight * aspectRatio);
				fittedHeight = previewSurfaceHeight;
			}
			mCam.startPreview();
			camInited = true;
			// Marks the preview as running, which enables the tilt hint in onSensorChanged.
			needScan = true;
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}
	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	/**
	 * Mirrors horizontally first when flip is set, since preScale applies before postRotate, then
	 * rotates by angle degrees; the result is a new bitmap of the rotated bounds, e.g. 640x480
	 * turned 90 degrees gives 480x640.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
	{
		Matrix matrix = new Matrix();
		if(flip)
		{
			matrix.preScale(-1, 1);
		}
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
		matrix, true);
	}

	/**
	 * Detects a face in the current camera frame and draws corner markers around it.
	 */
	public void setFace() 
	{
		// MAX_FACES is 1, so at most one face is returned per frame.
		FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
		PointF midpoint = new PointF();
		
		int w = cam_bmp.getWidth();
		int h = cam_bmp.getHeight();
		count = 0;

		try 
		{
			// A new detector is built for every frame with that frame's size; any exception is
			// logged by the outer catch, leaving the button and overlay as they were.
			FaceDetector faceDetector = new FaceDetector(w, h, MAX_FACES);
			count = faceDetector.findFaces(cam_bmp, faces);
			Log.d(TAG, "face cnt " + String.valueOf(count));

			if (count > 0) 
			{
				btn_scan.setVisibility(View.VISIBLE);
				// Caps the count at 1 so the arrays and drawing loop cover a single face.
				count = 1;
				fpx = new int[count];
				fpy = new int[count];
				
				// Transparent overlay the same size as the frame, so marker coordinates match the
				// image view above the preview.
				Bitmap bmOverlay = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(bmOverlay);
			    
				Paint linepos = new Paint();
				linepos.setColor(Color.WHITE);
				for (int i = 0; i < count; i++) 
				{
					try 
					{
						faces[i].getMidPoint(midpoint);
						fpx[i] = (int) midpoint.x;
						fpy[i] = (int) midpoint.y;

						ox = fpx[i];
						oy = fpy[i];
						// Half side of the marker square, e.g. eyes 40 px apart give distance 60,
						// so a face centred at (200,300) is framed from (140,240) to (260,360).
						distance = faces[i].eyesDistance() * 1.5f;
						
						linepos.setStrokeWidth(4.0f);
						
						// Each pair of lines draws one corner bracket: two segments of length
						// distance/2 that meet at a corner of the square, leaving the middle of
						// each side open.
						canvas.drawLine(fpx[i]-distance, fpy[i]-distance, fpx[i]-distance/2, fpy[i]-distance, linepos);
						canvas.drawLine(fpx[i]+distance/2, fpy[i]-distance, fpx[i]+distance, fpy[i]-distance, linepos);
						
						canvas.drawLine(fpx[i]-distance, fpy[i]-distance, fpx[i]-distance,fpy[i]-distance/2,linepos);
						canvas.drawLine(fpx[i]-distance, fpy[i]+distance/2, fpx[i]-distance,fpy[i]+distance,linepos);
						
						
						canvas.drawLine(fpx[i]+distance, fpy[i]-distance, fpx[i]+distance,fpy[i]-distance/2,linepos);
						canvas.drawLine(fpx[i]+distance, fpy[i]+distance/2, fpx[i]+distance,fpy[i]+distance,linepos);
						
						canvas.drawLine(fpx[i]-distance, fpy[i]+distance, fpx[i]-distance/2, fpy[i]+distance, linepos);
						canvas.drawLine(fpx[i]+distance/2, fpy[i]+distance, fpx[i]+distance, fpy[i]+distance, linepos);
						
						Log.d(TAG, "face " + String.valueOf(fpx[i]) + ", " + String.valueOf(fpy[i]));
					} catch (Exception e) 
					{
						Log.e(TAG, "setFace(): face " + i + ": "+ e.toString());
					}
				}
				
				// Replaces the previous frame's markers; when no face is found, the last overlay
				// stays visible.
				img_overlay.setImageBitmap(bmOverlay);
				img_overlay.setVisibility(View.VISIBLE);
				
			} else{
				btn_scan.setVisibility(View.INVISIBLE);
				// Moves the stored face position far away when no face is found.
				ox = 1000;
				oy = 1000;
			}

		} catch (Exception e) {
			Log.e("face", "setFace(): " + e.toString());
		}
	}
	
	private void ShowProgressDialog(){
		// The dialog shows the message text over a transparent background with no title bar.
		progress_dialog = new Dialog(ScanActivity.this, R.style.TransparentBackground);
	    progress_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress_dialog.setContentView(R.layout.dialog_progress);

		txt_message = (TextView)progress_dialog.findViewById(R.id.dialog_txt_message);
		txt_message.setTypeface(font_type);
		dialog_message = "Fetching Result";
		txt_message.setText(dialog_message);
		
		if(progress_dialog != null) {
			progress_dialog.show();
		}
		
		new Thread(new Runnable() {
			public void run() {
				try {
					// The age is computed at once, then the dialog stays for 5 seconds; finally
					// dismisses it and opens the result screen even when the sleep is interrupted.
					CalculateAgeResult();
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					DismissProgressDialog();
					ResultScreen();
				}
			}
		}).start();
	}
	
	protected void CalculateAgeResult() {
		// Spread widens with age: under 15 gives ±3 (10 becomes 7 to 13), 15 to 25 gives ±8, and
		// above 25 gives ±12.
		if(AppHelper.user_age<15)
		{
			age_min = AppHelper.user_age - 3 ;
			age_max = AppHelper.user_age + 3 ;
		}else if(AppHelper.user_age >= 15 && AppHelper.user_age <= 25)
		{
			age_min = AppHelper.user_age - 8 ;
			age_max = AppHelper.user_age + 8 ;
		}else if(AppHelper.user_age >= 25)
		{
			age_min = AppHelper.user_age - 12 ;
			age_max = AppHelper.user_age + 12 ;
		}else{
			age_min = AppHelper.user_age - 8 ;
			age_max = AppHelper.user_age + 8 ;
		}
		Random random = new Random() ;
		// Inclusive width of the span, e.g. user_age 20 gives 12 to 28, range 17, so nextInt(17)
		// plus 12 lands in 12 to 28.
		int range = age_max - age_min + 1 ;
		final_age = random.nextInt(range) + age_min; 
		
		// Stored on AppHelper for the result screen to read.
		AppHelper.final_age = final_age ;
		
		Log.e("Name ::", String.valueOf(AppHelper.user_name));
		Log.e("Final Age ::", String.valueOf(final_age));
	}

	protected void ResultScreen()
	{
		Intent i = new Intent(ScanActivity.this, ResultActivity.class);
		startActivity(i);
		// Slides the result screen in from the right; this activity stays on the back stack.
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void DismissProgressDialog() {
		if(progress_dialog != null){
			progress_dialog.dismiss();
		}
	}
	
	/**
	 * 결과를 기다리면서 ProgressDialog시계를 보여준다.
	 */
	@SuppressWarnings("deprecation")
	public void launchRingDialog() 
	{
		// Shows a cancelable spinner that a background thread dismisses after 10 seconds.
		ringProgressDialog = ProgressDialog.show(ScanActivity.this, "Please wait ...", "Fetching Result ...", true);
		ringProgressDialog.setCancelable(true);
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					Thread.sleep(10000);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				ringProgressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * Android Back Press
	 */
	
	@Override
	public void onBackPressed() {

		// Back press never finishes directly; it goes through OpenAd.
		OpenAd();
	}
	
	/**
	 * Shows the interstitial when one has loaded and finishes from onAdClosed; otherwise it
	 * finishes right away.
	 */
	private void OpenAd() {
		if (admob_interstitial != null) {
			if (admob_interstitial.isLoaded()) {
				admob_interstitial.show();
			} else {
				BackScreen();
			}
		} 
		else 
		{
			BackScreen();
		}
	}

	private void BackScreen() {
		finish();
		// Slide animations run in the reverse direction to the forward transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
}
