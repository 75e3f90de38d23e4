/*
 * Posts an app tag to a server off the main thread and passes the reply to a shared result
 * handler. doInBackground builds the form fields, sends them with HttpPoster to the request's URL
 * and stores the reply string in the same NetworkRequest. onPostExecute then runs on the main
 * thread and hands that request to NetworkResultHandler.
 */
package com.evmelio.photo.surgery.network;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.velvitia.base.network.NetworkRequest;
import com.velvitia.base.network.NetworkResultHandler;
import com.evmelio.photo.surgery.util.AppConfig;

import java.util.Locale;

public class SendAppTagTask extends AsyncTask<Void, Void, NetworkRequest> {

	static final String TAG = AppConfig.buildTag(SendAppTagTask.class);
	  
	private Context context;
	private NetworkRequest result;
	private String appTag;
	
	public SendAppTagTask(Context context, NetworkRequest result, String appTag) {
		this.context = context;
		this.result = result;
		this.appTag = appTag;
	}
	
	@Override
	protected NetworkRequest doInBackground(Void... params) {
		ContentValues contentValues = null;
		// Without a tag, no fields are sent and the POST body is empty.
		if (appTag != null) {
			Locale locale = context.getResources().getConfiguration().locale;
			contentValues = new ContentValues();
			contentValues.put("app_tag", appTag);
			contentValues.put("app_version", "1.7.8");
			contentValues.put("device_locale", locale.toString());
		}

		String resultString = new HttpPoster().post(result.getUrl(), contentValues);
		
		// A failed post stores null as the result.
		result.setResult(resultString);
		return result;
	}
	
	@Override
	protected void onPostExecute(NetworkRequest result) {
		super.onPostExecute(result);
		NetworkResultHandler.handleResult(context, result);
	}

}
