/*
 * Holds one committed stroke: its own copy of the Path, plus the pen kind, shape mode and width
 * used to draw it.
 */
package com.evmelio.photo.surgery.cutpa;

import android.graphics.Path;

/**
 * 저장된 한 획의 경로와 그리기 속성.
 */
public class StrokePath {
	public final static int KIND_FREE = 0x01;
	public final static int KIND_LINE = 0x02;
	public final static int KIND_FILL = 0x03;

	int                   shapeMode = CutPathRenderer.SHAPE_CLOSED;
	int                   penType   = StrokePath.KIND_FREE;
	float                 width     = 5f;
	
	Path path;
	public StrokePath(Path inPath, int penType, int shapeMode, float width) {
		this.path = new Path(inPath);
		this.penType = penType;
		this.shapeMode = shapeMode;
		this.width = width;
		// Even-odd fill leaves unfilled any area that a self-crossing outline covers twice. In
		// closed mode the path is closed back to its start so a fill forms one shape.
		this.path.setFillType(Path.FillType.EVEN_ODD);
		
		if (shapeMode == CutPathRenderer.SHAPE_CLOSED) {
			this.path.close();
		}
	}
	
	public int getPenType() {
		return this.penType;
	}
}
