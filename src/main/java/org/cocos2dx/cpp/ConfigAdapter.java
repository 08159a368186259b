/*
 * Exposes configuration held in native code to Java through JNI methods, plus a lazily created
 * singleton. GetEnvironmentType turns the native environment number into an EnvironmentType, and
 * the string getters return values straight from native code. The native library must be loaded
 * before any native method is called, or the call throws UnsatisfiedLinkError.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

public class ConfigAdapter {
    private static final String TAG = "ConfigAdapter";
    private static ConfigAdapter s_instance = null;

    private Activity m_activity = null;

    public void Init(Activity activity) {
        m_activity = activity;
    }

    private static native int GetSystemEnvironment();

    public static EnvironmentType GetEnvironmentType() {
        Log.i(TAG, "EnvironmentType!!!!!!!! ");
        int env = GetSystemEnvironment();

        Log.i(TAG, "ConfigAdapter GetSystemEnvironment env: " + env);

        // The numbers 0 to 5 follow the enum's declaration order; any other value is logged and
        // null is returned, so callers must handle null.
        switch (env) {
            case 0:
                return EnvironmentType.PROGRAM;
            case 1:
                return EnvironmentType.DEVELOPMENT;
            case 2:
                return EnvironmentType.TESTING;
            case 3:
                return EnvironmentType.CLOUDTESTING;
            case 4:
                return EnvironmentType.IOSTESTING;
            case 5:
                return EnvironmentType.PRODUCTION;
            default:
                Log.e(TAG, "unknown environment Type" + env);
                break;
        }

        return null;
    }

    public static ConfigAdapter GetInstance()
    {
        if(s_instance == null)
        {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (ConfigAdapter.class)
            {
                if(s_instance == null)
                {
                    s_instance = new ConfigAdapter();
                }
            }
        }
        return s_instance;
    }

    public static void DestroyInstance() {
        if(s_instance != null)
        {
            synchronized (ConfigAdapter.class)
            {
                // The next GetInstance call builds a new instance.
                s_instance = null;
            }
        }
    }

    public static native boolean GetBoolByKey(String key);
    public static native String GetAccountId();
    public static native String GetNickname();
    //FacebookApplicationId: 取得Facebook登入與其他功能用的id
    public static native String GetFacebookApplicationId();
    public static native String GetFacebookRegisterUrl();//fb註冊
    public static native String GetAPNUrl();
    public static native String GetFacebookRegisterCountUrl();
    public static native String GetPayDataUrl();
    public static native String GetFacebookAuthUrl();
    public static native String GetDownloadAppUrl();//下载游戏
    public static native String GetPurchaseTraceUrl();


    /**
     * Keep this order in step with the switch in GetEnvironmentType.
     */
    public enum EnvironmentType
    {
        PROGRAM,
        DEVELOPMENT,
        TESTING,
        CLOUDTESTING,
        IOSTESTING,
        PRODUCTION
    }

}
