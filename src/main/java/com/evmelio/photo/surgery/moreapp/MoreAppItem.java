/*
 * One grid entry: image URL, title, store link, and a column span that defaults to 1.
 */
package com.evmelio.photo.surgery.moreapp;

public class MoreAppItem {

	public String imageUrl = null;
	public String appTitle = null;
	public String marketUri = null;
	public int span = 1;
}
