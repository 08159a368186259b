/*
 * Reads device, app and network facts through static methods, many of which return "" or false
 * while the context set by ArkUtil.init is null. deviceUniqueIdentifier combines hashes from the
 * ANDROID_ID, IMEI, WLAN MAC, IMSI and build serial readers into one UUID. The network type query
 * classifies the active connection, and getMobileNetworkType grades mobile links. A connectivity
 * receiver can only be registered through an instance, such as the one instance() keeps. That
 * receiver pushes NetworkAvailable results to native code on each broadcast.
 */
package com.fensaria.ark;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceInfoUtil
{
    final String TAG = "ConnectivityManager";

    /**
     * Shared context set by ArkUtil.init; the getters that check it return "" or false while it is
     * null.
     */
    public static Context                m_context = null;

    /**
     * This is an inner class, not a static one, so it can only be created from a DeviceInfoUtil
     * instance, as registerNetworkListener does. Each connectivity broadcast sends the current
     * availability to native code.
     */
    public class ConnectivityBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            networkStateListener(DeviceInfoUtil.NetworkAvailable());
        }
    }

    /**
     * The receiver registered now, or null; registerNetworkListener replaces it or clears it.
     */
    static BroadcastReceiver connectivityReceiver = null;

    /**
     * Declared native; it receives true when the active network reports itself available.
     */
    public static native void networkStateListener(boolean status);

    /**
     * Return the build info such as MODEL/SERIAL/PRODUCT/DEVICE
     * @param key such as MODEL / SERIAL / PRODUCT / DEVICE / VERSION.SDK_INT / VERSION.CODENAME / VERSION.RELEASE
     * @return seccess -> return key's value ,fail -> return "" (none string)
     */
    public static String getBuild(String key)
    {
        String result = "";

        try
        {
            // Keys match by substring in this order, so any key containing MODEL returns the model
            // even if it also names another field. A null key throws inside the try and yields "",
            // as does a key that matches none.
            if(key.indexOf("MODEL") >= 0)//Get model
            {
                result = Build.MODEL;
                return result;
            }

            if(key.indexOf("SERIAL") >= 0)//Get serial
            {
                result = Build.SERIAL;
                return result;
            }

            if(key.indexOf("PRODUCT") >= 0)//Get product
            {
                result = Build.PRODUCT;
                return result;
            }

            if(key.indexOf("DEVICE") >= 0)//Get device
            {
                result = Build.DEVICE;
                return result;
            }

            if(key.indexOf("VERSION.SDK_INT") >= 0)//Get SDK level
            {
                // SDK_INT is numeric, so it is turned into its decimal text; for example, 30
                // becomes "30".
                result = String.valueOf(Build.VERSION.SDK_INT);
                return result;
            }

            if(key.indexOf("VERSION.CODENAME") >= 0)//Get version codename
            {
                result = Build.VERSION.CODENAME;
                return result;
            }

            if(key.indexOf("VERSION.RELEASE") >= 0)//Get version release
            {
                result = Build.VERSION.RELEASE;
                return result;
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Return ANDROID_ID
     * @return success -> return ANDROID_ID ,fail -> return "" (none string)
     */
    public static String getAndroidID()
    {
        if(m_context == null)
            return "";

        String result = "";
        try
        {
            // Read from the secure settings through the content resolver; any exception leaves the
            // "" default.
            result = Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Return deviceId
     * @return success -> return  deviceId ,fail -> return "" (none string)
     */
    public static String getIMEI()
    {
        if(m_context == null)
            return "";

        String result = "";
        try
        {
            final TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);

            // Any exception from the service lookup or this call leaves result at "". A value the
            // call returns, null included, is passed back as is.
            result = tm.getDeviceId();  //取得IMEI
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Returns the unique SIM's Serial Number
     * @return success -> return  SIM's Serial Number ,fail -> return "" (none string)
     */
    public static String getSimSerialNumber() {
        if(m_context == null)
            return "";

        String result = "";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
            // Same pattern as getIMEI: an exception gives "", and otherwise the call's own result
            // is returned.
            result = telephonyManager.getSimSerialNumber();
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * 判斷中國SIM卡營運商
     * 若非中國SIM卡 ，則返回 ""
     * @return string
     */
    public static String detectChinaSim() {
        // Uses ArkUtil's context rather than the checked m_context. The operator string is matched
        // against three fixed lists of codes, each giving one short tag, and an unmatched or null
        // operator gives "".
        TelephonyManager  telephonyManager = (TelephonyManager)ArkUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getSimOperator();
        if (operator != null) {
            if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")
                    || operator.equals("46020")) {
                return "CM";
            } else if (operator.equals("46001") || operator.equals("46006")) {
                return "CU";
            } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
                return "CT";
            }

        }
        return "";
    }

    /**
     * 取得IMSI
     * @return string
     */
    public static String getIMSI() {
        if(m_context == null)
            return "";

        String result = "";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
            // An exception gives "", while the subscriber ID the call returns, null included, is
            // passed back unchanged.
            result = telephonyManager.getSubscriberId();
        }
        catch (Exception e)
        {

        }
        return result;
    }


    /**
     * 取得 MAC 位址
     * @return success -> return MAC address ,fail -> return "" (none string)
     */
    public static String getWLANMACAddress() {
        if(m_context == null)
            return "";

        try
        {
            String result = "";
            // Scans every network interface but formats only the one named wlan0; without it the
            // result stays "".
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 without a hardware address ends the scan at once with "".
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b: macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A and
                    // 0x1B build "0A:1B:".
                    res1.append(String.format("%02X:",b));
                }
                if (res1.length() > 0) {
                    // Drops the trailing colon, giving "0A:1B", which the next line lowercases to
                    // "0a:1b".
                    res1.deleteCharAt(res1.length() - 1);
                }
                result = res1.toString().toLowerCase();
            }
            return result;
        }
        catch (Exception ignore) { }
        // Reached only when listing the interfaces throws.
        return "";
    }


    /**
     * Builds a UUID whose high 64 bits are the package name's hash and whose low 64 bits are a
     * serial mixed from device identifiers, so one device gives different values to different
     * packages. It returns "" without a context or on any exception.
     */
    public static String deviceUniqueIdentifier() {
        if(m_context == null)
            return "";

        long serial = 0;
        try
        {
            String _ANDROID_ID = getAndroidID();

            // Starts from the ANDROID_ID hash, widened from int to long. The fallbacks below also
            // compare against this value to tell whether anything has changed it.
            serial = _ANDROID_ID.hashCode();



            String imei = getIMEI();

            if (imei != null && imei.length() > 0) 
            {
                // A present IMEI replaces the ANDROID_ID hash entirely, with its own hash shifted
                // into the upper 32 bits; an IMEI hash of 1 gives 4294967296.
                serial = ((long) imei.hashCode() << 32);
            }

            String wifimac = getWLANMACAddress();

            // The MAC hash is added only for a non-empty address other than two fixed values,
            // compared without case. With the IMEI example above and a MAC hash of 5, the serial
            // becomes 4294967301.
            if (wifimac != null && wifimac.length() > 0 && !wifimac.equalsIgnoreCase("00:00:00:00:00:00") && !wifimac.equalsIgnoreCase("02:00:00:00:00:00"))
            {
                serial += wifimac.hashCode();
            }
            
            // Fall back to IMSI, then to the build serial, when nothing else changed the value
            if(serial == _ANDROID_ID.hashCode())
            {
                String imsi = getIMSI();

                if (imsi != null && imsi.length() > 0) 
                {
                    serial = imsi.hashCode();
                }

            }

            // Compared against the ANDROID_ID hash again, so the build serial is used only when
            // the IMSI did not replace the value either.
            if(serial == _ANDROID_ID.hashCode())
            {
                String build = getBuild("SERIAL");
                if (build != null && build.length() > 0)
                {
                    serial = build.hashCode();
                }
            }

            long appCode = m_context.getPackageName().hashCode();

            UUID deviceUuid = new UUID(appCode, serial);

            // toString prints the two longs in the standard 8-4-4-4-12 hex form.
            return deviceUuid.toString();
        }
        catch(Exception e)
        {
        }
        return "";
    }

    /**
     * Get DeviceInfo instance object
     * @return
     */
    public static Object instance()
    {
        // Created on the first call and returned unchanged after that; registerNetworkListener
        // needs such an instance.
        if(_instance == null)
            _instance = new DeviceInfoUtil();
        return _instance;
    }

    static DeviceInfoUtil _instance = null;

    /**
     * get app version name
     * @return app version name
     */
    public static String readVersionName()
    {
        String strVersion="";
        try {
            PackageManager packageManager = ArkUtil.getContext().getPackageManager();
            // Looks up this app's own package with no extra flags; a NameNotFoundException is
            // printed and gives "".
            PackageInfo packInfo = packageManager.getPackageInfo(ArkUtil.getContext().getPackageName(),0);
            String Name = packInfo.versionName;
            System.out.println("Name"+Name);
            strVersion=Name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            strVersion="";
        }
        return strVersion;
    }

    /**
     * get app version code
     * @return app version code
     */
    public static String readVersionCode()
    {
        String strCode="";
        try {
            PackageManager packageManager = ArkUtil.getContext().getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(ArkUtil.getContext().getPackageName(),0);
            // The int code is boxed so that toString gives its decimal text; for example, 12
            // becomes "12".
            Integer Code = packInfo.versionCode;
            strCode=Code.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            strCode="";
        }
        return strCode;
    }

    /**
     * Labels returned by getNetWorkType; readNetworkConnection treats every one except NoNetwork
     * as connected.
     */
    static final String NETWORKTYPE_INVALID = "NoNetwork";
    static final String NETWORKTYPE_WIFI = "WIFI";
    static final String NETWORKTYPE_2G = "2G";
    static final String NETWORKTYPE_3G = "3G";
    static final String NETWORKTYPE_4G = "4G";
    static final String NETWORKTYPE_LAN = "LAN";
    static final String NETWORKTYPE_UNKNOWN = "Unknown";

    /**
     * Expects ArkUtil.init to have run, since m_context is used here without a null check.
     */
    public static String getNetWorkType()
    {
        String mNetWorkType = NETWORKTYPE_INVALID;
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives NoNetwork. A connected type other
        // than WIFI, MOBILE or ETHERNET also keeps NoNetwork, because no branch sets another label
        // for it.
        if (networkInfo != null && networkInfo.isConnected())
        {
            String type = networkInfo.getTypeName();

            if (type.equalsIgnoreCase("WIFI"))
            {
                mNetWorkType = NETWORKTYPE_WIFI;
            }
            else if (type.equalsIgnoreCase("MOBILE"))
            {
                // getMobileNetworkType gives 2, 3, 4 or 999; 999, like any other value, maps to
                // Unknown.
                switch (getMobileNetworkType())
                {
                    case 2:
                        mNetWorkType = NETWORKTYPE_2G;
                        break;
                    case 3:
                        mNetWorkType = NETWORKTYPE_3G;
                        break;
                    case 4:
                        mNetWorkType = NETWORKTYPE_4G;
                        break;
                    default:
                        mNetWorkType = NETWORKTYPE_UNKNOWN;
                        break;
                }
            }
            else if (type.equalsIgnoreCase("ETHERNET"))
            {
                mNetWorkType = NETWORKTYPE_LAN;
            }
        }
        else
        {
            mNetWorkType = NETWORKTYPE_INVALID;
        }
        return mNetWorkType;
    }

    /**
     * Queries getNetWorkType again for each comparison, up to six times. It returns true for every
     * label but NoNetwork, so a mobile link of unknown generation counts as connected.
     */
    public static boolean readNetworkConnection()
    {
        if(getNetWorkType().equals(NETWORKTYPE_WIFI))
            return true;
        if(getNetWorkType().equals(NETWORKTYPE_2G))
            return true;
        if(getNetWorkType().equals(NETWORKTYPE_3G))
            return true;
        if(getNetWorkType().equals(NETWORKTYPE_4G))
            return true;
        if(getNetWorkType().equals(NETWORKTYPE_UNKNOWN))
            return true;
        if(getNetWorkType().equals(NETWORKTYPE_LAN))
            return true;

        return false;
    }

    /**
     * Groups telephony network types into generation numbers 2, 3 or 4. Any type not listed here
     * returns 999, which getNetWorkType reports as Unknown.
     */
    @SuppressLint("MissingPermission")
    private static int getMobileNetworkType() {
        TelephonyManager manager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = manager.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 2;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;

            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return 3;
        }
        return 999;
    }

    /**
     * Returns whether the active network is connected or connecting. With no active network, the
     * call on null throws inside the try, is logged, and leaves false.
     */
    public static boolean NetworkConnectedOrConnecting(){
        boolean result = false;

        if(m_context == null)
            return result;


        NetworkInfo activeNetInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetInfo.isConnectedOrConnecting();
        }
        catch (Exception ex)
        {
            Log.v("getNetworkType", ex.toString());
        }

        return result;

    }

    public static String NetworkNowStatus(){
        String result = "";

        if(m_context == null)
            return result;


        NetworkInfo activeNetInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // No active network is reported as its state, disconnected
            NetworkInfo.State state = activeNetInfo == null ? NetworkInfo.State.DISCONNECTED : activeNetInfo.getState();

            // Returns the state enum's name, such as CONNECTED or DISCONNECTED. On an exception
            // its text is returned instead, so callers always get a string.
            result = state.toString();
        }
        catch (Exception ex)
        {
            Log.v("getNetworkType", ex.toString());

            result = ex.toString();
        }

        return result;

    }

    /**
     * Same pattern as NetworkConnectedOrConnecting, reporting isAvailable; this is the value the
     * connectivity receiver sends to native code.
     */
    public static boolean NetworkAvailable(){
        boolean result = false;

        if(m_context == null)
            return result;


        NetworkInfo activeNetInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetInfo.isAvailable();
        }
        catch (Exception ex)
        {
            Log.v("getNetworkType", ex.toString());
        }

        return result;

    }

    /**
     * Reports isConnected for the active network, and false when there is none.
     */
    public static boolean NetworkConnected(){
        boolean result = false;

        if(m_context == null)
            return result;


        NetworkInfo activeNetInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetInfo.isConnected();
        }
        catch (Exception ex)
        {
            Log.v("getNetworkType", ex.toString());
        }

        return result;

    }

    /**
     * Reports isFailover for the active network, and false when there is none.
     */
    public static boolean NetworkFailover(){
        boolean result = false;

        if(m_context == null)
            return result;


        NetworkInfo activeNetInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetInfo.isFailover();
        }
        catch (Exception ex)
        {
            Log.v("getNetworkType", ex.toString());
        }

        return result;

    }

    /**
     * Reports isRoaming for the active network, and false when there is none.
     */
    public static boolean NetworkRoaming(){
        boolean result = false;

        if(m_context == null)
            return result;


        NetworkInfo activeNetInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetInfo.isRoaming();
        }
        catch (Exception ex)
        {
            Log.v("getNetworkType", ex.toString());
        }

        return result;

    }

    /**
     * This is an instance method because the receiver is an inner class. Passing true registers a
     * fresh receiver for connectivity broadcasts; passing false unregisters and clears the current
     * one, and does nothing if none is registered.
     */
    public void registerNetworkListener(boolean action)
    {
        if(action)
        {
            try
            {
                // A receiver registered before is replaced, not left registered
                if(connectivityReceiver != null) m_context.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = new ConnectivityBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // From the UPSIDE_DOWN_CAKE API level on, registration passes an explicit export
                // flag; older levels use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    m_context.registerReceiver(connectivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                }else{
                    m_context.registerReceiver(connectivityReceiver, intentFilter);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if(connectivityReceiver != null)
            {
                m_context.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }

        }
    }
}
