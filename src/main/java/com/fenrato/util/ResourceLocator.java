/*
 * Looks up resource ids by name in the main activity's package through Resources.getIdentifier,
 * which returns 0 when nothing matches. The one-argument form passes no type, so the name must
 * carry it, as in string/Host.
 */
package com.fenrato.util;

import android.app.Activity;
import android.content.res.Resources;

public class ResourceLocator {

public static int LocateResource(String resourceName){
		
		Activity mainActivity = GlobalContext.mainActivity; 
		Resources r = mainActivity.getResources();
		
		int id = r.getIdentifier(resourceName, null,mainActivity.getPackageName());
		return id;
	}
	
	public static int LocateResource(String resourceName, String type){
		
		Activity mainActivity = GlobalContext.mainActivity; 
		Resources r = mainActivity.getResources();
		
		int id = r.getIdentifier(resourceName, type,mainActivity.getPackageName());
		return id;
	}
}
