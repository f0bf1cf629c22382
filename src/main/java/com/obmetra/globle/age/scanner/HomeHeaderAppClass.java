/*
 * Holds one promoted app's name, package and icon URL, each defaulting to empty.
 */
package com.obmetra.globle.age.scanner;

public class HomeHeaderAppClass {
	public String app_name="";
	public String app_pakage_name="";
	public String app_icon_url="";
}
