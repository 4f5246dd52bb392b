/*
 * Sends a one-shot install report to an ad network's HTTP endpoint on a new thread, with the
 * package name, Android ID and referrer as URL-encoded query parameters. start spawns the thread
 * that executes run, and every error is swallowed, so the caller gets no result or failure signal.
 */
package com.talbevan.meet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Reports the install to the ad network on a background thread
final class AdInstaller implements Runnable
{
    private final String packageName;
    private final String androidId;
    private final String referrer;

    public AdInstaller(String packageName, String androidId, String referrer)
    {
        super();
        this.packageName = packageName;
        this.androidId = androidId;
        this.referrer = referrer;
    }

    public final void start()
    {
        // The new thread runs this object's run method, and each call to start issues a separate
        // request.
        new Thread(this).start();
    }

    @Override
    public final void run()
    {
        HttpURLConnection uc = null;
        String urlString = "";
        try
        {
            urlString = "https://ads.appia.com/installAd.jsp"
                    + "?packageName=" + URLEncoder.encode(packageName, "UTF-8")
                    + "&androidId=" + URLEncoder.encode(androidId, "UTF-8")
                    + "&referrer=" + URLEncoder.encode(referrer, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // skip
        }

        try
        {
            // If encoding failed, urlString is still empty, so new URL throws
            // MalformedURLException, which is an IOException; the catch below then ends the
            // attempt without sending anything.
            URL url = new URL(urlString);
            uc = (HttpURLConnection) url.openConnection();
            // Opening the input stream is what sends the GET; the response body is never read.
            uc.getInputStream();
        }
        catch (IOException ex)
        {
            // do nothing
        }
        finally
        {
            if (uc != null)
            {
                uc.disconnect();
            }
        }
    }
}
