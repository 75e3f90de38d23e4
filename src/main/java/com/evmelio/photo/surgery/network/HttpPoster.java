/*
 * Sends a form-style POST over HTTPS and returns the response body. The body is made from the
 * ContentValues entries as key=value pairs joined by & and is written as UTF-8. On HTTP 200 the
 * response lines are concatenated and returned. Any other status, a malformed URL or an I/O error
 * returns null. The finally block disconnects the connection whenever one was opened.
 */
package com.evmelio.photo.surgery.network;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpPoster {

	public String post(String urlAddress, ContentValues contentValues) {
		StringBuffer buffer = new StringBuffer();
		HttpsURLConnection connection = null;
		String resultString = "";
		
		// A null map sends an empty body.
		if (contentValues == null) {
			buffer.append("");
		} else {
			String key;
			String value;
			boolean pastFirst = false;
			
			Set<Map.Entry<String, Object>> all = contentValues.valueSet();
			Iterator<Map.Entry<String, Object>> iterator = all.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> next = iterator.next();
				key = next.getKey();
				value = next.getValue().toString();
				if (pastFirst)
					buffer.append("&");
				buffer.append(key);
				buffer.append("=");
				buffer.append(value);
				// The separator flag turns on only when there are at least two entries. One entry
				// a=1 gives a=1, and two entries give a=1&b=2.
				if (!pastFirst && contentValues.size() >= 2) {
					pastFirst = true;
				}
			}
		}
		
		try {
			URL url;
			url = new URL(urlAddress);
			connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Context_Type", "application/x-www-form-urlencoded;cahrset=UTF-8");
			
			String parameters = buffer.toString();
			
			OutputStream os = connection.getOutputStream();
			os.write(parameters.getBytes("UTF-8"));
			os.flush();
			os.close();
			
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				
				BufferedReader br = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "UTF-8"));
				
				String line;
				while ((line = br.readLine()) != null) {
					// Lines are joined with no separator, so line breaks in the response are not
					// kept.
					resultString += line;
				}
				
			} else {
				return null;
			}
			
			return resultString;
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return null;
	}
}
