/*
 * Callback that receives the click source tag, app title and store link before the link opens.
 */
package com.evmelio.photo.surgery.moreapp;

public interface OnMoreAppClickListener {
	
	void onAppClicked(String source, String appTitle, String marketUri);

}
