package com.fenrato.util;

import android.app.Activity;

/*
 * Stores a reference to the main activity
 */
public class GlobalContext {
	
	//The main activity of the app
	public static Activity mainActivity;
	
	//Maximum display time of the splashscreen
	public static int splashScreenMaxDisplayTime = 0;
	
}
