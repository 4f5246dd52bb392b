package com.talbevan.net;

import com.talbevan.meet.model.ApiResponse;

public interface ApiCallback {

	void onProgress(ApiRequestTask task, int progressFrom, int progressTo);

	void onSuccess(ApiRequestTask task, ApiResponse result);

	/**
	 * Network errors. statusCode == -1 if cancelled. statusCode
	 * == -2 if exception.
	 * 
	 * @param statusCode
	 * @param reasonPhrase
	 */
	void onError(int statusCode, String reasonPhrase);

	/**
	 * executed in UI Thread
	 *
	 */
	void onRequestStart(ApiRequestTask task);
	void onFinish(ApiRequestTask task);

}
