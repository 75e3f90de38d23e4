/*
 * Holds one saved cut: its stroke, bounding box, label, shape type, and selection and visibility
 * flags.
 */
package com.evmelio.photo.surgery.cutpa;

import android.graphics.Rect;

public class CutSnapshot {
	public StrokePath path;
	public Rect	bounds;
	
	public String label;
	public int shapeType;
	public boolean selected;
	public boolean visible;

	public void copyFrom(CutSnapshot that) {
		// bounds must already exist, because its values are copied in; path is shared, not copied.
		bounds.set(that.bounds);
		
		this.shapeType = that.shapeType;
		this.label = that.label;
		this.path = that.path;
		
		this.selected = that.selected;
		this.visible = that.visible;
	}
}
