package com.talbevan;

import android.support.v4.c.c;

/**
 * Cache which recycles its drawables when they are removed.
 */
public final class DrawableLruCache extends c {
	
    public DrawableLruCache(int maxSize) {
        super(maxSize);
    }
	
	// size of a cached entry
	@Override
	protected final int d(Object value) {
		return ((RecyclableBitmapDrawable) value).getByteCount();
	}
	
	// called for a removed entry
	@Override
	protected final void c(Object oldValue) {
		RecyclableBitmapDrawable drawable = (RecyclableBitmapDrawable) oldValue;
		if (drawable != null) {
			drawable.recycle();
		}
	}
}
