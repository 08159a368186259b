/*
 * Downloads one URL into the Download folder on external storage while a progress dialog that
 * cannot be cancelled shows the percentage. When the saved file has an apk extension, it then
 * launches the package installer. The background step first asks the server for a file name, with
 * redirects off, and then fetches the body with a second GET. onPostExecute branches on the "done"
 * or "failed" result and reads the name and extension fields written in the background.
 */
package com.fensaria.ark;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Download extends AsyncTask<Void, String, String> {

    Context context;
    String  url;
    ProgressDialog mProgressDialog;
    String filename;
    String fileExtension;
    String message;

    /**
     * The name and extension start empty; retrieveFilename fills them in when the task runs.
     */
    public Download(Context context,String url,String message)
    {
        this.context = context;
        this.url = url;
        this.message = message;

        this.filename = "";
        this.fileExtension = "";
    }

    // Executed before the background process begins
    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    // The background process
    @Override
    protected String doInBackground(Void... params) {

        try {
            retrieveFilename();

            URL url = new URL(this.url);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(10000);
            c.connect();

            // Check for valid response code. If this is successful, we proceed to start downloading
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {

                // Get filesize
                int fileLength = c.getContentLength();

                // Starting download
                String PATH = Environment.getExternalStorageDirectory() + "/Download/";
                Log.v("", "PATH:" + PATH);

                File dirFile = new File(PATH);
                // mkdirs creates any missing folders. Its result is not checked, so a failure
                // shows up as an IOException when the stream below is opened.
                dirFile.mkdirs();

                File outputFileAPKOrZip = new File(dirFile,filename);

                FileOutputStream fos = new FileOutputStream(outputFileAPKOrZip);
                InputStream is = c.getInputStream();

                byte[] buffer = new byte[1024];
                int len1 = 0;
                long total = 0;

                while ((len1 = is.read(buffer)) != -1) {
                    total += len1;
                    // Publish the progress in percent, when the server gave the length
                    if (fileLength > 0) {
                        // total is a long, so 100 * total cannot overflow; 512 of 2048 bytes gives
                        // 25.
                        Integer publish = (int)((100 * total) / fileLength);
                        publishProgress(publish + "");
                    }
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
                return "done";
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on a non-200 status or any caught URL or I/O exception.
        return "failed";
    }


    // Updating the progress bar
    protected void onProgressUpdate(String... progress) {
        // The percentage arrives as a string and is parsed back to an int here.
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    // Close the progress dialog and install a downloaded APK
    @Override
    protected void onPostExecute(String result) {
        mProgressDialog.dismiss();
        if (result.equals("done")) {

            // The extension is lowercased, so a name ending in .APK also installs.
            if(fileExtension.toLowerCase().equals("apk"))
            {
                installAPK(filename);
            }

        }
    }


    private void installAPK(final String fileName)
    {
        try {
            // Finishes the game activity and waits half a second before launching the installer
            // through ArkUtil's context.
            ArkUtil.getActivity().finish();
            Thread.sleep(500);

            //安裝
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String folder = Environment.getExternalStorageDirectory() + "/Download/";
            // The installer reads the file through this app's FileProvider
            Uri apk = FileProvider.getUriForFile(ArkUtil.getContext(), ArkUtil.getContext().getPackageName() + ".provider", new File(folder, fileName));
            intent.setDataAndType(apk, "application/vnd.android.package-archive");
            // Lets the installer read the provider URI passed in this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ArkUtil.getContext().startActivity(intent);
        } catch (Exception ex) {
            // Any failure is swallowed, so nothing is installed and nothing is reported.
            ex.getMessage();
        }

    }

    private void retrieveFilename()
    {
        String outFileName = "";
        String fileExtension = "";
        try {
            URL url = new URL(this.url);
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so the header is read from the first response only.
            ucon.setInstanceFollowRedirects(false);
            String raw = "";
            String field = "Content-Disposition";
            ucon.connect();
            raw = ucon.getHeaderField(field);
            ucon.disconnect();
            if (raw != null && raw.contains("filename=")) {
                // Keeps the text after filename= and then drops quotes and spaces, so attachment;
                // filename="game.apk" gives game.apk.
                outFileName = raw.split("filename=")[1];
                outFileName = outFileName.replace("filename=","");
                outFileName = outFileName.replace("\"","");
                outFileName = outFileName.trim();
            }
            else
            {
                String str_url = this.url;
                // Without the header, the name is the text after the URL's last slash, so
                // .../files/game.apk gives game.apk.
                outFileName = str_url.substring(str_url.lastIndexOf("/") + 1,
                        str_url.length());
            }

            // getName keeps only the last path component, so a header name like dir/game.apk
            // becomes game.apk.
            outFileName = new File(outFileName).getName();

            // With no dot, lastIndexOf returns -1, so the whole name becomes the extension.
            fileExtension = outFileName.substring(outFileName.lastIndexOf(".") + 1,
                    outFileName.length()); //extension without the dot

        } catch (MalformedURLException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

        // The locals shadow the fields, which are set only here. After an exception caught before
        // any name was found, both stay empty.
        this.filename = outFileName;
        this.fileExtension = fileExtension;
    }
}
