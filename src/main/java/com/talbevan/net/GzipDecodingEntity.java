/*
 * Wraps a response entity so each getContent call returns the body through a new GZIPInputStream,
 * decompressing it as it is read.
 */
package com.talbevan.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

final class GzipDecodingEntity extends HttpEntityWrapper {
    
	public GzipDecodingEntity(final HttpEntity entity) {
        super(entity);
    }
    
    @Override
    public InputStream getContent() throws IOException {
        return new GZIPInputStream(wrappedEntity.getContent());
    }
    
    @Override
    public long getContentLength() {
        // The decompressed size isn't known beforehand, so -1 reports an unknown length.
        return -1;
    }
}
