package com.talbevan;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link InputStream}, which skips the exact number of bytes requested unless
 * the end of the stream is reached.
 */
public final class FullSkipInputStream extends FilterInputStream {
    
	public FullSkipInputStream(InputStream in) {
	   super(in);
    }

    @Override
    public long skip(long n) throws IOException {
    	long skipped = 0;
	    while (skipped < n) {
	    	long skip = in.skip(n - skipped);
	    	if (skip == 0) {
	    		if (read() < 0) {
	    		    // eof
	    		    return skipped;
	    		}
	            skip = 1;
	    	}
	    	skipped += skip;
	    }
	    return skipped;
	}
}
