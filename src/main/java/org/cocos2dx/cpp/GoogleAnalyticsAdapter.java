/*
 * Keeps the same single-instance shape as the other adapters, but every tracking method has an
 * empty body, so calls are accepted and do nothing. The query methods return fixed values: no
 * Google Play support and a constant advertising ID string.
 */
package org.cocos2dx.cpp;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAnalyticsAdapter
{
	private static String PROPERTY_ID = "";
	private static final String TAG = "GoogleAnalyticsAdapter";
	private Activity m_activity = null;
	private static GoogleAnalyticsAdapter s_instance;
	
	private static AdvertisingIdClient.Info adInfo = null;

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	
	/**
	 * Uses the same lazy, double-checked creation as the other adapters; DestroyInstance only
	 * clears the reference, so the next call builds a new object.
	 */
	public static GoogleAnalyticsAdapter GetInstance(){
		if (s_instance == null)
		{
			synchronized (GoogleAnalyticsAdapter.class)
			{
				if (s_instance == null)
				{
					s_instance = new GoogleAnalyticsAdapter();
				}
			}
		}
		
		return s_instance;
	}
	
	public static void DestroyInstance()
	{
		if(s_instance != null)
		{
			synchronized (GoogleAnalyticsAdapter.class)
			{
				s_instance = null;
			}
		}
	}
	
	private GoogleAnalyticsAdapter(){
		
	}
	
	public void Init(Activity activity){

	}
	 
	public void SendEventTracker(String category, String action, String label, int value){

	}
	
	public void SendViewTracker(String category){

	}
	
	public void SetUserID(int user_id){

	}
	
	public boolean isGooglePlaySupported() { return false; }
	public String getAdvertisingId() { return "00000000-0000-0000-0000-000000000000"; }
}
