package com.talbevan.meet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the camera or the gallery and turns the result into an image URI. When the media store
 * reports a nonzero orientation, it writes a rotated JPEG copy and returns that instead.
 */
public final class PhotoPicker {
    private PhotoCapture capture;

    /**
     * Both buttons share one listener. It receives BUTTON_POSITIVE (-1) for the camera and
     * BUTTON_NEGATIVE (-2) for the gallery, the same values startSource expects.
     */
    public static void showChooser(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.cps_title);
        builder.setIcon(R.drawable.photo_small_icon);
        builder.setPositiveButton(R.string.cps_camera, listener);
        builder.setNegativeButton(R.string.cps_gallery, listener);
        builder.show();
    }

    public Uri getCapturedUri() {
        return capture != null ? capture.getOutputUri() : null;
    }

    /**
     * For request code 3333, capture must be non-null: either startSource(-1) or setCapturedUri
     * must have run first. Any other request code goes to the newest-image lookup below.
     */
    public Uri handleResult(Activity activity, int requestCode, Intent data) {
        Uri imageNotOriented = null;
        // 3333: camera capture, 4444: gallery pick
        if (requestCode == 3333) {
            imageNotOriented = capture.scanAndGetUri(activity);
        } else if (requestCode == 4444) {
            imageNotOriented = (data != null) ?
                    data.getData() : null;
        }

        String filePath = null;
        int orientation = 0;
        if (imageNotOriented == null) {
            // search last inserted graphic file in the media database
            // rotation detection will be performed below
            String[] jpegProjection = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION};
            Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    jpegProjection, null, null, MediaStore.Images.Media._ID + " DESC");
            long imageId = 0L;
            // If the table is empty, imageId stays 0. The URI then ends in /0, filePath stays null
            // and orientation stays 0, so that URI is returned unchanged.
            if ((cursor != null) && cursor.moveToFirst()) {
                imageId = cursor.getLong(0);
                filePath = cursor.getString(1);
                orientation = cursor.getInt(2);
            }

            imageNotOriented = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(imageId));
        } else {
            // image selected was from the specified source...
            // detect file path and orientation below
            String projection[] = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
            // If this URI yields no row with DATA and ORIENTATION, orientation stays 0 and the URI
            // is returned as it came.
            Cursor mediaCursor = activity.managedQuery(imageNotOriented, projection, null, null, null);
            if ((mediaCursor != null) && mediaCursor.moveToFirst()) {
                filePath = mediaCursor.getString(0);
                orientation = mediaCursor.getInt(1);
            }
        }
        
        // An orientation of 0 needs no rotation, so no file is written.
        if (orientation == 0) {
            return imageNotOriented;
        }

        // Cached bitmaps are cleared to free memory before a full image is decoded.
        MeetApp.getImageCache().clearMemory();


        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // This first pass reads only the image dimensions; no pixels are allocated.
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bfo);

        int width = bfo.outWidth;
        int height = bfo.outHeight;
        int sampleSize = 1;
        // Both sides are halved until the pixel count fits MeetApp.getMemoryLimit(), so sampleSize is
        // always a power of two. For example, 4000x3000 (12,000,000 px) against a limit of
        // 4,000,000 becomes 2000x1500 after one halving, giving inSampleSize 2.
        while (width * height > MeetApp.getMemoryLimit()) {
            width /= 2;
            height /= 2;
            sampleSize *= 2;
        }

        bfo.inJustDecodeBounds = false;
        bfo.inSampleSize = sampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bfo);
        // Decoding gives null when filePath is null or the file can't be decoded. In that case the
        // unrotated URI is returned.
        if (bitmap == null) {
            return imageNotOriented;
        }

        Matrix matrix = new Matrix();
        // Rotates by the stored angle in degrees, for example 90. The filter argument smooths the
        // result.
        matrix.preRotate(orientation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        // The source bitmap is recycled straight after the copy to lower peak memory.
        bitmap.recycle();

        // The copy is written beside the original with ".rot" appended, at JPEG quality 100,
        // replacing any earlier copy. If writing fails, the unrotated URI is returned.
        String rotFilePath = filePath + ".rot";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(rotFilePath);
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException ex) {
            rotated.recycle();
            return imageNotOriented;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        rotated.recycle();
        return Uri.fromFile(new File(rotFilePath));
    }

    /**
     * BUTTON_POSITIVE starts the camera and BUTTON_NEGATIVE the gallery; any other value does nothing.
     * Request codes 3333 and 4444 must match handleResult.
     */
    public void startSource(Activity activity, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String folderName = activity.getResources().getString(R.string.app_name);
            capture = new PhotoCapture(folderName);
            capture.startCapture(activity);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            Intent imageIntent = new Intent(Intent.ACTION_PICK);
            imageIntent.setType("image/*");
            // EXTRA_LOCAL_ONLY is added only above API 10.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                imageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            try {
                activity.startActivityForResult(imageIntent, 4444);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_gallery,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A null URI is ignored. The folder name can stay empty because only the URI is read later.
     */
    public void setCapturedUri(Uri uri) {
        if (uri != null) {
            if (capture == null) {
                capture = new PhotoCapture("");
            }
            capture.setOutputUri(uri);
        }
    }
}
