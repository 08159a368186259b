/*
 * Works out two storage directory paths, each ending in a separator, and keeps them in a lazily
 * created singleton. Until Init runs, both getters return "".
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class UUIDManager {
    private static UUIDManager s_instance = null;
    private static final String TAG = "UUIDManager";
    private String m_devicePathStr = "";
    private String m_appPathStr = "";

    private UUIDManager() {
    }

    public static UUIDManager GetInstance() {
        if (s_instance == null) {
            synchronized (UUIDManager.class) {
                if (s_instance == null) {
                    s_instance = new UUIDManager();
                }
            }
        }

        return s_instance;
    }

    /**
     * A later GetInstance call builds a fresh object whose paths stay empty until Init runs again.
     */
    public static void DestoryInstance() {
        if (s_instance != null) {
            synchronized (UUIDManager.class) {
                s_instance = null;
            }
        }
    }

    /**
     * Sets the device path only when external storage is mounted, creating the directory if it is
     * missing. One package name uses the external files directory itself; every other package uses
     * a subdirectory inside it.
     */
    public void Init(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
            File devicePath;
            if (context.getPackageName().equals("com.ctminimartco.BEsT")) {
                devicePath = context.getExternalFilesDir(null);
            } else {
                devicePath = new File(context.getExternalFilesDir(null), ".igs.vigor.kh");
            }

            m_devicePathStr = devicePath.getAbsolutePath() + File.separator;
            if (!devicePath.exists()) {
                devicePath.mkdirs();
            }
        }

        // Set on every call, whatever the external storage state.
        m_appPathStr = context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public String GetDevicePath() {
        return m_devicePathStr;
    }

    public String GetAppPath() {
        return m_appPathStr;
    }


}
