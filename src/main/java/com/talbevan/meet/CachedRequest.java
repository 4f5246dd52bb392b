/*
 * Serves an API response from a file cache when the stored version matches an expected version.
 * Otherwise it fetches the response and writes the raw body to that file. Callers set fileName and
 * etag before the request runs. doRequest parses the cached file through the base class's body
 * handler and compares the parsed version with etag. The overridden handleBody writes each body
 * that reaches it to the file before passing it on.
 */
package com.talbevan.meet;

import android.util.Log;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.net.ApiCallback;
import com.talbevan.net.ApiRequestTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;

public class CachedRequest extends ApiRequestTask {

    private static final String tag = CachedRequest.class.getSimpleName();

    private String fileName;
    private String etag;

    public CachedRequest(ApiCallback delegate, ApiResponse result) {
        super(delegate, result);
    }

    /**
     * Reads the whole file as one string, with line breaks dropped. On an IOException, including a
     * missing file, it logs the error and returns whatever was read, possibly an empty string.
     */
    private static String readFile(File file) {
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            Log.e(tag, "", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return result.toString();
    }

    @Override
    protected final ApiResponse doRequest(String... params) {
        File dir = MeetApp.getInstance().getPermanentDir();
        if (dir != null) {
            File file = new File(dir, fileName);
            String json = readFile(file);
            // Calls the base handler directly, so parsing the cached copy does not rewrite the
            // file through the override below.
            super.handleBody(json);
            // the cached body is used when its version matches the expected one
            String cachedVersion = result.getVersion();
            if (cachedVersion != null && cachedVersion.equals(etag)) {
                // A cache hit never touches the network, so the status is set by hand for code
                // that checks statusCode.
                statusCode = HttpURLConnection.HTTP_OK;
                return result;
            }
        }
        return super.doRequest(params);
    }

    @Override
    protected final void handleBody(String body) {
        File dir = MeetApp.getInstance().getPermanentDir();
        if (dir != null) {
            File file = new File(dir, fileName);
            FileWriter fileWriter = null;
            try {
                // Opened without the append flag, so the file is overwritten; append only adds to
                // this fresh stream.
                fileWriter = new FileWriter(file);
                fileWriter.append(body);
            } catch (IOException e) {
                Log.e(tag, "", e);
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException ex){
                        // ignore
                    }
                }
            }
        }
        // Parsing happens after the write, so the file already holds the body by the time the base
        // handler runs.
        super.handleBody(body);
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final void setEtag(String etag) {
        this.etag = etag;
    }

}
