/*
 * Background task that fetches one image by URL, first from the disk cache and otherwise over HTTP
 * with the app's user agent and cookies, then decodes it on the UI thread and hands the drawable
 * to the views waiting for it. Views are attached with addView, and each records its position tag
 * at that moment, so a view recycled for another row in the meantime is left untouched. Downloaded
 * bytes are saved to the disk cache, and the decoded drawable is put into the same cache under the
 * URL.
 */
package com.talbevan.net;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.talbevan.FullSkipInputStream;
import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.meet.AppNavigator;
import com.talbevan.meet.DiskImageCache;
import com.talbevan.meet.MeetApp;
import com.talbevan.meet.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageLoadTask extends AsyncTask
{
	private final static String TAG = ImageLoadTask.class.getSimpleName();

	/**
	 * Parallel lists: positions[i] is the position tag views[i] had when it was added.
	 */
	private final List<View> views = new ArrayList<View>();
	private final List<Integer> positions = new ArrayList<Integer>();
	private String url;

//*****************************************************************************************
// Static
//*****************************************************************************************

	static
	{
		// Turns off HTTP keep-alive for the whole process on releases before Froyo.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
	}

//*****************************************************************************************
// Constructors
//*****************************************************************************************

	public ImageLoadTask(View view)
	{
		addView(view);
	}

//*****************************************************************************************
// Methods
//*****************************************************************************************

	private static byte[] download(String url, DiskImageCache imageCache)
	{
		// Returns null on any IOException; bytes are saved to the disk cache only after a complete
		// read.
		byte[] data = null;
		HttpURLConnection connection = null;
		ByteArrayOutputStream outputStream = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", MeetApp.getUserAgent());
			// Identity encoding asks the server for the raw, uncompressed body.
			connection.setRequestProperty("Accept-Encoding", "identity");

			final String[] cookieArray = MeetApp.getTransport().getCookies();
			// All cookies go in one Cookie header, separated by "; ".
			if(cookieArray.length > 0)
				connection.setRequestProperty("Cookie", TextUtils.join("; ", cookieArray));

			InputStream inputStream = connection.getInputStream();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
				inputStream = new FullSkipInputStream(inputStream);
			inputStream = new BufferedInputStream(inputStream, 1024);

			outputStream = new ByteArrayOutputStream(1024);

			byte[] buf = new byte[4096];
			int read;
			while((read = inputStream.read(buf)) != -1)
			{
				outputStream.write(buf, 0, read);
			}

			data = outputStream.toByteArray();

			inputStream.close();
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				if(outputStream != null)
					outputStream.close();
			}
			catch(IOException e)
			{
			}
			if(connection != null)
			{
				connection.disconnect();
			}
		}

		if(data != null)
			imageCache.saveBytes(url, data);

		return data;
	}

	private static Integer getPositionTag(View view)
	{
		final Object val = view.getTag(R.id.position_tag);
		// A view without an Integer tag gets -1, so it still matches on completion if its tag
		// stays absent.
		return val instanceof Integer ? (Integer) val : Integer.valueOf(-1);
	}

	public final void addView(View view)
	{
		views.add(view);
		positions.add(getPositionTag(view));
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		url = ((String[]) params)[0];

		final DiskImageCache imageCache = MeetApp.getImageCache();
		// The first execute argument is the URL; a disk cache hit skips the network.
		Object res = imageCache.loadBytes(url);
		if(res == null)
		{
			res = download(url, imageCache);
		}

		return res;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		byte[] bytes = (byte[])result;
		final DiskImageCache imageCache = MeetApp.getImageCache();
		// Decoding is bounded by the app's memory limit; after a failed download, null is put into
		// the cache for this URL.
		final RecyclableBitmapDrawable bmpDrawable = bytes != null ? RecyclableBitmapDrawable.decodeBytesLimited(MeetApp.getAppResources(), bytes, MeetApp.getMemoryLimit()) : null;
		imageCache.put(url, bmpDrawable);

		int count = views.size();
		for(int i = 0; i < count; i++)
		{
			View view = views.get(i);
			// Skips views whose position tag changed since addView, as happens when a list row is
			// reused for another item.
			if(positions.get(i).equals(getPositionTag(view)))
				AppNavigator.setDrawable(view, bmpDrawable);
		}
		views.clear();
		positions.clear();
	}
}
