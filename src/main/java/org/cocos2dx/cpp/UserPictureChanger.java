/*
 * Lets the user choose a picture from the camera or the album, crops it to a square of the
 * requested size and reports the result to native code through the native callback methods. The
 * singleton must be given the activity through Init before any other call, since every dialog and
 * intent uses m_activity. PickAndClipImage stores the clip size and shows a choice dialog; the
 * chosen intent comes back through OnActivityResult, which the host activity must call. That
 * method sends a camera or album result into the crop activity, then reports the cropped file's
 * path. A separate path, PickImageFromGallery, skips cropping: it reads the picked file,
 * downscales it when it is over 512 pixels and reports its path and size.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.advxyztech.iRichPH.R;

import java.io.File;
import java.io.FileOutputStream;

public class UserPictureChanger {

    private static final String LogTag = "UserPictureChanger";

    /**
     * Request codes kept distinct so OnActivityResult can route each returning intent; the two
     * crop codes record which source fed the crop.
     */
    public static final int PICK_PICTURE = 939;
    public static final int CAMERA_REQCODE = 989;
    public static final int ALBUM_REQCODE = 999;

    public static final int CROP_CAMERA_REQCODE = 949;
    public static final int CROP_ALBUM_REQCODE = 959;

    /**
     * Bounds used only by the PICK_PICTURE branch, which shrinks larger pictures to fit inside
     * them.
     */
    private static final int PIC_MAX_WIDTH = 512;
    private static final int PIC_MAX_HEIGHT = 512;

    private static final String OUTPUT_DIR_NAME = "TMD";

    /**
     * Both names are fixed, so every crop overwrites the same output file. Camera captures and
     * downscaled gallery picks share the temp file, so each flow overwrites the file left by the
     * one before it.
     */
    private static final String IMAGE_FILE_NAME = "myPhoto.png";
    private static final String IMAGE_FILE_CAPTURE_OUTPUT = "tempPhoto.png";


    public static final int CLEAR_REQCODE = 979;
    public static final int CANCEL_REQCODE = 969;

    private static final int AVATAR_MAX_SIZE = 150;
    private static final int COMPRESS_QUALITY = 90;

    /**
     * Created lazily by getInstance and cleared by destroyInstance.
     */
    private static UserPictureChanger s_instance;

    /**
     * Stays null until Init, so any dialog or intent started before Init fails on this field.
     */
    private Activity m_activity = null;

    /**
     * The defaults hold until PickAndClipImage overwrites them. StartPhotoCrop reads them as the
     * crop's outputX and outputY, so they must be set before the crop starts.
     */
    private int m_clipWidth = 150;
    private int m_clipHeight = 150;

    /**
     * The check runs under the class lock, so threads calling at the same time get one shared
     * instance until destroyInstance clears it.
     */
    public static UserPictureChanger getInstance() {
        synchronized (UserPictureChanger.class) {
            if (s_instance == null) {
                s_instance = new UserPictureChanger();

            }
        }
        return s_instance;
    }

    /**
     * After this, the next getInstance builds a fresh object with a null activity and 150 by 150
     * clip size, so Init must be called again.
     */
    public static void destroyInstance() {
        synchronized (UserPictureChanger.class) {
            s_instance =null;
        }
    }

    /**
     * The result of mkdirs is ignored here, so both file helpers repeat the same directory check
     * before they build a path.
     */
    public void Init(Activity activity) {
        m_activity = activity;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), OUTPUT_DIR_NAME);
        if (!file.exists() || !file.isDirectory())
            file.mkdirs();
    }

    /**
     * The clip size is stored before the dialog opens because the crop that reads it starts later,
     * after the camera or album returns. runOnUiThread lets callers on other threads show the
     * dialog.
     */
    public void PickAndClipImage(int clipWidth, int clipHeight) {
        m_clipWidth = clipWidth;
        m_clipHeight = clipHeight;
        // 使用相機或相簿
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(m_activity)
                        .setTitle(R.string.photo_res)
                        .setCancelable(true)
                        .setItems(new String[] { m_activity.getResources().getString(R.string.camera), m_activity.getResources().getString(R.string.album) }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The index follows the order of the item array: 0 is the camera
                                // and 1 is the album.
                                if (which == 0) {
                                    //  從相機
                                    OnClickCamera();

                                }else if (which == 1) {
                                    //  從相簿
                                    OnClickAlbum();
                                }

                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //  取消
                                cancelCapturePic();
                            }
                        }).show();
            }
        });
    }


    /**
     * Returns true only when a crop was started or the cropped picture was reported. Unknown
     * request codes give false. An exception is printed, ends the flow with its cancel callback and
     * also gives false.
     */
    public boolean OnActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(LogTag, "UserPictureChanger onActivityResult: " + requestCode + " "+resultCode);
        try {
            switch (requestCode) {

                // 相機
                case CAMERA_REQCODE:
                    if (resultCode == Activity.RESULT_OK) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File outPutPhotoFile = GetTempPhotoFile();
                            Uri imageUri = FileProvider.getUriForFile(m_activity, m_activity.getApplicationContext().getPackageName() + ".provider", outPutPhotoFile);
                            // The camera wrote into the temp file passed as EXTRA_OUTPUT by
                            // OnClickCamera, so the returned intent is not read and that file is
                            // cropped instead.
                            StartPhotoCrop(imageUri, CROP_CAMERA_REQCODE);
                        } else {
                            File outPutPhotoFile = GetTempPhotoFile();
                            Uri imageUri = Uri.fromFile(outPutPhotoFile);
                            StartPhotoCrop(imageUri, CROP_CAMERA_REQCODE);
                        }
                        return true;
                    } else {
                        //  取消
                        cancelCapturePic();
                        return false;
                    }

                case CROP_CAMERA_REQCODE:
                case CROP_ALBUM_REQCODE:
                    // The crop writes to the fixed output file, yet a null data intent still
                    // counts as a cancel here.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // Reports the path StartPhotoCrop gave the crop as EXTRA_OUTPUT, not
                        // anything read from the returned intent.
                        picSavedCallBack(GetOutputPhotoFile().getAbsolutePath());
                        return true;
                    } else {
                        cancelCapturePic();
                        return false;
                    }
                case ALBUM_REQCODE:
                    if (resultCode == Activity.RESULT_OK ) {
                        // If data is null this call throws, and the catch below reports it through
                        // cancelCapturePic.
                        Uri pickedPhotoUri =  data.getData();
                        if (pickedPhotoUri != null) {
                            StartPhotoCrop(pickedPhotoUri,  CROP_ALBUM_REQCODE);
                            return true;
                        }else {
                            cancelCapturePic();
                            return false;
                        }

                    } else {
                        //  取消
                        cancelCapturePic();

                        return false;
                    }
                // This branch never starts a crop and returns false whether the pick succeeds or
                // not. It reports through onImagePick or onCancelPickImage instead.
                case PICK_PICTURE:
                    if(resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                    Uri selectedImageUri = data.getData();
                    //MEDIA GALLERY
                    String imagePath = getPathFromUri(selectedImageUri);

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    // Bounds-only decode reads the dimensions without allocating pixels. If the
                    // file cannot be decoded, both stay -1.
                    BitmapFactory.decodeFile(imagePath, bitmapOptions);
                     int pickedPhotoHeight = bitmapOptions.outHeight;
                    int pickedPhotoWidth = bitmapOptions.outWidth;
                    // A path that gives no picture ends the pick as cancelled
                    if(pickedPhotoWidth <= 0 || pickedPhotoHeight <= 0){
                        onCancelPickImage();
                    // Downscale pictures larger than the maximum size before handing them over
                    }else if(pickedPhotoWidth > PIC_MAX_WIDTH || pickedPhotoHeight > PIC_MAX_HEIGHT){
                        // The factor is the larger ceiling ratio, so both sides fit. For example,
                        // 1200x800 gives ceil(2.34)=3 and ceil(1.56)=2, so rq=3 and the size
                        // passed on is 400x266.
                        int rq = (int) Math.max(Math.ceil(pickedPhotoWidth/ (float) PIC_MAX_WIDTH), Math.ceil(pickedPhotoHeight / (float)PIC_MAX_HEIGHT));

                        pickedPhotoHeight /= rq;
                        pickedPhotoWidth /= rq;
                        bitmapOptions.inJustDecodeBounds = false;
                        bitmapOptions.inSampleSize = rq;
                        bitmapOptions.inPurgeable = true;


                        // The decoder samples by a power of two, so the result is scaled to the size passed on
                        Bitmap newBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imagePath, bitmapOptions), pickedPhotoWidth, pickedPhotoHeight, true);
                        // The reduced copy goes to the shared temp file, replacing any camera
                        // capture left there.
                        File imgFile = GetTempPhotoFile();
                        FileOutputStream out = new FileOutputStream(imgFile);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, out);
                        out.close();

                        newBitmap.recycle();

                        imagePath = imgFile.getAbsolutePath();
                        // Native code gets the temp file's path with the reduced dimensions, which
                        // match the bitmap just written.
                        onImagePick(imagePath, pickedPhotoWidth, pickedPhotoHeight);


                    }else {
                        // Pictures already within 512x512 are reported from their own path with no
                        // copy.
                        onImagePick(imagePath, pickedPhotoWidth, pickedPhotoHeight);
                    }//end rq
                    }else {
                        onCancelPickImage();
                    }//end data
                    }else {
                        onCancelPickImage();
                    }


                    return false;

            }
        } catch (Exception e) {
            e.printStackTrace();
            if (requestCode == PICK_PICTURE) {
                onCancelPickImage();
            } else {
                cancelCapturePic();
            }
        }

        // Reached by request codes the switch does not handle and after the catch.
        return false;
    }

    /**
     * The picker returns a content URI in the result's data, which the ALBUM_REQCODE branch hands
     * to the crop.
     */
    private void OnClickAlbum() {
        Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        m_activity.startActivityForResult(albumIntent,  ALBUM_REQCODE);
    }

    /**
     * When AppActivity.checkCameraPermission() gives false, this returns without starting an
     * intent or calling any native callback.
     */
    public void OnClickCamera() {
        // 沒權限就先要求
        if(AppActivity.checkCameraPermission() == false){
            return;
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // These extras go to the camera app as-is, and only apps that recognise them act on them.
        if(HasBackCamera()){
            cameraIntent.putExtra("aspectX", 1);
            cameraIntent.putExtra("aspectY", 1);
        }else {
            cameraIntent.putExtra("cameraswnsensortype", 0x2);
            cameraIntent.putExtra("fullScreen", false);
            cameraIntent.putExtra("showActionIcons", false);
        }

        // The capture is written to the temp file, which the CAMERA_REQCODE branch later resolves
        // again by the same fixed name.
        File cameraFile = GetTempPhotoFile();
        Log.d(LogTag, "[UserPictureChanger] [onClickCamera] --> " + cameraFile.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri imageUri = FileProvider.getUriForFile(m_activity, m_activity.getApplicationContext().getPackageName() + ".provider", cameraFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }else {
            Uri imageUri = Uri.fromFile(cameraFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        // The result returns through OnActivityResult under CAMERA_REQCODE.
        m_activity.startActivityForResult(cameraIntent, CAMERA_REQCODE);
    }

    /**
     * 呼叫圖片裁減器
     *
     * @param imageUri
     */
    private void StartPhotoCrop(Uri imageUri, int code) {

        // Both the camera and album paths end here. The crop is fixed at 1:1 with the stored clip
        // size as output, and it writes to the output file rather than returning the bitmap in the
        // intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(imageUri,  "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", m_clipWidth);
        intent.putExtra("outputY", m_clipHeight);

        File outPutPhotoFile = GetOutputPhotoFile();
        Log.d(LogTag, "[UserPictureChanger] [StartPhotoCrop] --> " + outPutPhotoFile.getAbsolutePath());
        intent.putExtra("scale", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(m_activity,m_activity.getApplicationContext().getPackageName() + ".provider", outPutPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            Uri uri = Uri.fromFile(outPutPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // PNG output matches the .png name of the output file.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        intent.putExtra("noFaceDetection", true); // face detection does not work for png's
        intent.putExtra("return-data", false);
        m_activity.startActivityForResult(intent, code);
    }

    /**
     * 取得App圖片儲存位置
     *
     * @return
     */
    private File GetOutputPhotoFile() {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), OUTPUT_DIR_NAME);
        if (!directory.exists() || !directory.isDirectory())
            directory.mkdirs();
        return new File(directory, IMAGE_FILE_NAME);
    }

    /**
     * Each call re-creates the directory if needed, so the path stays usable even if the directory
     * was removed after Init.
     */
    private File GetTempPhotoFile() {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), OUTPUT_DIR_NAME);
        if (!directory.exists() || !directory.isDirectory())
            directory.mkdirs();
        return new File(directory, IMAGE_FILE_CAPTURE_OUTPUT);
    }


    /**
     * Returns at the first back-facing camera; a device with no cameras gives false.
     */
    private boolean HasBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    private boolean HasCamera() {
        int numCameras = Camera.getNumberOfCameras();
        return numCameras > 0;
    }

    /**
     * Lets the caller end a capture flow by reporting the same cancel that a dismissed dialog or a
     * failed result gives.
     */
    public void cancelCamera(){
        cancelCapturePic();
    }

    /**
     * Limits the choice to PNG files. The result comes back under PICK_PICTURE, which downscales
     * instead of cropping, so the stored clip size plays no part.
     */
    public void PickImageFromGallery(){

        Intent intent = new Intent();
        intent.setType("image/png");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        m_activity.startActivityForResult(Intent.createChooser(intent, "請選一張照片"), PICK_PICTURE);

    }

    /**
     * The result is a filesystem path, an empty string or null. A null URI gives "", as do unknown
     * document authorities and non-primary storage volumes. Non-document URIs are looked up for
     * content schemes, used directly for file schemes and give null otherwise.
     */
    private String getPathFromUri(Uri uri) {
        if (uri == null) {
            return "";
        } else {
            String path = null;

            if (DocumentsContract.isDocumentUri(m_activity, uri)) {

                String authority = uri.getAuthority();
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // A document id such as "primary:DCIM/a.png" splits into "primary" and
                    // "DCIM/a.png", giving the external storage root plus "/DCIM/a.png".
                    String[] divide = DocumentsContract.getDocumentId(uri).split(":");
                    String type = divide[0];
                    if ("primary".equals(type)) {
                        path = Environment.getExternalStorageDirectory() + "/" + divide[1];
                        return path;
                    } else {
                        path = "";
                        return path;
                    }
                } else if ("com.android.providers.downloads.documents".equals(authority)) {
                    String id = DocumentsContract.getDocumentId(uri);
                    // A download id that is not numeric makes parseLong throw. OnActivityResult's
                    // catch turns that into onCancelPickImage.
                    Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    return this.queryAbsolutePath(m_activity, downloadUri);
                } else {
                    if ("com.android.providers.media.documents".equals(authority)) {
                        // Media ids look like "image:42": the type picks the collection and the
                        // number becomes the row id.
                        String[] divide = DocumentsContract.getDocumentId(uri).split(":");
                        String type = divide[0];
                        Uri contentUri = null;
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            if (!"audio".equals(type)) {
                                return null;
                            }
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }

                        Uri mediaUri = ContentUris.withAppendedId(contentUri, Long.parseLong(divide[1]));
                        return this.queryAbsolutePath(m_activity, mediaUri);
                    }

                   return "";
                }
            } else {
                String scheme = uri.getScheme();
                if ("content".equals(scheme)) {
                    path = this.queryAbsolutePath(m_activity, uri);
                } else {
                    if ("file".equals(scheme)) {
                        path = uri.getPath();
                    }
                }

                return path;
            }
        }
    }

    /**
     * Reads the DATA column of the first row. It returns null when there is no cursor or no row,
     * or when the query throws. The cursor is closed on every path.
     */
    public String queryAbsolutePath(Context context, Uri uri) {
        String[] projection = new String[] { MediaStore.Images.Media.DATA };
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    ///========= Native call back function ============

    private native void picSavedCallBack(String fileName);
    /**
     * These are implemented in native code. Each flow ends with exactly one of them, except when
     * the camera permission check stops it early.
     */
    private native void cancelCapturePic();
    private native void onImagePick(String fileName,int pickedPhotoWidth, int pickedPhotoHeight);
    private native void onCancelPickImage();

}
