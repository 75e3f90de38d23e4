/*
 * Keeps a warp mesh stored as per-node displacements normalized to a reference box, together with
 * an on-screen box (drawRect) that the user moves, resizes, rotates and flips, and renders that
 * warp onto a cropped copy of an image. The constructors fill vertices. The interaction methods
 * (saveState with moveDrawRect, resizeDrawRect, rotateTo, toggleFlip) keep drawRect, center and
 * rotateMatrix in step. One of prepareMesh, createFlipVertices, createMeshVertices or
 * createRotatedVertices then turns vertices into pixel baseVertices and offsets laid over
 * meshRect. setSourceBitmap must come after that build, because it sizes its bitmaps from
 * meshRect; drawMesh blends the mesh into resultBitmap and drawResult places it back at meshRect.
 * The six shape parameters round-trip through toParamString and parseParams, and saveShapeToJpg
 * renders them as a thumbnail.
 */
package com.evmelio.photo.surgery.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evmelio.photo.surgery.util.FileUtil;

import java.util.List;

public class MeshData{

	private static final String TAG = "[ MeshData ]";
	/**
	 * Grid cell counts the stored vertices were built for; unlike meshCountX/Y, the mesh builders
	 * never change these.
	 */
	int baseMeshCountX = 0;
	int baseMeshCountY = 0;
	/**
	 * Cell counts of the mesh currently laid over meshRect; the mesh builders recompute them, and
	 * drawBitmapMesh in drawMesh relies on them matching finalVertices.
	 */
	int meshCountX = 0;
	int meshCountY = 0;
	long stamp = 0;
	int type = 0;
	String label = "";
	/**
	 * Per-node x,y pairs over the base grid, row-major; the first constructor fills them with
	 * displacements divided by the reference width and height.
	 */
	public float[] vertices = null;
	
	/**
	 * mode, sizeRatio, shape, shapeCenterRatio and shapeScale are the six values written by
	 * toParamString and read by parseParams, in this order.
	 */
	int mode = 1;
	float sizeRatio = 1.0f;//width / height
	int shape = 1; // 0 : circle, 1: rect, 2 : cross
	/**
	 * Shape center as a fraction of the box, so 0..1 lies inside it.
	 */
	PointF shapeCenterRatio = new PointF();
	/**
	 * Shape size as a fraction of the shorter box side.
	 */
	float shapeScale = 0.5f;
	   
	public Point viewSize = new Point();
	/**
	 * center and shapeRadius are view-pixel values derived from drawRect by updateCenterPoint.
	 */
	public PointF center = new PointF();//shape center
	public PointF savedCenter = new PointF();
	public float shapeRadius = 50.0f;
    
	//drawrect
	public float maxSize = 200.0f;
	/**
	 * Box the user places, in view coordinates; meshRect is the area the mesh covers, and
	 * baseVertices are measured from meshRect's top-left corner.
	 */
	public RectF drawRect = new RectF();
	public RectF savedRect = new RectF();
	public float rotation = 0.0f;
	public RectF meshRect = new RectF();
	/**
	 * Rebuilt by updateMatrix: rotation and then a horizontal mirror, both about the drawRect
	 * center.
	 */
	public Matrix rotateMatrix = new Matrix();
	public int flip = 0;//0 : not flip, 1: flip
	
	public Bitmap shapeBitmap = null;
	
	public Bitmap sourceBitmap = null;
	public Bitmap resultBitmap = null;
	
	public Paint bitmapPaint = null;
	
	/**
	 * baseVertices is the undeformed pixel grid and offsets is the full pixel displacement per
	 * node; finalVertices is reused scratch space filled by interpolateVertices.
	 */
	public float[] baseVertices = null;
	public float[] offsets = null;
	public float[] finalVertices = null;
	
	public MeshData(){
	}
	
	/**
	 * Converts absolute mesh points laid over a w by h box into normalized displacements. Example:
	 * with w = 100 and dimensionX = 4, node x = 1 sits at fx = 25, so a point at 30 is stored as
	 * 0.05.
	 */
	public MeshData(int dimensionX,int dimensionY,
			float w, float h, float[] vertexes){
		meshCountX = dimensionX;
		meshCountY = dimensionY;
		baseMeshCountX = dimensionX;
		baseMeshCountY = dimensionY;
		vertices = null;
		// The array holds (count + 1) nodes per axis with two floats each, and vertexes must be at
		// least this long.
		vertices = new float[2 * (meshCountX + 1) * (meshCountY + 1)];
		for(int y = 0, index = 0; y <= meshCountY; y++) {
			float fy = h * y / meshCountY;
			for(int x = 0; x <= meshCountX; x++) {
				float fx = w * x / meshCountX;
				vertices[2 * index] = (vertexes[2 * index] - fx) / w;
				vertices[2 * index + 1] = (vertexes[2 * index + 1] - fy) / h;
				index++;
			}
		}
	}

	/**
	 * Copies already-normalized values. The list size must equal 2 * (meshCountX + 1) *
	 * (meshCountY + 1); for example, 10 by 10 needs 242 values.
	 */
	public MeshData(int meshCountX, int meshCountY, int type,
			long stamp, String label, List<Float> meshData){
		this.meshCountX = meshCountX;
		this.meshCountY = meshCountY;
		this.baseMeshCountX = meshCountX;
		this.baseMeshCountY = meshCountY;
		this.type = type;
		this.stamp = stamp;
		this.label = label;
		vertices = null;
		vertices = new float[2 * (meshCountX + 1) * (meshCountY + 1)];
		int vLen = vertices.length;
		int mdLen = meshData.size();
		// Checked before copying, so a wrong-sized list leaves no partly filled array behind.
		if(vLen != mdLen)
			throw new RuntimeException("Vertices Size not correct!");
		for(int i = 0; i < meshData.size(); i++) {//실제 vertices에는 변형된 만큼의 값만 더해서 들어간다.
			vertices[i] = meshData.get(i);
		}
	}
	
	/**
	 * Recomputes the pixel shape from drawRect. Example: a 200 by 100 box at (0,0) with scale 0.5
	 * and ratio (0.25,0.5) gives shapeRadius 50 and center (50,50).
	 */
	private void updateCenterPoint(){
		shapeRadius = Math.min(drawRect.width(), drawRect.height()) * shapeScale;
		center.set(drawRect.left + shapeCenterRatio.x * drawRect.width(), 
				drawRect.top + shapeCenterRatio.y * drawRect.height());
	}
	
	
	private void recycleBitmap(Bitmap bmp) {
		if (bmp != null) {
			if (!bmp.isRecycled()) {
				bmp.recycle();
			}
		}
	}

	/**
	 * shapeSize is the full extent: the circle's diameter, the square's side, or the length of
	 * each cross arm; a shape code other than 0, 1 or 2 draws nothing.
	 */
	public static void drawShape(int shape, Canvas canvas, float centerX, 
			float centerY, float shapeSize, RectF shapeRect, Paint paint) {
		switch (shape) {
		case 0:
			canvas.drawCircle(centerX, centerY, shapeSize/2, paint);
			break;
		case 1:
			float halfSize = shapeSize/2;
			canvas.drawRect(centerX - halfSize, 
					centerY - halfSize, 
					centerX + halfSize, 
					centerY + halfSize, paint);
			break;
		case 2:
			float halfSize2 = shapeSize/2;
			float left = centerX - halfSize2;
			float top = centerY - halfSize2;
			float right = centerX + halfSize2;
			float bottom = centerY + halfSize2;
			canvas.drawLine(left, centerY, right, centerY, paint);
			canvas.drawLine(centerX, top, centerX, bottom, paint);
			break;
		}
	}
	
	/**
	 * Only builds a file path from the type number through FileUtil; no image is read here.
	 */
	public static String loadThumbnail(int type, Context activity) {
		return FileUtil.getCropFilePath(activity, "fa_thumb_" + type + ".jpg");
    }
	
	/**
	 * Each check slides the box only until its center reaches the view edge, so the box can still
	 * hang half outside. Example: center x = -20 moves the box right by 20.
	 */
	private void clampDrawRect(){
		if(drawRect.centerX() < 0){
			drawRect.offset(-drawRect.centerX(), 0);
		}
		if(drawRect.centerX() > viewSize.x){
			drawRect.offset(-(drawRect.centerX() - viewSize.x), 0);
		}
		if(drawRect.centerY() < 0){
			drawRect.offset(0, -drawRect.centerY());
		}
		if(drawRect.centerY() > viewSize.y){
			drawRect.offset(0, -(drawRect.centerY() - viewSize.y));
		}
	}
	
	/**
	 * Stores the shape relative to rect. Example: a 200 by 100 rect at the origin with shapeCenter
	 * (50,50) and shapeSize 40 gives ratio (0.25,0.5) and scale 0.4; a zero-sized rect yields
	 * infinite or NaN values.
	 */
	public void setShapeParams(int mode, RectF rect, int shape, PointF shapeCenter, float shapeSize){
		this.mode = mode;
		this.sizeRatio = rect.width() / rect.height();
		this.shape = shape;
		this.shapeCenterRatio.set((shapeCenter.x - rect.left) / rect.width(), (shapeCenter.y - rect.top) / rect.height());
		this.shapeScale = shapeSize / Math.min(rect.width(), rect.height());
	}
	
	/**
	 * Reads the comma list written by toParamString. Fewer than six fields leave every value
	 * unchanged, extra fields are ignored, and a non-numeric field throws NumberFormatException
	 * part-way through.
	 */
	public void parseParams(String params){
		String[] list = params.split(",");
		if(list.length < 6)
			return;
		this.mode = Integer.parseInt(list[0]);
		this.sizeRatio = Float.parseFloat(list[1]);
		this.shape = Integer.parseInt(list[2]); // 0 : circle, 1: rect, 2 : cross
		this.shapeCenterRatio.x = Float.parseFloat(list[3]);
		this.shapeCenterRatio.y = Float.parseFloat(list[4]);
		this.shapeScale = Float.parseFloat(list[5]);
	}
	
	/**
	 * Lays a square mesh around drawRect and places each stored vertex onto the node nearest its
	 * 45-degree rotated position, then draws guide outlines onto canvas. vertices must be set
	 * beforehand.
	 */
	public void prepareMesh(Canvas canvas) {
		
		float w = 1.0f;
		float h = 1.0f;
		// w and h become the aspect ratio scaled so the longer side is 1; the resulting diagonal
		// is at least 1 and at most about 1.414.
		if (sizeRatio >= 1) {
			h /= sizeRatio;
		} else {
			w *= sizeRatio;
		}
		// Example: sizeRatio 2 gives w = 1, h = 0.5 and modifyRatio of about 1.118, so a base
		// count of 10 becomes 11 cells.
		float modifyRatio = (float) Math.sqrt(w * w + h * h);
		
		this.meshCountX = (int)(baseMeshCountX * modifyRatio);
		this.meshCountY = (int)(baseMeshCountY * modifyRatio);
		int verticesLength = 2 * (meshCountX + 1) * (meshCountY + 1);
	
		// meshRect is a square whose side is the longer drawRect side times the diagonal, centered
		// on drawRect.
		float edgeSize = Math.max(drawRect.width(), drawRect.height()) * modifyRatio;
		
		meshRect.set(drawRect.centerX() - edgeSize / 2, 
				drawRect.centerY() - edgeSize / 2, 
				drawRect.centerX() + edgeSize / 2, 
				drawRect.centerY() + edgeSize / 2);
		
		// Evenly spaced pixel grid relative to meshRect's top-left corner, row-major, with x then
		// y per node.
		baseVertices = new float[verticesLength];
		
		float meshWidth = meshRect.width();
		float meshHeight = meshRect.height();
		int index = 0;
		for(int y = 0; y <= meshCountY; y++){
			float fy = meshHeight * y / meshCountY;

			for(int x = 0; x <= meshCountX; x++){
				baseVertices[2 * index] = meshWidth * x / meshCountX;
				baseVertices[2 * index + 1] = fy;
				index++;
			}
		}
		
		offsets = new float[verticesLength];
		finalVertices = new float[verticesLength];
		// offsets 초기화 (모두 0)
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = 0;
		}

		double angle = Math.toRadians(45);
		float cellW = 1.0f / meshCountX;
	
		for (int i = 0; i < vertices.length / 2; i++) {
	        // vertices[i] 좌표를 (-0.5 ~ 0.5) 범위로 보정
			float px = (vertices[2 * i] - 0.5f) / modifyRatio;
	        float py = (vertices[2 * i + 1] - 0.5f) / modifyRatio;
	    	
	        // 2D 회전 행렬 적용
	        float rotatedX = (float) (px * Math.cos(angle) - py * Math.sin(angle));
	        float rotatedY = (float) (px * Math.sin(angle) + py * Math.cos(angle));
	        
	        // 다시 원래 범위(0~1)로 변환
	        float rx = rotatedX + 0.5f;
	        float ry = rotatedY + 0.5f;
	     
	        // baseVertices 내에서 해당 좌표의 인덱스 계산
	        int ix = (int) Math.floor(rx / cellW);
	        int iy = (int) Math.floor(ry / cellW);
	        
	        int tmpIndex = iy * (meshCountX + 1) * 2 + ix * 2; 
	        // Nodes that fall outside the grid are skipped and keep a zero offset.
	        if (tmpIndex < offsets.length && ix >= 0 && ix <= meshCountX && iy >= 0 && iy <= meshCountY) { // 유효한 index 체크
	            // The offset is the target pixel position minus the node's base position, so
	            // interpolateVertices at ratio 1 puts the node exactly on the target.
	            offsets[tmpIndex] = rx * meshWidth - baseVertices[tmpIndex];
	            offsets[tmpIndex + 1] = ry * meshHeight - baseVertices[tmpIndex + 1];
	        }
	    }
		new StringBuilder().append("meshCount : ").append(meshCountX).append(", ").append(meshCountY).append(", total : ").append(verticesLength);
	
	    // White outlines drawRect and green outlines meshRect, as in drawGuide.
	    Paint testPaint = new Paint();
	    testPaint.setColor(Color.WHITE);
	    testPaint.setStyle(Paint.Style.STROKE);
	    testPaint.setStrokeWidth(3.0f);
	    canvas.drawRect(drawRect, testPaint);
	    testPaint.setColor(Color.GREEN);
	    canvas.drawRect(meshRect, testPaint);
	}
	
	/**
	 * The matrix is rebuilt right away so the mirror shows on the next draw.
	 */
	public void toggleFlip(){
		if(flip == 0){
			flip = 1;
		}else{
			flip = 0;
		}
		updateMatrix();
	}
	
	/**
	 * Draws sourceBitmap warped by the mesh at strength transRatio into resultBitmap. It does
	 * nothing until setSourceBitmap and a mesh build have both run.
	 */
	public void drawMesh(Paint alphaPaint, float transRatio){
		if (sourceBitmap == null || resultBitmap == null||finalVertices == null)
			return;
		
		final Canvas resultCanvas = new Canvas(resultBitmap);
		float[] newVertices = interpolateVertices(transRatio);
		// drawBitmapMesh reads (meshCountX + 1) * (meshCountY + 1) nodes, so the counts must come
		// from the same build that sized finalVertices.
		resultCanvas.drawBitmapMesh(sourceBitmap, meshCountX, meshCountY, newVertices, 0, null, 0, alphaPaint);
	}

	/**
	 * movedX and movedY are the total drag since saveState, not a per-event step, because the box
	 * is placed from savedRect.
	 */
	public void moveDrawRect(float movedX, float movedY) {
		drawRect.offsetTo(savedRect.left + movedX, savedRect.top + movedY);	
		// Clamping runs first so the shape center and the matrix pivot follow the corrected box.
		clampDrawRect();
		updateCenterPoint();
		updateMatrix();
	}
	
	/**
	 * Resetting first keeps repeated calls from piling up rotations; the mirror is applied after
	 * the rotation, and both use the same pivot.
	 */
	public void updateMatrix(){
		rotateMatrix.reset();
		if(rotation != 0)
			rotateMatrix.postRotate(rotation, drawRect.centerX(), drawRect.centerY());
		if(flip == 1)
			rotateMatrix.postScale(-1, 1, drawRect.centerX(), drawRect.centerY());
	}

	/**
	 * progress is expected as 0..100 but is not clamped; it maps linearly from 10% to 100% of
	 * maxSize, and the box keeps its center.
	 */
	public void resizeDrawRect(int progress) {
		// Example: maxSize 900 with progress 50 gives 900 * (0.1 + 0.45) = 495.
		float modSize = maxSize * (0.1f + 0.9f * (progress * 0.01f));
		
		PointF brPoint = new PointF(drawRect.centerX(), drawRect.centerY());

		// The longer side gets modSize and the other follows sizeRatio; for ratio 2 and size 495,
		// the box is 495 by 247.5.
		if (sizeRatio >= 1) {
			drawRect.right = drawRect.left + modSize;
			drawRect.bottom = drawRect.top + modSize / sizeRatio;
		} else {
			drawRect.right = drawRect.left + sizeRatio * modSize;
			drawRect.bottom = drawRect.top + modSize;
		
		}
		// Resizing grows the box from its top-left corner, so this shift moves it back to the
		// earlier center.
		float offsetX = brPoint.x - drawRect.centerX();
		float offsetY = brPoint.y - drawRect.centerY();
		drawRect.offset(offsetX, offsetY);
		
		updateCenterPoint();
		updateMatrix();
		new StringBuilder().append("updateDrawMeshGuideProgressSize : mDrawSize : ").append(drawRect.width()).append(", ").append(drawRect.height());
	}

	/**
	 * Recycles the previous pair, then crops baseBitmap to meshRect into two fresh bitmaps.
	 * meshRect must already be set by a mesh build, since its size is truncated to whole pixels
	 * for both bitmaps.
	 */
	public void setSourceBitmap(Bitmap baseBitmap) {
		recycleResultBitmaps();
		
		sourceBitmap = Bitmap.createBitmap((int)meshRect.width(), (int)meshRect.height(), Config.ARGB_8888);
		resultBitmap = Bitmap.createBitmap((int)meshRect.width(), (int)meshRect.height(), Config.ARGB_8888);
		Canvas canvas = new Canvas(sourceBitmap);
		canvas.drawColor(Color.WHITE);
		// Drawing at minus the meshRect origin puts that image region at (0,0); parts of meshRect
		// outside the image stay white.
		canvas.drawBitmap(baseBitmap, -meshRect.left, -meshRect.top, null);

		final Canvas resultCanvas = new Canvas(resultBitmap);
		resultCanvas.drawColor(Color.WHITE);
		resultCanvas.drawBitmap(baseBitmap, -meshRect.left, -meshRect.top, null);

		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(false);
    }
	
	/**
	 * Lays the mesh exactly over drawRect and scales the stored normalized displacements to its
	 * pixel size, mirroring them when flip is 1. The array sizes come from vertices.length while
	 * the loops use meshCountX/Y, so both must describe the same grid.
	 */
	public void createFlipVertices(){
		if(vertices == null)
			return;
		if(vertices.length == 0)
			return;
		finalVertices = null;
		offsets = null;
		baseVertices = null;
		System.gc();
		
		// There is no margin here: meshRect equals drawRect, unlike the rotated builders.
		meshRect.set(drawRect);
		new StringBuilder().append("createFlipVertices size : ").append(meshRect.width()).append(", ").append(meshRect.height());
		baseVertices = new float[vertices.length];
		float meshWidth = meshRect.width();
		float meshHeight = meshRect.height();
		int index = 0;
		for(int y = 0; y <= meshCountY; y++){
			float fy = meshHeight * y / meshCountY;

			for(int x = 0; x <= meshCountX; x++){
				baseVertices[2 * index] = meshWidth * x / meshCountX;
				baseVertices[2 * index + 1] = fy;
				index++;
			}
		}
		
		offsets = new float[vertices.length];
		finalVertices = new float[vertices.length];
		// Unflipped, each displacement is scaled by the box width for x and the box height for y.
		if(flip == 0){
			for (int i = 0; i < vertices.length; i++) {
				if(i % 2 == 0)
					offsets[i] = vertices[i] * meshWidth;
				else
					offsets[i] = vertices[i] * meshHeight;
			}
		}else{
			// Flipped, each node's displacement moves to the mirrored column with x negated.
			// Example: with meshCountX = 4, column 1 of row 0 is written at index 6, which is
			// column 3.
			for (int i = 0; i < vertices.length / 2; i++) {
                int column = i % (meshCountX + 1);
                int row = i / (meshCountX + 1);

                // 현재 좌표 (x, y) 변환하여 좌우 반전 적용
                int flippedIndex = row * (meshCountX + 1) * 2 + ((meshCountX - column) * 2);
                offsets[flippedIndex] = -vertices[2 * i] * meshWidth;
                offsets[flippedIndex + 1] = vertices[2 * i + 1] * meshHeight;
			}
		}
	}
	
	/**
	 * resultBitmap must be non-null; it is placed back where it was cropped from.
	 */
	public void drawResult(Canvas canvas){
		canvas.drawBitmap(resultBitmap, meshRect.left, meshRect.top, null);
	}
	
	/**
	 * The touch point is mapped back through the inverse of matrix into rect's space. Returns 0
	 * within squareSize of the bottom-right corner, 1 near the top-right, and -1 otherwise;
	 * bottom-right is tested first, so it wins where the two zones overlap.
	 */
	public int hitTestCorner(RectF rect, float touchX, float touchY, Matrix matrix, int squareSize) {
	    Matrix inverseMatrix = new Matrix();
	    matrix.invert(inverseMatrix);

	    float[] touchPoint = {touchX, touchY};
	    inverseMatrix.mapPoints(touchPoint);

	    RectF rightBottom = new RectF(
	        rect.right - squareSize,
	        rect.bottom - squareSize,
	        rect.right + squareSize,
	        rect.bottom + squareSize
	    );
	    if (rightBottom.contains(touchPoint[0], touchPoint[1])) {
	        return 0;
	    }

	    RectF rightTop = new RectF(
	        rect.right - squareSize,
	        rect.top - squareSize,
	        rect.right + squareSize,
	        rect.top + squareSize
	    );
	    if (rightTop.contains(touchPoint[0], touchPoint[1])) {
	        return 1;
	    }

	    return -1;
	}

	/* 핸들 클릭 판정을 위한 사각형 */
	public int hitTestRotateHandle(float px, float py, Matrix matrix, int handleRadius) {
		// Unlike hitTestCorner, the handle positions are the drawRect corners passed through
		// GeometryUtils.rotateAroundPivot with the current rotation about the box center.
		Matrix invMatrix = new Matrix();
		matrix.invert(invMatrix);
		
		float[] pts = {px, py};
		invMatrix.mapPoints(pts);
		
		PointF brPos = GeometryUtils.rotateAroundPivot(drawRect.right, drawRect.bottom, 
				drawRect.centerX(), drawRect.centerY(), rotation);
		RectF brHandleRect = new RectF(
				brPos.x-handleRadius, brPos.y-handleRadius, 
				brPos.x+handleRadius, brPos.y+handleRadius);
		if (brHandleRect.contains(pts[0],pts[1])){
			return 0;
		}
		PointF trPos = GeometryUtils.rotateAroundPivot(drawRect.right, drawRect.top, 
				drawRect.centerX(), drawRect.centerY(), rotation);
		RectF trHandleRect = new RectF(
				trPos.x-handleRadius, trPos.y-handleRadius, 
				trPos.x+handleRadius, trPos.y+handleRadius);
		if (trHandleRect.contains(pts[0],pts[1])){
			return 1;
		}
		return -1;
	}

	public void drawDrawRect(Canvas canvas, Paint paint) {
		canvas.drawRect(drawRect, paint);
	}
	
	/**
	 * A loaded shape bitmap is stretched over the whole box; otherwise the vector shape uses
	 * shapeRadius as its full size, matching the size used in saveShapeToJpg.
	 */
	public void drawShapeOn(Canvas canvas, Paint paint) {
		if (shapeBitmap != null) {
			Rect srcRect = new Rect(0, 0, shapeBitmap.getWidth(), shapeBitmap.getHeight());
			canvas.drawBitmap(shapeBitmap, srcRect, drawRect, null);
		} else {
			drawShape(shape, canvas, center.x, center.y, 
					shapeRadius, drawRect, paint);
		}
	}

	/**
	 * Uses the field order parseParams expects, so the output parses back to the same values.
	 */
	public String toParamString() {
		return String.valueOf(mode) + "," +
				String.valueOf(sizeRatio) + "," +
				String.valueOf(shape) + "," +
				String.valueOf(shapeCenterRatio.x) + "," +
				String.valueOf(shapeCenterRatio.y) + "," +
				String.valueOf(shapeScale);
	}

	/**
	 * Linear blend per float: 0 gives the flat grid and 1 the full warp. Example: base 100, offset
	 * 20 and ratio 0.5 give 110. The same array is overwritten and returned on each call.
	 */
	public float[] interpolateVertices(float transRatio) {
		for (int i = 0; i < finalVertices.length; i++) {
			finalVertices[i] = baseVertices[i] + offsets[i] * transRatio;
		}
		return finalVertices;
	}

	/**
	 * Sets rotation so that the unrotated top-right corner direction points at the touch.
	 */
	public void rotateTo(Matrix matrix, float px, float py) {
		Matrix inverseMatrix = new Matrix();
	    matrix.invert(inverseMatrix);

	    float[] touchPoint = {px, py};
	    inverseMatrix.mapPoints(touchPoint);
	    
		float cx = drawRect.centerX();
		float cy = drawRect.centerY();
		
		
		// Screen y grows downward, so for a square box the base angle is -45 degrees.
		float baseAngle = (float)Math.toDegrees(Math.atan2(drawRect.top - drawRect.centerY(), drawRect.right - drawRect.centerX()));
		float currentAngle = (float)Math.toDegrees(Math.atan2(touchPoint[1] - cy, touchPoint[0] - cx));
		// Example: for a square box, a touch straight to the right of the center gives 0 - (-45) =
		// 45 degrees. The result can lie anywhere in -360..360 and is not normalized.
		this.rotation = currentAngle - baseAngle;
		new StringBuilder().append("rotateDrawRect degree : ").append(rotation).append(", baseAngle : ").append(baseAngle);
		updateMatrix();
	}

	/**
	 * Must be called when a drag starts, because moveDrawRect offsets from savedRect.
	 */
	public void saveState() {
		savedRect.set(drawRect);
		savedCenter.set(center);
	}

	
	/**
	 * Draws a 120 by 135 black thumbnail with a white box for the aspect ratio and the shape
	 * inside it, replacing any existing file at path.
	 */
	public void saveShapeToJpg(String path) {
		FileUtil.deleteFile(path);
		final float BASE_W = 120;
		float baseH = BASE_W * 9 / 8;
		float modSizeRatio = sizeRatio;
		float faceSizeX;
		float faceSizeY;
		// 16/18 is the thumbnail's own aspect ratio. Wider boxes get width 96; taller ones get
		// height 108. Example: sizeRatio 1 gives 96 by 96, with its top-left at (12,19.5).
		if (modSizeRatio > 16.0f / 18.0f) {
			faceSizeX = 96.0f;
			faceSizeY = 96.0f / modSizeRatio;
		} else {
			faceSizeX = modSizeRatio * 108.0f;
			faceSizeY = 108.0f;
		}
		
		Bitmap canvasBitmap = Bitmap.createBitmap((int)BASE_W, (int)baseH, Config.RGB_565);
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawColor(Color.BLACK);
		Paint circlePaint = new Paint();
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStyle(Style.STROKE);
		circlePaint.setStrokeWidth(1.0f);
		circlePaint.setAntiAlias(true);
		circlePaint.setFilterBitmap(true);
		canvas.drawRect(BASE_W/2 - faceSizeX/2, 
				baseH/2 - faceSizeY/2, 
				BASE_W/2 + faceSizeX/2, 
				baseH/2 + faceSizeY/2, 
				circlePaint);
		
		// The shape is placed by its center ratios inside the face box and sized from its shorter
		// side. Example: ratio (0.5,0.5) and scale 0.5 on a 96 box gives size 48 at (60,67.5).
		drawShape(shape, canvas, shapeCenterRatio.x * faceSizeX + BASE_W/2 - faceSizeX/2,
				shapeCenterRatio.y * faceSizeY + baseH/2 - faceSizeY/2,
				Math.min(faceSizeX, faceSizeY) * shapeScale, 
				new RectF(0, 0, faceSizeX, faceSizeY), 
				circlePaint);
		
		new StringBuilder().append("saveShapeToJPG modSize : ").append(faceSizeX).append(", ").append(faceSizeY).append(", sizeRatio : ").append(sizeRatio).append(", shapeCenter: ").append(shapeCenterRatio.x).append(", ").append(shapeCenterRatio.y).append(", shapeSize : ").append(shapeScale * Math.min(faceSizeX, faceSizeY));
		FileUtil.writeJpegFile(path, canvasBitmap);
		canvasBitmap.recycle();
	}

	/**
	 * The old bitmap is recycled first; the stored bitmap is whatever BitmapUtils.copy returns for
	 * b.
	 */
	public void setShapeBitmap(Bitmap b) {
		recycleBitmap(shapeBitmap);
		shapeBitmap = null;
		shapeBitmap = BitmapUtils.copy(b);
	}

	public void drawGuide(Canvas canvas) {
		Paint testPaint = new Paint();
	    testPaint.setColor(Color.WHITE);
	    testPaint.setStyle(Paint.Style.STROKE);
	    testPaint.setStrokeWidth(3.0f);
	    canvas.drawRect(drawRect, testPaint);
	    testPaint.setColor(Color.GREEN);
	    canvas.drawRect(meshRect, testPaint);
	}

	/**
	 * Builds a mesh over the rotated box's extent by pushing each base-grid node forward into the
	 * new grid. Nodes no base node reaches are handed to GeometryUtils.fillMissingPoints. The
	 * return value is always an empty string.
	 */
	public String createMeshVertices() {
		finalVertices = null;
		offsets = null;
		baseVertices = null;
		System.gc();
		float angle = (float) Math.toRadians(rotation);
        // The two half-diagonal corner vectors and the angle in radians go to
        // GeometryUtils.rotatePoint; twice the largest absolute x and y of the results give the
        // mesh box size.
        PointF p1 = GeometryUtils.rotatePoint(drawRect.width()/2, drawRect.height()/2, angle);
        PointF p2 = GeometryUtils.rotatePoint(drawRect.width()/2, -drawRect.height()/2, angle);

        float widht = 2 * Math.max(Math.abs(p1.x), Math.abs(p2.x));
        float height = 2 * Math.max(Math.abs(p1.y), Math.abs(p2.y));
        // Cell counts grow with the box so cell size stays near the base size. Example: base 10
        // with a box 1.5 times wider gives 15 cells, truncated toward zero.
        this.meshCountX = (int)(baseMeshCountX * widht / drawRect.width());
		this.meshCountY = (int)(baseMeshCountY * height / drawRect.height());
		int verticesLength = 2 * (meshCountX + 1) * (meshCountY + 1);
		
		new StringBuilder().append("DBMeshCount : ").append(baseMeshCountX).append(", ").append(baseMeshCountY).append(", newMeshCount : ").append(meshCountX).append(", ").append(meshCountY).append(", widht/height : ").append(widht).append(", ").append(height);
	
		meshRect.set(drawRect.centerX() - widht / 2, 
				drawRect.centerY() - height / 2, 
				drawRect.centerX() + widht / 2, 
				drawRect.centerY() + height / 2);
		
		baseVertices = new float[verticesLength];
		int index = 0;
		for(int y = 0; y <= meshCountY; y++){
			float fy = height * y / meshCountY;

			for(int x = 0; x <= meshCountX; x++){
				baseVertices[2 * index] = widht * x / meshCountX;
				baseVertices[2 * index + 1] = fy;
				index++;
			}
		}
		offsets = new float[verticesLength];
		finalVertices = new float[verticesLength];
		// offsets 초기화 (모두 0)
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = 0;
		}

		// Normalized base grid whose indices match vertices, so node i here pairs with
		// displacement i there.
		int vert2Len = 2 * (baseMeshCountX + 1) * (baseMeshCountY + 1);
		float[] vertices2 = new float[vert2Len];
		//vertices2 -> 기본 격자, 좌상단이 (0,0), 우하단이 (1,1)
		index = 0;
		for(int y = 0; y <= baseMeshCountY; y++){
			float fy = (float)y / (float)baseMeshCountY;

			for(int x = 0; x <= baseMeshCountX; x++){
				vertices2[2 * index] = (float)x / (float)baseMeshCountX;
				vertices2[2 * index + 1] = fy;
				index++;
			}
		}
		
		// Marks which new nodes received a displacement, so the first base node that maps onto a
		// node keeps it.
		int linkLen = verticesLength / 2;
		boolean[] isLinked = new boolean[linkLen];
		for (int i = 0; i < linkLen; i++) { 
			isLinked[i] = false;
		}
		
		float scaleX = drawRect.width() / meshRect.width();
		float scaleY = drawRect.height() / meshRect.height();
		
		PointF rotateP1 = new PointF();
		PointF rotateP2 = new PointF();
		for (int i = 0; i < vertices2.length / 2; i++) {
			// vertices must hold at least the base-grid node count, which both constructors
			// guarantee.
			float px = vertices[2 * i];
			float py = vertices[2 * i + 1];
			float vx = (vertices2[2 * i] - 0.5f);
			float vy = (vertices2[2 * i + 1] - 0.5f);
			
			rotateP1.set(px, py);
			GeometryUtils.rotatePointInPlace(rotateP1, angle);
			rotateP2.set(vx, vy);
			GeometryUtils.rotatePointInPlace(rotateP2, angle);
	   
	      // baseVertices 내에서 해당 좌표의 인덱스 계산
	      int ix = Math.round(((rotateP2.x * (drawRect.width() / meshRect.width()))+ 0.5f) * meshCountX);
	      int iy = Math.round(((rotateP2.y * (drawRect.height() / meshRect.height()))+ 0.5f) * meshCountY);
	      
	      int tmpIndex = iy * (meshCountX + 1) * 2 + ix * 2; 
	        if (tmpIndex < baseVertices.length && ix >= 0 && ix <= meshCountX && iy >= 0 && iy <= meshCountY) { // 유효한 index 체크
	        	if (!isLinked[tmpIndex / 2]) {
	        		// The rotated normalized displacement is scaled to pixels by the box size, not
	        		// by the mesh size.
	        		offsets[tmpIndex] = rotateP1.x * drawRect.width();
	        		offsets[tmpIndex + 1] = rotateP1.y * drawRect.height();
	        		isLinked[tmpIndex / 2] = true;
	        	}else{
	        		new StringBuilder().append("tmpIndex : ").append(tmpIndex).append(" is already set. ix,iy : ").append(ix).append(", ").append(iy);
	        	}
	        }else{
	        	new StringBuilder().append("tmpIndex!!!! out of bounds index : ").append(tmpIndex).append(", ix,iy: ").append(ix).append(", ").append(iy).append(", px,py : ").append(px).append(", ").append(py).append(", rp : ").append(rotateP1.x).append(", ").append(rotateP1.y).append(", scale: ").append(scaleX).append(", ").append(scaleY);
	        	
	        }
	    }
		
		// Nodes still unmarked in isLinked are passed, with the counts, to
		// GeometryUtils.fillMissingPoints.
		GeometryUtils.fillMissingPoints(offsets, isLinked, meshCountX, meshCountY);
		return "";
	}

	/**
	 * Builds the same rotated mesh as createMeshVertices but pulls values backward: each new node
	 * takes the rotated displacement of the nearest base-grid node. Every new node is visited, so
	 * no gap filling is needed. New nodes that map outside the base grid keep a zero offset.
	 */
	public String createRotatedVertices() {
		finalVertices = null;
		offsets = null;
		baseVertices = null;
		System.gc();
		float angle = (float) Math.toRadians(rotation);
        PointF p1 = GeometryUtils.rotatePoint(drawRect.width()/2, drawRect.height()/2, angle);
        PointF p2 = GeometryUtils.rotatePoint(drawRect.width()/2, -drawRect.height()/2, angle);

        float widht = 2 * Math.max(Math.abs(p1.x), Math.abs(p2.x));
        float height = 2 * Math.max(Math.abs(p1.y), Math.abs(p2.y));
        this.meshCountX = (int)(baseMeshCountX * widht / drawRect.width());
		this.meshCountY = (int)(baseMeshCountY * height / drawRect.height());
		int verticesLength = 2 * (meshCountX + 1) * (meshCountY + 1);
		
		new StringBuilder().append("DBMeshCount : ").append(baseMeshCountX).append(", ").append(baseMeshCountY).append(", newMeshCount : ").append(meshCountX).append(", ").append(meshCountY).append(", widht/height : ").append(widht).append(", ").append(height);
		meshRect.set(drawRect.centerX() - widht / 2, 
				drawRect.centerY() - height / 2, 
				drawRect.centerX() + widht / 2, 
				drawRect.centerY() + height / 2);
			
		baseVertices = new float[verticesLength];
		int index = 0;
		for(int y = 0; y <= meshCountY; y++){
			float fy = height * y / meshCountY;

			for(int x = 0; x <= meshCountX; x++){
				baseVertices[2 * index] = widht * x / meshCountX;
				baseVertices[2 * index + 1] = fy;
				index++;
			}
		}
		offsets = new float[verticesLength];
		finalVertices = new float[verticesLength];
		// offsets 초기화 (모두 0)
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = 0;
		}

		float[] vertices2 = new float[verticesLength];
		//vertices2 -> baseVertices의 정규화 격자, 좌상단이 (0,0), 우하단이 (1,1)
		index = 0;
		for(int y = 0; y <= meshCountY; y++){
			float fy = (float)y / (float)meshCountY;

			for(int x = 0; x <= meshCountX; x++){
				vertices2[2 * index] = (float)x / (float)meshCountX;
				vertices2[2 * index + 1] = fy;
				index++;
			}
		}
		
		// Here the scale is meshRect over drawRect, because the lookup maps new-grid positions
		// back into box units.
		float scaleX = meshRect.width() / drawRect.width();
		float scaleY = meshRect.height() / drawRect.height();
		
		PointF rotateP1 = new PointF();
		PointF rotateP2 = new PointF();
		new StringBuilder().append("createVertices2 DBMeshCount : ").append(baseMeshCountX).append(", ").append(baseMeshCountY).append(", MeshCount : ").append(meshCountX).append(", ").append(meshCountY).append(", mVerticesLength : ").append(vertices.length);
		for (int i = 0; i < vertices2.length/2; i++) {
	      float vx = (vertices2[2 * i] - 0.5f);
	      float vy = (vertices2[2 * i + 1] - 0.5f);
	      rotateP2.set(vx, vy);
	      // The node is turned by the negative angle to find where it came from, while the
	      // displacement taken from there is turned forward by the positive angle.
	      GeometryUtils.rotatePointInPlace(rotateP2, -angle);
	      
	      // 원본 vertices 내에서 해당 좌표의 인덱스 계산
	      int ix = Math.round((rotateP2.x * scaleX + 0.5f) * baseMeshCountX);
	      int iy = Math.round((rotateP2.y * scaleY + 0.5f) * baseMeshCountY);
	      
	      float diagonalRatio = (float)Math.sqrt(1f / (baseMeshCountX * baseMeshCountX) + 1f / (baseMeshCountY * baseMeshCountY));
	      if(ix >= 0 && ix <= baseMeshCountX && iy >= 0 && iy <= baseMeshCountY){
	    	  int tmpIndex = iy * (baseMeshCountX + 1) * 2 + ix * 2; 
		      rotateP1.set(vertices[tmpIndex], vertices[tmpIndex + 1]);
		      GeometryUtils.rotatePointInPlace(rotateP1, angle);
		      offsets[2 * i] = rotateP1.x * drawRect.width();
		      offsets[2 * i + 1] = rotateP1.y * drawRect.height();
	      }
		}
		return "";
	}
	

	/**
	 * Plots the stored vertices pairs, multiplied by mulSize, as blue points; the loops walk
	 * meshCountX/Y nodes.
	 */
	public void drawVertices(Canvas c, float mulSize) {
		Paint pt = new Paint();
		pt.setColor(Color.BLUE);
		pt.setAlpha(240);
		pt.setStyle(Paint.Style.FILL);
		pt.setStrokeWidth(2.5f);
		int index = 0;
		for(int y = 0; y <= meshCountY; y++){
			for(int x = 0; x <= meshCountX; x++){
				c.drawPoint(vertices[2 * index] * mulSize, vertices[2 * index + 1] * mulSize, pt);
				if(index < 30){
					new StringBuilder().append("index : ").append(index).append(", vertices : ").append(vertices[2 * index] * mulSize).append(", ").append(vertices[2 * index + 1] * mulSize);
				}
				index++;
			}
		}
		new StringBuilder().append("mulSize : ").append(mulSize);
	}

	public void logMeshInfo() {
		new StringBuilder().append("Meshcount [").append(meshCountX).append(",").append(meshCountY).append("], type : ").append(type).append(", verticesLength : ").append(vertices.length);
	}

	/**
	 * Releases all three bitmaps, including shapeBitmap, which recycleResultBitmaps leaves alone.
	 */
	public void releaseBitmaps() {		
		recycleBitmap(sourceBitmap);
		sourceBitmap = null;
		recycleBitmap(resultBitmap);
		resultBitmap = null;
		recycleBitmap(shapeBitmap);
		shapeBitmap = null;
	}

	/**
	 * After this drawMesh returns early, because finalVertices is null.
	 */
	public void clearMeshArrays() {
		baseVertices = null;
		offsets = null;
		finalVertices = null;
		System.gc();
	}

	/**
	 * Fields are nulled even when a bitmap was already recycled elsewhere, so later null checks
	 * see them as gone.
	 */
	public void recycleResultBitmaps() {
		if (sourceBitmap != null) {
			if (!sourceBitmap.isRecycled()) {
				sourceBitmap.recycle();
			}
			sourceBitmap = null;
		}
		if (resultBitmap != null) {
			if (!resultBitmap.isRecycled()) {
				resultBitmap.recycle();
			}
			resultBitmap = null;
		}
	}

	/**
	 * seekValue is passed to resizeDrawRect as its 0..100 progress.
	 */
	public void setViewSize(int w, int h, int seekValue) {
		viewSize.set(w, h);
		// Example: a 1080 by 1920 view gives maxSize 1728.
		maxSize = Math.max(w, h) * 0.9f;
		resizeDrawRect(seekValue);
		// The same shift is applied to center because resizeDrawRect already derived it from the
		// uncentered box.
		float moveX = w/2.0f - this.drawRect.centerX();
		float moveY = h/2.0f - this.drawRect.centerY();
		this.drawRect.offset(moveX, moveY);
		this.center.offset(moveX, moveY);
	}
}
