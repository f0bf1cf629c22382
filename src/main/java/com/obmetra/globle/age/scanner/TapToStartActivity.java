/*
 * Holds AdData, a plain record of an app's name, description, icon and package name as strings
 * that start out empty, inside an otherwise empty outer class. Two static lists, one of them named
 * for exit, are shared by the whole process, and their setters replace the list reference instead
 * of copying entries.
 */
package com.obmetra.globle.age.scanner;

import java.util.ArrayList;

public class TapToStartActivity {

    public static class AdData {

        /**
         * All four fields start as empty strings, so the getters never return null unless a setter
         * is passed null.
         */
        String app_desc, app_icon, app_name, package_name;
        /**
         * Static, so every caller shares the same list; setArrAdData swaps in the caller's list
         * object itself.
         */
        public static ArrayList<AdData> arrAdData = new ArrayList<AdData>();
        public static ArrayList<AdData> arrAdDataExit = new ArrayList<AdData>();

        public AdData() {
            this.app_name = "";
            this.app_desc = "";
            this.app_icon = "";
            this.package_name = "";
        }

        public static ArrayList<AdData> getArrAdData() {
            return arrAdData;
        }

        public static void setArrAdData(ArrayList<AdData> arrAdData) {
            AdData.arrAdData = arrAdData;
        }

        public static ArrayList<AdData> getArrAdDataExit() {
            return arrAdDataExit;
        }

        public static void setArrAdDataExit(ArrayList<AdData> arrAdDataExit) {
            AdData.arrAdDataExit = arrAdDataExit;
        }

        public String getApp_desc() {
            return this.app_desc;
        }

        public String getApp_icon() {
            return this.app_icon;
        }

        public String getApp_name() {
            return this.app_name;
        }

        public String getPackage_name() {
            return this.package_name;
        }

        public void setApp_desc(String apk_desc) {
            this.app_desc = apk_desc;
        }

        public void setApp_icon(String apk_icon) {
            this.app_icon = apk_icon;
        }

        public void setApp_name(String apk_name) {
            this.app_name = apk_name;
        }

        public void setPackage_name(String package_name) {
            this.package_name = package_name;
        }
    }
}
