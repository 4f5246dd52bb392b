/*
 * Uploads one file as a multipart/form-data POST and turns the server reply into an ApiResponse.
 * startUpload records the Accept type, notifies the callback and executes the task; doRequest then
 * streams the file while publishing progress, reads the whole response, and parses it through
 * handleBody only on HTTP 200. Progress values pass through onProgressUpdate to the callback.
 */
package com.talbevan.net;

import android.text.TextUtils;

import com.talbevan.meet.MeetApp;
import com.talbevan.meet.model.ApiResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadTask extends ApiRequestTask
{
	private static final String TAG = UploadTask.class.getSimpleName();

//*****************************************************************************************
// Constructors
//*****************************************************************************************

	public UploadTask(ApiCallback callback, ApiResponse result)
	{
		super(callback, result);
	}

//*****************************************************************************************
// Methods
//*****************************************************************************************

	public final void startUpload(String url, String filePath, String mimeType, String contentType)
	{
		// contentType has to be set before execute, because doRequest reads it for the Accept
		// header.
		this.contentType = contentType;
		callback.onRequestStart(this);
		execute(url, filePath, mimeType);
	}

	@Override
	protected final ApiResponse doRequest(String... params)
	{
		// The parameter order matches the execute call in startUpload: URL, file path, and MIME
		// type of the file part.
		String url = params[0], filePath = params[1], mimeType = params[2];
		HttpURLConnection connection = null;
		String responseBody = null;
		try
		{
			File targetFile = new File(filePath);
			connection = (HttpURLConnection) new URL(HttpTransport.resolve(url)).openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", contentType);
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "Asrf456BGe4h");

			final String[] cookieArray = MeetApp.getTransport().getCookies();
			// All cookies go in one Cookie header, separated by "; ".
			if(cookieArray.length > 0)
				connection.setRequestProperty("Cookie", TextUtils.join("; ", cookieArray));

			final OutputStream outputStream = connection.getOutputStream();
			// The body is a single part: the opening boundary, a form field named image with the
			// file name, the part's Content-Type, a blank line, the raw file bytes and the closing
			// boundary.
			outputStream.write(("--" + "Asrf456BGe4h" + "\r\n").getBytes("UTF-8"));

			outputStream.write(("Content-Disposition: form-data; name=\"image\"; filename=\"" + targetFile.getName() + "\"\r\n").getBytes("UTF-8"));

			outputStream.write(("Content-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
			final FileInputStream fileInputStream = new FileInputStream(targetFile);
			byte[] buf = new byte[1024*8];

			// The total is the file length as an int and is reported first as 0 of total; each
			// chunk read then reports the running byte count.
			int bytesRead = 0, total = (int)targetFile.length();
			publishProgress(0, total);
			while(bytesRead < total)
			{
				int read = fileInputStream.read(buf, 0, buf.length);
				bytesRead += read;
				outputStream.write(buf, 0, read);
				publishProgress(bytesRead, total);
			}
			fileInputStream.close();

			outputStream.write(("\r\n--" + "Asrf456BGe4h" + "--\r\n\r\n").getBytes("UTF-8"));
			// Closing the stream completes the request body before the response is read.
			outputStream.close();
			StringBuilder serverResponse = new StringBuilder();
			// getInputStream sends the request and waits for the response. An error status makes
			// it throw, so responseBody stays null and the method returns null with status -2.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Status and message are read only after getInputStream has succeeded.
			statusCode = connection.getResponseCode();
			reasonPhrase = connection.getResponseMessage();

			String line;
			do
			{
				line = reader.readLine();
				if(line != null)
				{
					serverResponse.append(line);
					serverResponse.append('\n');
				}
			} while(line != null);
			responseBody = serverResponse.toString();
			reader.close();
			// Full progress is reported only once the response body has been read, so the callback
			// sees completion after the server has replied.
			publishProgress(total, total);
		}
		catch(IOException ioex)
		{
			statusCode = -2;
			reasonPhrase = ioex.getMessage();
		}
		finally
		{
			if(connection != null) connection.disconnect();
		}

		// Null means the request failed with an IOException (status -2). The body is parsed only on HTTP 200;
		// other statuses return result unparsed.
		if(responseBody == null)
			return null;

		if(statusCode == HttpURLConnection.HTTP_OK)
			handleBody(responseBody);

		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// Runs on the UI thread and forwards the bytes sent and the total to the callback.
		int bytesRead = values[0], total = values[1];
		callback.onProgress(this, bytesRead, total);
	}
}
