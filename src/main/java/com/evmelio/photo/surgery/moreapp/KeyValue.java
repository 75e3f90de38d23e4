/*
 * Plain mutable pair of a string key and value, both null by default.
 */
package com.evmelio.photo.surgery.moreapp;

public class KeyValue {
	
	public String key = null;
	public String value = null;

}
