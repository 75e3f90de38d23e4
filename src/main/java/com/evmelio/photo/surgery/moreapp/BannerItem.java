/*
 * Plain data for one banner: icon path, store title and store link.
 */
package com.evmelio.photo.surgery.moreapp;

public class BannerItem {

	public String iconPath = null;
	public String marketTitle = null;
	public String marketUri = null;
}
