package com.talbevan;

import android.support.v4.util.LruCache;

/**
 * Cache which recycles its drawables when they are removed.
 */
public final class DrawableLruCache extends LruCache {
	
    public DrawableLruCache(int maxSize) {
        super(maxSize);
    }
	
	// size of a cached entry
	@Override
	protected final int sizeOf(Object key, Object value) {
		return ((RecyclableBitmapDrawable) value).getByteCount();
	}
	
	// called for a removed entry
	@Override
	protected final void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
		RecyclableBitmapDrawable drawable = (RecyclableBitmapDrawable) oldValue;
		if (drawable != null) {
			drawable.recycle();
		}
	}
}
