/*
 * Launches the camera with a file target under the public pictures folder and keeps that target so
 * the result can be found. startCapture sets outputUri before the camera starts. scanAndGetUri,
 * called after the result, asks the media scanner to index the file and returns the same URI.
 * setOutputUri lets a saved URI be restored.
 */
package com.talbevan.meet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PhotoCapture {
    private Uri outputUri;
    private final String folderName;
    private final boolean scanAfterCapture;

    public PhotoCapture(String folderName) {
        this.folderName = folderName;
        scanAfterCapture = true;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public void startCapture(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // File names use the local time to the second, so two captures in the same second get the
        // same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPG_" + timeStamp + ".jpg";
        File storageDir = null;

        // Before FROYO the pictures path is built by hand under external storage. Both branches
        // create the folder with mkdirs and do not check its result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File pictures = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            storageDir = new File(pictures, folderName);
            storageDir.mkdirs();
        } else {
            String path = Environment.getExternalStorageDirectory()
                    + "/Pictures/" + folderName;
            storageDir = new File(path);
            storageDir.mkdirs();
        }

        File image = new File(storageDir, imageFileName);
        outputUri = Uri.fromFile(image);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // 3333 is the camera capture request code
        activity.startActivityForResult(intent, 3333);
    }

    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public Uri scanAndGetUri(Activity activity) {
        // The only constructor sets scanAfterCapture to true, so the scan always runs.
        if (scanAfterCapture) {
            Intent scanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanner.setData(outputUri);
            activity.sendBroadcast(scanner);
        }
        return outputUri;
    }
}
