/*
 * Robolectric tests that walk the age flow screen by screen: entering a name and age, scanning
 * with a fake camera and a controllable face detector, then reading and sharing the result. Shared
 * AppHelper statics carry data between screens, so each test sets the ones the screen under test
 * reads before creating it. Camera frames, accelerometer events and surface creation are driven by
 * hand through Robolectric shadows. The main looper is idled so that posted work and timers can
 * run.
 */
package com.obmetra.globle.age.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Swaps the platform face detector for the test shadow, so each test decides through its static
 * flag whether a frame holds a face.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class DetailScanResultTest {

    private Sensor accelerometer;

    @Before
    public void setUp() {
        // The flag is static and outlives a test, so it is cleared here; otherwise a face set by
        // one test would show up in the next.
        ShadowFaceDetector.faceFound = false;
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The scan screen is created after this runs, so an accelerometer is already registered
        // and the screen can listen to it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    /**
     * Registers a camera id with its facing; tests call this before opening the scan screen, whose
     * first camera is checked right after creation.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The accelerometer reports x, the sideways tilt, with the phone otherwise upright. */
    private void tilt(ScanActivity scan, float x) {
        SensorManager sensors = (SensorManager) scan.getSystemService(Context.SENSOR_SERVICE);
        // A gravity value of 9.8 on the y axis means the phone stands upright; x is the sideways
        // lean, with 8 counting as tilted and 0 as level in these tests.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 9.8f, 0}).build());
    }

    /** The host creates the preview surface. */
    private static SurfaceView createSurface(ScanActivity scan) {
        SurfaceView surface = scan.findViewById(R.id.surface_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder never announces the surface on its own, so each registered callback is
        // called by hand; this is what lets the activity start its preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return surface;
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private EnterDetailActivity enter(String name, String age) {
        // Sets both fields on a fresh screen and taps Done, leaving the outcome to be checked
        // through the returned activity.
        EnterDetailActivity detail = Robolectric.setupActivity(EnterDetailActivity.class);
        ((EditText) detail.findViewById(R.id.enter_detail_et_name)).setText(name);
        ((EditText) detail.findViewById(R.id.enter_detail_et_age)).setText(age);
        detail.findViewById(R.id.enter_detail_btn_done).performClick();
        return detail;
    }

    @Test
    public void goodDetailsAreStoredAndOpenScan() {
        EnterDetailActivity detail = enter("Ann", "30");
        assertEquals("Ann", AppHelper.user_name);
        assertEquals(30, AppHelper.user_age);
        // A valid submit copies both values into AppHelper and then clears the fields.
        assertEquals("", text(detail.findViewById(R.id.enter_detail_et_name)));
        assertEquals("", text(detail.findViewById(R.id.enter_detail_et_age)));
        assertEquals(ScanActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void badDetailsShowErrorsAndStay() {
        // Each case gets its own screen: an empty name or an empty age gives the required-field
        // error, a three-digit age gives the two-digit error, and none of them starts the scan
        // screen.
        EnterDetailActivity noName = enter("", "30");
        assertEquals("This field is required", ((EditText) noName.findViewById(R.id.enter_detail_et_name)).getError().toString());
        assertNull(shadowOf(noName).getNextStartedActivity());

        EnterDetailActivity noAge = enter("Ann", "");
        assertEquals("This field is required", ((EditText) noAge.findViewById(R.id.enter_detail_et_age)).getError().toString());
        assertNull(shadowOf(noAge).getNextStartedActivity());

        EnterDetailActivity longAge = enter("Ann", "100");
        assertEquals("Age must be two digit", ((EditText) longAge.findViewById(R.id.enter_detail_et_age)).getError().toString());
        assertNull(shadowOf(longAge).getNextStartedActivity());
    }

    @Test
    public void scanFindsFaceSweepsAndOpensResult() throws Exception {
        // Ids equal the facing constants, back 0 and front 1, so the opened camera id can be
        // compared directly with a facing value: the front camera opens first, and the switch
        // button opens the back one.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        AppHelper.user_name = "Ann";
        AppHelper.user_age = 30;
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        scan.findViewById(R.id.useOtherCamera).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

        SurfaceView surface = createSurface(scan);
        // The preview starts only once the surface exists, which is why the surface is created
        // before any frame is fed.
        assertTrue(shadowOf(scan.mCam).isPreviewing());

        View scanButton = scan.findViewById(R.id.scan_btn_scan);
        // The buffer is one 640x480 YUV 4:2:0 frame: 307200 luma bytes plus 153600 chroma bytes,
        // 460800 in all. With no face found, the scan button stays hidden.
        shadowOf(scan.mCam).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(View.INVISIBLE, scanButton.getVisibility());
        ShadowFaceDetector.faceFound = true;
        shadowOf(scan.mCam).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(View.VISIBLE, scanButton.getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_img_overlay).getVisibility());
        // A frame with a face shows the button and the overlay, and stores a bitmap as wide as the
        // preview surface in AppHelper for the result screen.
        assertNotNull(AppHelper.user_bitmap);
        assertEquals(surface.getWidth(), AppHelper.user_bitmap.getWidth());

        View hint = scan.findViewById(R.id.scan_turn_cam_layout);
        // While previewing, a sideways tilt of 8 shows the turn-camera hint and a level reading
        // hides it again.
        tilt(scan, 8);
        assertEquals(View.VISIBLE, hint.getVisibility());
        tilt(scan, 0);
        assertEquals(View.INVISIBLE, hint.getVisibility());

        // Tapping scan releases the camera held in mCam, so the reference is saved first in order
        // to check it after the tap.
        Camera camera = scan.mCam;
        scanButton.performClick();
        assertTrue(shadowOf(camera).isReleased());
        // A second tap during the sweep, with the camera gone, does nothing.
        scanButton.performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_img_final).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_img_laser).getVisibility());
        // While the sweep runs, a tilt no longer brings the hint back.
        tilt(scan, 8);
        assertEquals(View.INVISIBLE, hint.getVisibility());
        // Four seconds of main-looper time let the sweep's timers finish, after which the scan
        // count saved in preferences reads 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("1", scan.getSharedPreferences("var_" + scan.getPackageName(), Context.MODE_PRIVATE).getString("scanCnt", ""));

        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Fetching Result", text(progress.findViewById(R.id.dialog_txt_message)));
        // For age 30 the guess falls between 18 and 42, twelve either side.
        assertTrue(AppHelper.final_age >= 18 && AppHelper.final_age <= 42);
        Intent result = null;
        // The result screen is started after work that runs off the main thread. The test
        // therefore polls in real time for up to 10 seconds, idling the looper every 50 ms until a
        // started activity appears.
        for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(scan).getNextStartedActivity();
        }
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The progress dialog is dismissed once the result screen has been started.
        assertFalse(progress.isShowing());
    }

    @Test
    public void oneCameraHidesSwitchAndNoHintBeforePreview() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The controller is kept so the test can destroy the screen itself; with only one camera
        // the switch button is hidden.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = controller.get();
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.useOtherCamera).getVisibility());
        // Before the preview starts, a tilt shows no hint.
        tilt(scan, 8);
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.scan_turn_cam_layout).getVisibility());
        // The 200 ms frame loop ends with the screen.
        assertTrue(scan.findHdl.hasCallbacks(scan.findUpdater));
        controller.destroy();
        assertFalse(scan.findHdl.hasCallbacks(scan.findUpdater));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePreviewFindsFace() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        createSurface(scan);
        ShadowFaceDetector.faceFound = true;
        shadowOf(scan.mCam).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_btn_scan).getVisibility());
    }

    @Test
    public void ageRangesWidenWithAge() {
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        // Each row is user age, expected minimum and expected maximum, on both sides of the two
        // points where the span widens. 14 gives 11 to 17 (3 each side), 15 gives 7 to 23 and 25
        // gives 17 to 33 (8 each side), and 26 gives 14 to 38 (12 each side).
        int[][] cases = {{14, 11, 17}, {15, 7, 23}, {25, 17, 33}, {26, 14, 38}};
        for (int[] c : cases) {
            AppHelper.user_age = c[0];
            scan.CalculateAgeResult();
            assertEquals(c[1], scan.age_min);
            assertEquals(c[2], scan.age_max);
            assertTrue(AppHelper.final_age >= c[1] && AppHelper.final_age <= c[2]);
        }
    }

    private ResultActivity result(int userAge, int finalAge) {
        // The name is padded with spaces to check that the result screen trims it; a 40x40 bitmap
        // fills the face slot.
        AppHelper.user_name = " Ann ";
        AppHelper.user_age = userAge;
        AppHelper.final_age = finalAge;
        AppHelper.user_bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        return Robolectric.setupActivity(ResultActivity.class);
    }

    @Test
    public void resultSharesCardAndHomeFinishesTheFlow() throws Exception {
        EnterDetailActivity detail = Robolectric.setupActivity(EnterDetailActivity.class);
        // The detail and scan screens are opened first so the Home button can be shown to finish
        // them too.
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        ResultActivity result = result(30, 35);
        assertEquals("Ann", text(result.findViewById(R.id.result_txt_name)));
        assertEquals("35", text(result.findViewById(R.id.result_txt_age)));
        // A final age of 35 against a user age of 30 gives the older message.
        assertEquals("Your Face Shows you Look Older\nThan Your Age.", text(result.findViewById(R.id.result_txt_detail)));

        result.findViewById(R.id.result_btn_share).performClick();
        // Share writes the card as a JPEG under external storage; its first two bytes must be the
        // JPEG start-of-image marker.
        File image = new File(Environment.getExternalStorageDirectory(), "AgeScanner/share_image.jpg");
        byte[] jpeg = Files.readAllBytes(image.toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        List<Intent> broadcasts = shadowOf(result.getApplication()).getBroadcastIntents();
        // The last broadcast asks the media scanner to index the saved file.
        Intent scanned = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scanned.getAction());
        assertEquals(Uri.fromFile(image), scanned.getData());
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream path can come back with a doubled leading slash, so one slash is dropped
        // before comparing.
        assertEquals(image.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().replaceFirst("^//", "/"));

        // Home finishes the result, detail and scan screens together, which ends the whole flow.
        result.findViewById(R.id.result_btn_home).performClick();
        assertTrue(result.isFinishing());
        assertTrue(detail.isFinishing());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void resultTellsYoungerOrSameAndBackLeaves() {
        ResultActivity younger = result(30, 25);
        // 25 against 30 reads younger, and equal ages read the same-age message.
        assertEquals("Your Face Shows you Look Younger\nThan Your Age.", text(younger.findViewById(R.id.result_txt_detail)));
        ResultActivity same = result(30, 30);
        assertEquals("Your Face Shows you Look Same\nAs Your Age.", text(same.findViewById(R.id.result_txt_detail)));
        // Back finishes the result screen.
        same.onBackPressed();
        assertTrue(same.isFinishing());
    }
}
