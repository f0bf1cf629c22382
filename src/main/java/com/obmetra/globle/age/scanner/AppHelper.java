/*
 * Holds static state that every screen of the process shares: the font asset path used to build
 * typefaces, the user's entered name and age, a bitmap and a final age slot, plus ad unit, store
 * and web link strings and a folder name.
 */
package com.obmetra.globle.age.scanner;

import android.app.Application;
import android.graphics.Bitmap;

public class AppHelper extends Application{

    public static String font_path="TITILLIUM-REGULAR.OTF";
    public static Bitmap user_bitmap;
    public static String user_name;
    public static int final_age;
    /**
     * Set by EnterDetailActivity from the parsed age field just before the scan screen opens.
     */
    public static int user_age;
    public static String admob_interstial_ad_unit="ca-app-pub-0000000000000000/0000000000";
    public static String rate_url="https://play.google.com/store/apps/details?id=";
    public static String more_url="https://play.google.com/store/apps/developer?id=SAMPLE+STUDIO+APPS";
    public static String home_static_url="http://apps.example/SampleStudioApps/samplestudioapps_homestatic.php";
    public static String market_app_url="http://apps.example/SampleStudioApps/samplestudio_top_apps.php";
    public static String folder_name="AgeScanner";
}
