/*
 * Tests the picture flows that the game starts through AppActivity's static methods: pick or
 * capture then crop, plain gallery pick, and asset-pack download. Each flow posts a chooser dialog
 * or starts an activity for result. The test answers those requests in the order they were
 * started, then reads the native callbacks recorded in NativeGame.calls. Cropped output lands in
 * the TMD folder under Pictures and is exposed through the app's FileProvider. Asset packs are
 * served from a temporary folder named by a system property.
 */
package com.advxyztech.iRichPH;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.nativegame.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PictureTest extends AppTestCase {
    /**
     * Both the crop output myPhoto.png and the camera or gallery tempPhoto.png are written here.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TMD");

    /**
     * Item 0 of the chooser is the camera and item 1 the album. Title and labels are checked on
     * every call.
     */
    private AlertDialog pickAndClip(int width, int height) {
        AppActivity.PickAndClipImage(width, height);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.photo_res), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.album), shadowOf(dialog).getItems()[1]);
        return dialog;
    }

    private ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        // Each call takes the oldest request still pending, so answers must follow the order the
        // activities were started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return request;
    }

    private static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a blank RGB image of the given size, so only its dimensions matter.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void albumPictureIsCroppedToTheClipSize() throws Exception {
        launch(null);
        // The clip size 200x160 must reach the crop request as outputX and outputY.
        shadowOf(pickAndClip(200, 160)).clickOnItem(1);
        ShadowActivity.IntentForResult pick = answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/4")));
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ShadowActivity.IntentForResult crop = answer(Activity.RESULT_OK, new Intent());
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("content://media/external/images/media/4", crop.intent.getDataString());
        assertEquals(200, crop.intent.getIntExtra("outputX", 0));
        assertEquals(160, crop.intent.getIntExtra("outputY", 0));
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop writes through the provider URI, but the game gets the real file path.
        assertEquals("content://com.advxyztech.iRichPH.provider/external/Pictures/TMD/myPhoto.png", output.toString());
        assertTrue(NativeGame.received("picSavedCallBack(" + new File(folder, "myPhoto.png").getAbsolutePath() + ")"));
    }

    @Test
    public void cameraCaptureIsCroppedFromTheTempFile() throws Exception {
        launch(null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(pickAndClip(150, 150)).clickOnItem(0);
        // The capture returns no data. The camera writes to the temp file's URI, and the crop must
        // then read from that same URI.
        ShadowActivity.IntentForResult capture = answer(Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.advxyztech.iRichPH.provider/external/Pictures/TMD/tempPhoto.png", output.toString());
        ShadowActivity.IntentForResult crop = answer(Activity.RESULT_OK, new Intent());
        assertEquals(output, crop.intent.getData());
        assertTrue(NativeGame.received("picSavedCallBack(" + new File(folder, "myPhoto.png").getAbsolutePath() + ")"));
    }

    @Test
    public void everyCancelEndsThePictureFlow() throws Exception {
        launch(null);
        // There are five ways to end the flow: cancelling the dialog, cancelling the pick, an OK
        // pick with no URI, cancelling the crop, and an OK pick with null data. Each one must send
        // cancelCapturePic once, five in all.
        pickAndClip(150, 150).cancel();
        idle();
        shadowOf(pickAndClip(150, 150)).clickOnItem(1);
        answer(Activity.RESULT_CANCELED, null);
        shadowOf(pickAndClip(150, 150)).clickOnItem(1);
        answer(Activity.RESULT_OK, new Intent());
        shadowOf(pickAndClip(150, 150)).clickOnItem(1);
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/4")));
        answer(Activity.RESULT_CANCELED, null);
        shadowOf(pickAndClip(150, 150)).clickOnItem(1);
        answer(Activity.RESULT_OK, null);
        assertEquals(5, NativeGame.calls.stream().filter("cancelCapturePic()"::equals).count());
    }

    @Test
    public void galleryPictureIsScaledDownOrPassedOn() throws Exception {
        launch(null);
        // A 1300x900 image comes back as 433x300: each side is divided by 3, and the width 433.3
        // is truncated. It is rewritten as tempPhoto.png.
        File big = png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "big.png"), 1300, 900);
        AppActivity.PickImageFromGallery();
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        File temp = new File(folder, "tempPhoto.png");
        assertTrue(NativeGame.calls.toString(), NativeGame.received("onImagePick(" + temp.getAbsolutePath() + ", 433, 300)"));
        assertTrue(temp.length() > 0);

        // A 100x80 image picked through a content URI is passed on unscaled, with the path of the
        // file itself instead of a copy in TMD.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "small.png");
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri small = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File smallFile = png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "small.png"), 100, 80);
        AppActivity.PickImageFromGallery();
        answer(Activity.RESULT_OK, new Intent().setData(small));
        assertTrue(NativeGame.received("onImagePick(" + smallFile.getAbsolutePath() + ", 100, 80)"));

        AppActivity.PickImageFromGallery();
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled gallery pick sends onCancelPickImage, not the crop flow's cancelCapturePic.
        assertTrue(NativeGame.received("onCancelPickImage()"));
    }

    @Test
    public void assetPackDownloadsOnceThenIsThere() throws Exception {
        File served = Files.createTempDirectory("assetpacks").toFile();
        new File(served, "extra_pack/slots").mkdirs();
        // The pack holds a 600-byte file in a subfolder and a 400-byte file at its root. The
        // subfolder layout must survive into the installed path.
        Files.write(new File(served, "extra_pack/slots/reel.bin").toPath(), new byte[600]);
        Files.write(new File(served, "extra_pack/lobby.bin").toPath(), new byte[400]);
        System.setProperty("assetpacks.dir", served.getAbsolutePath());
        try {
            launch(null);
            AppActivity.StartDownloadPackage("extra_pack");
            // Completion is reported from the background, so it is polled. The progress must be
            // exactly 1.0 afterwards.
            waitFor(() -> NativeGame.received("onPadDownloadComplete(true)"));
            assertEquals(1.0f, AppActivity.GetDownloadProcess(), 0f);
            File assets = new File(AppActivity.GetAssetPackPath("extra_pack"));
            assertEquals(600, new File(assets, "slots/reel.bin").length());

            // The log is cleared so that asking again for an installed pack can be compared
            // exactly: success and nothing else.
            NativeGame.calls.clear();
            AppActivity.StartDownloadPackage("extra_pack");
            idle();
            assertEquals("[onPadDownloadComplete(true)]", NativeGame.calls.toString());
            // An unknown pack reports failure, and its path is the empty string.
            AppActivity.StartDownloadPackage("no_such_pack");
            idle();
            assertTrue(NativeGame.received("onPadDownloadComplete(false)"));
            assertEquals("", AppActivity.GetAssetPackPath("no_such_pack"));
        } finally {
            System.clearProperty("assetpacks.dir");
        }
    }
}
