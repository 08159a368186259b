/*
 * Switches mobile data on or off from toggleNetwork, based on the network type DeviceInfoUtil
 * reports. toggleNetwork(true) records the current type in networkState and turns data on when
 * that type equals NETWORKTYPE_INVALID. toggleNetwork(false) turns data off when the recorded type
 * is that marker.
 */
package com.fensaria.ark;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkTools {
	private static final String tag = "networkPlugin";
	public static NetworkTools _instance = null;
	static Context m_context = null;
	/**
	 * Starts as the invalid marker, so a false call before any true call also turns mobile data
	 * off.
	 */
	static String networkState = DeviceInfoUtil.NETWORKTYPE_INVALID;
	private static WifiManager wiFiManager;

	public static Object instance() {
		Log.v("NetworkTools", "Getting plugin Instance");
		if (_instance == null) {
			_instance = new NetworkTools();
		}
		return _instance;
	}

	public void toggleNetwork(boolean toggle) {
		String currentNetwork = DeviceInfoUtil.getNetWorkType();
		System.out.println("toggle" + toggle);
		System.out.println("NetworkState" + DeviceInfoUtil.getNetWorkType());
		if (toggle) {
			networkState = currentNetwork;
			if (currentNetwork == DeviceInfoUtil.NETWORKTYPE_INVALID) {
				toggleMobileData(true);
			}
		} else {
			if (networkState == DeviceInfoUtil.NETWORKTYPE_INVALID) {
				toggleMobileData(false);
			}
		}

	}

	/**
	 * Does nothing while m_context is null.
	 */
	private static void toggleWifiData(boolean enabled) {
		if (m_context != null) {
			wiFiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
			wiFiManager.setWifiEnabled(enabled);
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void toggleMobileData(boolean enabled) {
		ConnectivityManager dataManager;
		dataManager = (ConnectivityManager) m_context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Method dataMtd;
		try {
			Class classData = Class.forName(dataManager.getClass().getName());
			Field f = classData.getDeclaredField("mService");
			f.setAccessible(true);
			Object iConnMgr;
			iConnMgr = f.get(dataManager);
			Class iClass = Class.forName(iConnMgr.getClass().getName());

			dataMtd = iClass.getDeclaredMethod("setMobileDataEnabled",
					Boolean.TYPE);
			dataMtd.setAccessible(true);
			dataMtd.invoke(iConnMgr, enabled);
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}



	}



}
