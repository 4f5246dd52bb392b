/*
 * Drawable that holds an image's encoded bytes next to a decoded bitmap, so recycle can free the
 * bitmap and draw can decode it again from those bytes. Both factories choose a power-of-two
 * sample size before the constructor decodes: one from a height limit on content read through a
 * ContentResolver, the other from a pixel-count limit. While recycled, intrinsic size and opacity
 * queries answer as if there were no image, and setters are dropped.
 */
package com.talbevan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link Drawable} which can be safely recycled to reduce memory usage.
 */
public final class RecyclableBitmapDrawable extends Drawable {

    /**
     * Null between recycle and the next draw; the other methods check for that.
     */
    private BitmapDrawable drawable;
    private final BitmapFactory.Options decodeOptions;
    private final byte[] data;
    private final Resources resources;
    /**
     * Bounds saved by recycle so draw can put them back on the rebuilt drawable; null until the
     * first recycle.
     */
    private Rect bounds;

    /**
     * @param resources Resources
     * @param data Encoded bitmap data
     * @param decodeOptions Options for {@link BitmapFactory#decodeByteArray(byte[], int, int, BitmapFactory.Options)}
     */
    private RecyclableBitmapDrawable(Resources resources, byte[] data, BitmapFactory.Options decodeOptions) {
    	this.resources = resources;
        this.data = data;
        this.decodeOptions = decodeOptions;
        decodeBitmap();
    }

    /**
     * @param maxDimensionPixels Maximum dimension (height) in pixels 
     */
    public static RecyclableBitmapDrawable decodeSampled(Context context, Uri fileUri, int maxDimensionPixels) throws IOException {
    	ContentResolver contentResolver = context.getContentResolver();
    	// get original bitmap size
    	InputStream imageStream = contentResolver.openInputStream(fileUri);
    	BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: it fills outHeight without allocating pixels, so this first stream is
        // read just for the size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options); 
    	imageStream.close();
    	
    	// The integer division happens before the conversion to double, and maxDimensionPixels
    	// must not be zero. Example: outHeight 3000 and a limit of 800 give 3, and
    	// highestOneBit(3) gives a sample size of 2, about 1500 pixels high.
    	double scaleFactor = options.outHeight / maxDimensionPixels;
    	int sampleSize = Integer.highestOneBit((int)Math.floor(scaleFactor));
    	
    	options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        // An image shorter than the limit gives 0 above, which becomes 1, meaning full size.
        options.inSampleSize = sampleSize == 0 ? 1 : sampleSize;
        
        // The bounds pass consumed the first stream, so the URI is opened again to read the full
        // bytes.
        imageStream = contentResolver.openInputStream(fileUri);
        final byte[] bitmapData = readAll(imageStream); 
        imageStream.close();
        
        return new RecyclableBitmapDrawable(context.getResources(), bitmapData, options);
    }
    
    /**
     * @param maxPixels Maximum number of pixels (width * height). 
     */
    public static RecyclableBitmapDrawable decodeBytesLimited(Resources resources, byte[] data, long maxPixels) {
    	// Obtain the size of the image, without actually decoding it.
    	BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt); 
        int width = opt.outWidth;
        int height = opt.outHeight;
    	
        // Find the relevant "inSampleSize"
    	opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        opt.inInputShareable = true;
    	int sampleSize = 1;
    	// A maxPixels of zero or less means no limit, leaving the sample size at 1.
    	if (maxPixels > 0) {
	    	// Each halving of both sides quarters the pixel count and doubles the sample size.
	    	// Example: 4000x3000 is 12M pixels, over a 3M limit; one step gives 2000x1500 = 3M,
	    	// which is no longer greater, so sampleSize is 2.
	    	while (width * height > maxPixels) {
	    		width /= 2; 
	    		height /= 2;
	    		sampleSize *= 2;
	    	}
    	}
        opt.inSampleSize = sampleSize;
        
        return new RecyclableBitmapDrawable(resources, data, opt);
    }
    
    private static byte[] readAll(InputStream in) throws IOException {
    	ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
    	byte[] buf = new byte[4096];
    	int read;
		while ((read = in.read(buf)) != -1) {
			out.write(buf, 0, read);
		}
    	return out.toByteArray();
    }
    
    private void decodeBitmap() {
    	// Uses the kept bytes and options, so a decode after recycle gets the same sample size.
    	final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
    	drawable = new BitmapDrawable(resources, bitmap);
    }

    /**
     * @return Approximate bitmap size in bytes
     */
    public int getByteCount() {
    	int width = 0, height = 0;
    	if (drawable != null) {
	    	final Bitmap bitmap = drawable.getBitmap();
	    	if (bitmap != null) {
		    	width = bitmap.getWidth();
		    	height = bitmap.getHeight();
	    	}
    	}
    	// Four bytes per pixel plus the encoded bytes, which stay held even when recycled.
    	// Example: a 100x50 bitmap with 2000 bytes of data gives 22000; once recycled, the object
    	// reports 2000.
    	return width * height * 4 /* size of ARGB int */ + data.length /* size of encoded bitmap data */;
    }
    
    /**
     * Recycle the underlying {@link Bitmap}.
     */
    public void recycle() {
        if (drawable != null) {
        	// save image bounds
        	bounds = drawable.getBounds();
        	final Bitmap bitmap = drawable.getBitmap();
        	if (bitmap != null) {
        		bitmap.recycle();
        	}
        	drawable = null;
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Also catches a bitmap recycled through some other reference, not only through this
        // object's recycle.
        if (drawable == null || drawable.getBitmap() == null || drawable.getBitmap().isRecycled()) {
        	// fill image in
        	decodeBitmap();
        	// restore image bounds
        	if (bounds != null) {
        		drawable.setBounds(bounds);
        	}
        }
        drawable.draw(canvas);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Returns {@link PixelFormat#TRANSPARENT} while the bitmap is recycled.
     */
    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
        	drawable.setAlpha(alpha);
        }
    }
    
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
    	 // While recycled, the new bounds are dropped, so draw restores the ones saved at the last
    	 // recycle.
    	 if (drawable != null) {
         	drawable.setBounds(left, top, right, bottom);
         }
    }
    
    @Override
    public void setBounds(Rect bounds) {
   	 	if (drawable != null) {
        	drawable.setBounds(bounds);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        if (drawable != null) {
        	drawable.setColorFilter(cf);
        }
    }

}
