/*
 * Static wrapper over the Kontagent analytics library. Init stores the activity that StartSession
 * needs, so Init must come first. The event methods turn their string arguments into a parameter
 * map and leave out each argument that equals the empty string.
 */
package com.taltatia.yeschef;

import android.app.Activity;

import com.kontagent.Kontagent;

import java.util.HashMap;
import java.util.Map;

public class Upsight {
	private static Activity s_activity = null;
	private static Boolean 	s_debug = false;

	/**
	 * The constructor keeps nothing; all state lives in the static fields set by Init and
	 * EnableDebug.
	 */
	public Upsight(String applicationId) {
	}

	public static void Init(Activity activity) {
		s_activity = activity;
	}

	public static void EnableDebug() {
		Kontagent.enableDebug();
		s_debug = true;
	}
	
	public static void StartSession(String apiKey) {
		// The session starts in the "production" environment, and device information is sent right
		// after it.
		Kontagent.startSession(apiKey, s_activity, "production");
		Kontagent.sendDeviceInformation(null); 
	}

	public static String getSenderId(String apiKey) {
    	return Kontagent.getSenderId(apiKey);
	}
	
	public static void StopSession(String apiKey) {
		Kontagent.stopSession();
	}
	
	
	
	public static void CustomEvent(String name, String st1, String st2, String st3, String l, String v,String data) {
	    Map<String,String> params = new HashMap<String,String>();
	    // A null argument is kept, because "".equals(null) is false, so null goes into the map.
	    if( !"".equals(st1) ) {
	    	params.put("st1", st1);
	    }
	    if( !"".equals(st2) ) {
	    	params.put("st2", st2);
	    }
	    if( !"".equals(st3) ) {
	    	params.put("st3", st3);
	    }
	    if( !"".equals(l) ) {
	    	params.put("l", l);
	    }
	    if( !"".equals(v) ) {
	    	params.put("v", v);
	    }
	    if( !"".equals(data) ) {
	    	params.put("data", data);
	    }
	    Kontagent.customEvent(name, params);
	}
	
	public static void RevenueTracking(String priceStr, String st1, String st2, String data) {
		// priceStr must be a whole number such as "499"; a value like "4.99" makes parseInt throw
		// NumberFormatException.
		int price = Integer.parseInt(priceStr);
		
	    Map<String,String> params = new HashMap<String,String>();
	    if( !"".equals(st1) ) {
	    	params.put("st1", st1);
	    }
	    if( !"".equals(st2) ) {
	    	params.put("st2", st2);
	    }
	    if( !"".equals(data) ) {
	    	params.put("data", data);
	    }
		Kontagent.revenueTracking(price, params);
	}	
		
}
