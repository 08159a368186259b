/*
 * Handles download-complete broadcasts and opens the package installer for the APK whose download
 * id was saved under "apk" in the "downloadapk" preferences.
 */
package org.cocos2dx.cpp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class DownLoadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 取得完成下載的 ID
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        Log.d("DownLoadBroadcastReceiver", "完成下載的檔案 ID = " + downloadId);

        // 有可能會收到其他下載的廣播，我們先檢查ID是否為我們要的
        SharedPreferences sPreferences = context.getSharedPreferences("downloadapk", Context.MODE_PRIVATE);
        long savedDownloadId = sPreferences.getLong("apk", 0);

        if (savedDownloadId == downloadId) {
            // 取得下載的service
            // 取得下載檔的位置
            DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri apkUri = dManager.getUriForDownloadedFile(downloadId);

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 the installer needs this grant to read the content URI from
                // DownloadManager.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            installIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if(AppActivity.s_instance == null)
            {
                // With no live AppActivity, the receiver's context is not an activity, so the
                // installer must start in a new task.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installIntent);
            }
            else
            {
                // Started through the activity, the installer's result comes back with
                // REQUEST_CODE_USER_CANCEL_INSTALL.
                AppActivity.s_instance.startActivityForResult(installIntent, AppActivity.REQUEST_CODE_USER_CANCEL_INSTALL);
            }

        }
    }

}
