/*
 * Plain holder for one list row's fields, each public with a default.
 */
package com.evmelio.photo.surgery.ui.adapter;

public class RowItem {
	public int itemType = 0;
	public String title = "";
	public String subtitle = "";
	public  int itemId = -1;
	public String mPath = "";
}
