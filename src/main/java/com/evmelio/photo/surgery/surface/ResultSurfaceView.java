/*
 * A custom view that holds the photo being edited and hands its drawing, touches and most public
 * calls to one active handler object, which is picked by the drawing mode. setBaseBitmap must run
 * first. It installs the photo, allocates an offscreen buffer of the same size, builds the paints
 * and computes the fit matrix. setCurrentDrawMode then detaches the old handler and builds a new
 * one that shares the inherited matrix and the photo. onDraw and onTouchEvent forward to that
 * handler, and onDraw draws the photo through the matrix when there is none. The inherited matrix
 * also serves as the lock for onDraw, for bitmap swaps and for most handler resets.
 */
package com.evmelio.photo.surgery.surface;

import com.evmelio.photo.surgery.ui.util.SurgeryGuideView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.cutpa.CutSnapshot;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.BitmapUtil2;

@Deprecated
public class ResultSurfaceView extends MatrixTouchView {
	/**
	 * Draw modes taken by setCurrentDrawMode and recomputeMatrix. Each nonzero value listed in
	 * that switch builds a different handler class, while MODE_NONE2 keeps whatever handler
	 * already exists.
	 */
	public static final int MODE_NONE2 = 0;
	public static final int MODE_PREVIEW = 1;
	public static final int MODE_OVERLAY = 2;
    public static final int MODE_SHAPE = 3;
    public static final int MODE_WARP = 4;
    public static final int MODE_POINT_EDIT = 5;
    public static final int MODE_MESH_EDIT = 6;
    public static final int MODE_BACKGROUND = 7;
    public static final int MODE_ROTATE = 8;
    public static final int MODE_VIGNETTE = 9;
    public static final int MODE_COLOR_ENHANCE = 10;
    public static final int MODE_SHARE = 11;

    static final String TAG = "ResultSurfaceView";

	/**
	 * Offscreen ARGB_8888 buffer the size of baseBitmap, recreated by setBaseBitmap and
	 * resetMeshBitmap. Warped output is rendered into it and then drawn to the screen through
	 * matrix.
	 */
	Bitmap meshBitmap = null;
	/**
	 * The photo being edited, in image coordinates. Rotation and resizing replace it, and
	 * recycleAllBitmaps frees it; most methods return early while it is null or recycled.
	 */
	Bitmap baseBitmap = null;

    /**
     * Copy of the last fit matrix built by recomputeMatrix, kept apart from matrix, which a
     * handler may tween toward it.
     */
    Matrix displayMatrix = new Matrix();
    Paint bitmapPaint = null;
	/**
	 * Samples baseBitmap through a shader for drawVertices, so setPaintShader must rebuild it
	 * whenever baseBitmap is replaced.
	 */
	Paint shaderPaint = null;
    /**
     * Places the guide editor's fixed CANVAS_WIDTH x CANVAS_HEIGHT frame centred in the view and
     * scaled to fit; recomputeMatrix rebuilds it.
     */
    Matrix overlayMatrix = new Matrix();
    /**
     * Guide and mesh model shared with the warp handlers; entering MODE_WARP or MODE_POINT_EDIT
     * clears it.
     */
    SurgeryGuideView meshEditor = new SurgeryGuideView();
    /**
     * Cut and stretch state. Its maximum size follows baseBitmap, and in MODE_OVERLAY and
     * MODE_SHAPE it replaces the photo size when the view fit is computed.
     */
    CutLineController stretchState = new CutLineController();

    SurfaceListener callback = null;

    long lastUpdateTime = 0;
    /**
     * When true, drawEditedImage takes meshEditor.meshOriginal as vertex positions instead of
     * building them from the guides.
     */
    boolean useCachedVertices = false;

    int overlayAlpha = 100;
    /**
     * Guide picture, decoded once and cached; it is drawn in the overlay frame and freed by
     * recycleGuideBitmap.
     */
    Bitmap guideBitmap = null;
    /**
     * The single active handler, null until setCurrentDrawMode picks a mode; every type check
     * below is made against it.
     */
    BaseTouchHandler currentDrawer = null;

	int drawMode = MODE_NONE2;
	/**
	 * Screen y of the view at the last size change; -1 means not yet measured, so the first layout
	 * does not animate.
	 */
	int lastScreenY = -1;


	public ResultSurfaceView(Context context) {
		super(context);
	}

	public ResultSurfaceView(Context context, AttributeSet arg1, int arg2) {
		super(context, arg1, arg2);
	}

	public ResultSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void drawPlaceholder(Canvas canvas) {

    }

    /**
     * Branches on meshEditor.getViewCount(). With 0 it draws the photo through matrix and then the
     * guide in the overlay frame, with 1 or 2 it draws the finished meshBitmap, and with any other
     * value it draws nothing. In every case it leaves the canvas at the save level it found.
     */
    private void drawWarpedResult(Canvas canvas) {
		if (baseBitmap == null || baseBitmap.isRecycled() || meshEditor == null )
			return;

		final int saveCount = canvas.save();
		canvas.concat(matrix);

        int mode2 = meshEditor.getViewCount();

        switch (mode2) {
            case 0:
                canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
                // Restores early so the guide below is placed by overlayMatrix alone rather than
                // by matrix combined with overlayMatrix.
                canvas.restoreToCount(saveCount);

                int saveCount2 = canvas.save();
                canvas.concat(overlayMatrix);
                // Prefers the cached guide picture and falls back to drawing the guide points when
                // it is missing or recycled.
                if (guideBitmap != null && !guideBitmap.isRecycled()) {
                    canvas.drawBitmap(guideBitmap, 0, 0, null);
                } else {
                    meshEditor.drawGuidePoints(canvas);
                }
                canvas.restoreToCount(saveCount2);
                break;

            // meshBitmap has the photo's size, so it is drawn at the origin under matrix just like
            // the photo.
            case 1:
            case 2:
                Paint paint = null;
                canvas.drawBitmap(meshBitmap, 0, 0, paint);
                break;
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Fallback used by onDraw when no handler is set; it draws with a null paint, so no bitmap
     * filtering is applied.
     */
    private void drawBaseBitmap(Canvas canvas) {
        if (baseBitmap == null || baseBitmap.isRecycled() )
            return;

        final int saveCount = canvas.save();
        canvas.concat(matrix);

        canvas.drawBitmap(baseBitmap, 0, 0, null);
        canvas.restoreToCount(saveCount);
    }

    private void drawStretchedBase(Canvas canvas) {
        if (baseBitmap == null || baseBitmap.isRecycled() )
            return;

        final int saveCount = canvas.save();
        canvas.concat(matrix);

        // stretchState draws the photo itself in image coordinates, under the fit matrix applied
        // above.
        stretchState.draw(canvas, baseBitmap);
        canvas.restoreToCount(saveCount);
    }





    /**
     * Reaches MatrixTouchView's own touch handling, which the onTouchEvent override below skips by
     * sending touches to currentDrawer.
     */
    private boolean dispatchTouchToSuper(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Called after baseBitmap has been replaced, so baseBitmap must not be null. It rebuilds the
     * shader and recycles the old buffer before allocating one that matches the new size.
     */
    private void resetMeshBitmap() {
        setPaintShader(baseBitmap);

        if (meshBitmap != null) {
            if (!meshBitmap.isRecycled()) {
                meshBitmap.recycle();
            }
            meshBitmap = null;
        }

        meshBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Asks the handler to rebuild its state under the matrix lock, so onDraw cannot draw halfway
     * through the reset; with no handler it does nothing.
     */
    private void refreshDrawer() {
        if( currentDrawer==null ) return;

        synchronized (matrix) {
            currentDrawer.onReset();
        }
    }

    /**
     * Renders the photo into meshBitmap, either through the warped mesh or as a plain copy.
     */
    private void drawMeshToBitmap() {
		if( meshBitmap==null ) return;

		Canvas meshCanvas = new Canvas(meshBitmap);

		// draw through the warped mesh when one exists, otherwise copy the base bitmap
		float[] warpedMesh = meshEditor.getWarpedMesh();
		if (warpedMesh != null) {
            // A 64 x 64 mesh has 65 x 65 grid points, so drawBitmapMesh reads 65 * 65 * 2 = 8450
            // floats from warpedMesh starting at offset 0.
            meshCanvas.drawBitmapMesh(baseBitmap, 64, 64, warpedMesh, 0, null, 0, bitmapPaint);
		} else {
            meshCanvas.drawBitmap(baseBitmap, 0, 0, null);
        }
	}

	/**
	 * MIRROR tiling reflects the photo for texture coordinates outside its bounds instead of
	 * stretching the edge pixels. Filtering is on and anti-aliasing is off, the same as
	 * bitmapPaint.
	 */
	private void setPaintShader(Bitmap bitmap) {
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR,
				Shader.TileMode.MIRROR);

        shaderPaint = null;
        shaderPaint = new Paint();
        shaderPaint.setShader(shader);
        shaderPaint.setAntiAlias(false);
		shaderPaint.setFilterBitmap(true);
	}

	private void drawBackgroundHook() {
	}

	private void drawForegroundHook() {
	}

	/**
	 * Only when meshEditor reports canUndo does it paint meshBitmap over baseBitmap, which
	 * overwrites the photo's pixels in place.
	 */
	private void applyMeshToBase() {
		if (meshEditor.canUndo()) {
			Canvas baseCanvas = new Canvas(baseBitmap);
			baseCanvas.drawBitmap(meshBitmap, 0, 0, null);
		}
	}

	/**
	 * Gives the handler its onDetach call before dropping it; every mode branch in
	 * setCurrentDrawMode calls this before it assigns a new handler.
	 */
	private void releaseDrawer() {
		if (currentDrawer != null) {
			currentDrawer.onDetach();
			currentDrawer = null;
		}
	}

    /**
     * Edit mode 4 renders the photo as a textured triangle mesh into meshBitmap. Any other mode
     * draws the photo plus the guide overlay.
     */
    private void drawEditedImage(Canvas canvas) {
        if (baseBitmap == null || baseBitmap.isRecycled() || meshEditor == null)
            return;

        final int saveCount = canvas.save();

        canvas.concat(matrix);
        if (meshEditor.getEditMode() != 4) {
			canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
			canvas.restoreToCount(saveCount);

            int saveCount2 = canvas.save();
            canvas.concat(overlayMatrix);
            meshEditor.drawGuideOverlay(canvas);
            // The guide picture is decoded only while AppConfig.configLoaded is set and is cached
            // afterwards; if decoding returns null, it is tried again on the next frame.
            if (AppConfig.configLoaded) {
                if (guideBitmap == null) {
                    guideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_waist);
                }

                if (guideBitmap != null) {
                    canvas.drawBitmap(guideBitmap, 0, 0, null);
                }
            }

            canvas.restoreToCount(saveCount2);
		} else {
			// The triangles, wireframe and handles all go into meshBitmap, so they end up under
			// the same matrix as the photo when the buffer is drawn.
			Canvas meshCanvas = new Canvas(meshBitmap);
			float[] vertexs = null;
			if (useCachedVertices) {
				vertexs = meshEditor.meshOriginal;
			} else {
				vertexs = meshEditor.buildMeshFromGuides();
			}
			// The count is the number of floats, not vertices, and TRIANGLES consumes six floats
			// per triangle. meshEditor.meshOriginal gives the texture coordinates that sample
			// shaderPaint's bitmap, so it must be at least as long as vertexs. With
			// useCachedVertices, meshOriginal is drawn against itself and the image comes out unwarped.
			meshCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertexs.length,
					vertexs, 0, meshEditor.meshOriginal, 0, null, 0, null, 0, 0,
					shaderPaint);
			meshEditor.drawTriangleMesh(vertexs, meshCanvas, -1);
			meshEditor.drawHandles(meshCanvas);

			canvas.drawBitmap(meshBitmap, 0, 0, bitmapPaint);

			canvas.restoreToCount(saveCount);
		}
	}

	private void drawOverlayHook(Canvas canvas) {
    }

	/**
	 * Loads a partial template: its guides and the points they move to (SurgeryGuideView's JSON,
	 * as GuideCatalog and the local history keep them), drawn over the overlay picture overlayRes
	 * (0: none).
	 */
	public void loadTemplate(int overlayRes, String guides, String matchGuides, int width, int height) {
		// Guides are centred on half the given size; for example, a 640 x 800 size centres them at
		// (320, 400).
		meshEditor.loadGuides(guides, matchGuides, width / 2, height / 2);
		// The overlay picture applies only while the MODE_WARP handler is active; with other
		// handlers only the guides load.
		if (currentDrawer instanceof MeshWarpSurface2) {
			((MeshWarpSurface2) currentDrawer).setOverlayResource(getResources(), overlayRes);
		}
		invalidate();
	}

	/**
	 * Saves the drawn guide and the points its handles were moved to (mapped back onto the guide
	 * frame) as a template in the local history, with a small copy of the photo written to
	 * thumbPath as its picture.
	 */
	public void saveTemplate(String thumbPath, Context context) {
		// With no photo there is nothing to save or thumbnail, so the call does nothing.
		if (baseBitmap == null) return;
		meshEditor.saveToLocalHist(context, thumbPath, baseBitmap, baseBitmap.getWidth(), baseBitmap.getHeight());
	}

	/** Partial template, apply step: the guides start warping the photo. */
	public void clearPartialImage() {
		if (currentDrawer instanceof MeshWarpSurface2) {
			((MeshWarpSurface2) currentDrawer).startWarp();
		}
	}

	/** Back from the apply step: the warp is dropped and the view is as it was. */
	public void clearTemplate() {
		if (currentDrawer instanceof MeshWarpSurface2) {
			((MeshWarpSurface2) currentDrawer).cancelWarp();
		}
	}

	/** Removes the selected guide point (or the last one); true when no guide is left. */
	public boolean deleteSelected() {
		// Redraws right away so the removed point disappears; the result tells the caller whether
		// any guide remains.
		boolean empty = meshEditor.removeSelectedPoint();
		invalidate();
		return empty;
	}

	public void mirrorGuidePoints() {
		meshEditor.mirrorGuides();
		invalidate();
	}

	/** Maps the guides drawn on the editor's 640x800 frame into the warp targets; false when there is no guide. */
	public boolean prepareWarp() {
		// Works only in MODE_POINT_EDIT, and needs baseBitmap to be non-null because its size is
		// read directly.
		if (!(currentDrawer instanceof WarpTouchHandler)) return false;
		return meshEditor.updateMeshSingle(((WarpTouchHandler) currentDrawer).imageMatrix, matrix, baseBitmap.getWidth(), baseBitmap.getHeight());
	}

	public void toggleWarpDrawType() {
		meshEditor.toggleScreenState();
		invalidate();
	}

	/** Finger edit: toggles pan-only touches. */
	public void toggleFEFrozen() {
		// Has an effect only with the MODE_MESH_EDIT handler and is silently ignored for the
		// others.
		if (currentDrawer instanceof MeshWarpSurface) {
			((MeshWarpSurface) currentDrawer).toggleMirrored();
		}
	}

	public void clearMeshEdits() {
        if( meshEditor==null ) return;
         
		meshEditor.clearHistory();
	}

    public boolean isDrawerFlagSet() {
        if( currentDrawer==null ) return false;
        if( currentDrawer instanceof MeshWarpSurface ) {
            return ((MeshWarpSurface)currentDrawer).mirrored;
        }
        return false;
    }

    public void loadDrawerResource(int id) {
        if( currentDrawer==null ) return;
        if( currentDrawer instanceof MeshWarpSurface ) {
            ((MeshWarpSurface)currentDrawer).setHelpMode(getResources(),id);
        }
    }

    public void resetDrawerState() {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof MeshWarpSurface ) {
            MeshWarpSurface handler =((MeshWarpSurface)currentDrawer);
            // Resets the warp under the matrix lock, so a frame being drawn does not see a partial
            // reset.
            synchronized (matrix) {
                handler.resetWarp();
            }
        }
    }

	/**
	 * With the MODE_MESH_EDIT handler it steps meshEditor back through undo, rebuilds the handler,
	 * redraws and returns the count undo reports. In every other case it returns 0.
	 */
	public int commitEdit() {
        if( meshEditor==null ) return 0;
        if( currentDrawer==null ) return 0;
         
        if( currentDrawer instanceof MeshWarpSurface ) {
            int count = meshEditor.undo();
            refreshDrawer();
            invalidate();
            return count;
        }
        return 0;
    }

    public boolean hasBaseBitmap() {
        return (baseBitmap!=null && !baseBitmap.isRecycled() );
    }

    public boolean hasPendingChanges() {
        if( meshEditor==null ) return false;
        // Any nonzero point count reported by countPoints(null) counts as a pending change.
        int count = meshEditor.countPoints(null);
        return (count!=0);
    }

    public boolean isMode(int mode) {
        return drawMode == mode;
    }

	/**
	 * The handler reports whether the key changed its state; it is rebuilt only then, but the view
	 * always redraws.
	 */
	public void adjustDrawer(int keyCode) {
        if (currentDrawer == null) return;

        if( currentDrawer.onKeyEvent(keyCode) ) {
            refreshDrawer();
        }

		invalidate();
	}

    /**
     * Both branches pass true; the flag only picks whether onFocusChanged or onSelectedChanged is
     * called.
     */
    public void setDrawerEnabled(boolean isEnabled) {
        if( currentDrawer==null ) return;

        if( isEnabled ) {
            currentDrawer.onFocusChanged(true);
        } else {
            currentDrawer.onSelectedChanged(true);
        }
    }

    /**
     * The drag is routed by handler type; other handlers ignore it, yet the view still redraws.
     */
    public void moveDrawer(float dx, float dy) {
        if( currentDrawer==null ) return;

        if( currentDrawer instanceof WarpTouchHandler ) {
            ((WarpTouchHandler)currentDrawer).dragMesh(dx, dy);
        } else {
            if( currentDrawer instanceof MeshWarpSurface ) {
                ((MeshWarpSurface)currentDrawer).dragBy(dx, dy);
            }
        }
        invalidate();
    }

    public void endGesture() {
        if( currentDrawer==null ) return;

        if (currentDrawer instanceof WarpTouchHandler) {
			((WarpTouchHandler)currentDrawer).cancelEdit();
        } else {
			if (currentDrawer instanceof MeshWarpSurface) {
				((MeshWarpSurface)currentDrawer).resetWarp();
			}
        }
    }

	/**
	 * Copies the photo into a temporary bitmap under the lock and runs the slow color processing
	 * outside it, so onDraw is not blocked. It then writes the result into the layer's workBitmap
	 * under the lock. It needs baseBitmap and acts only with the MODE_COLOR_ENHANCE handler.
	 */
	public void applyColorEnhance(int preset, String skinPath, int gradient,
			int brightness) {
        if( currentDrawer==null ) return;

        if( currentDrawer instanceof OpacityLayer) {
            OpacityLayer layer = (OpacityLayer)currentDrawer;

            Bitmap tempEnhanceBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempEnhanceBitmap);
            synchronized (matrix) {
                tempCanvas.drawBitmap(baseBitmap, 0, 0, null);
            }
            AppConfig.getProcessor().colorEnhance(tempEnhanceBitmap, preset,
                    skinPath, gradient, brightness);

            synchronized (matrix) {
                Canvas opacityCanvas = new Canvas(layer.workBitmap);
                opacityCanvas.drawBitmap(tempEnhanceBitmap, 0, 0, null);
            }

            tempEnhanceBitmap.recycle();
        }
	}

    @Deprecated
	public void previewFilter(String filterName, int[] params) {
		if( baseBitmap==null || baseBitmap.isRecycled() ) return;

        // Builds a SIZE x SIZE thumbnail that the photo fills completely, cropped on its longer
        // side.
        int SIZE = AppConfig.DEFAULT_ROW_HEIGHT;
		
        Bitmap tempBitmap = Bitmap.createBitmap(SIZE, SIZE,
                Bitmap.Config.ARGB_8888);

		Matrix newMatrix = new Matrix();
		// Worked example with SIZE 200 and a 400 x 300 photo: the translate is (100 - 200, 100 -
		// 150) = (-100, -50), which centres the photo. The scale is max(0.5, 0.667) = 0.667 about
		// the centre, so the height fills 200 and the width overflows to about 267 and is cropped.
		newMatrix.postTranslate(tempBitmap.getWidth() / 2
				- baseBitmap.getWidth() / 2, tempBitmap.getHeight() / 2
				- baseBitmap.getHeight() / 2);
		float sf = Math.max((float) tempBitmap.getWidth()
				/ baseBitmap.getWidth(), (float) tempBitmap.getHeight()
				/ baseBitmap.getHeight());
		newMatrix.postScale(sf, sf, tempBitmap.getWidth() / 2,
				tempBitmap.getHeight() / 2);

		Canvas tempCanvas = new Canvas(tempBitmap);
		tempCanvas.save();
		tempCanvas.concat(newMatrix);
		tempCanvas.drawBitmap(baseBitmap, 0, 0, null);
		tempCanvas.restore();

		AppConfig.getProcessor().makeFilterPreview(tempBitmap, filterName,
				params);
	}

	/**
	 * Centres the photo and scales it to fit the view. Example: a 1080 x 1920 view with a 2000 x
	 * 1500 photo translates by (540 - 1000, 960 - 750) = (-460, 210). The scale is min(0.54, 1.28)
	 * = 0.54 about the view centre, so the photo ends up 1080 wide and centred. The call is
	 * skipped until the view has a size and a photo.
	 */
	public void recomputeMatrix(int mode) {
		if (viewWidth == 0 || viewHeight == 0 || baseBitmap == null)
			return;

        int bWidth = baseBitmap.getWidth();
        int bHeight = baseBitmap.getHeight();
		// In these modes the scale fits stretchState's maximum size, while the translation above
		// still centres the photo by its own size.
		if( mode==MODE_OVERLAY||mode==MODE_SHAPE ) {
			bWidth = stretchState.maxWidth;
			bHeight = stretchState.maxHeight;
		}

		Matrix newMatrix = new Matrix();
        newMatrix.reset();
		newMatrix.postTranslate(viewWidth / 2 - baseBitmap.getWidth() / 2,
				viewHeight / 2 - baseBitmap.getHeight() / 2);
        float sf = Math.min((float) viewWidth / bWidth,
                (float) viewHeight / bHeight);
        newMatrix.postScale(sf, sf, viewWidth / 2, viewHeight / 2);

		// 640x800
        overlayMatrix.reset();
		float tx = viewWidth / 2 -  SurgeryGuideView.CANVAS_WIDTH / 2;
		float ty = viewHeight / 2 -SurgeryGuideView.CANVAS_HEIGHT / 2;
		overlayMatrix.postTranslate(tx, ty);
		// Example: a 1080 x 1920 view gives scalex 1.6875 and scaley 2.4, so the frame is scaled
		// by 1.6875 and keeps its aspect ratio.
		float scalex = viewWidth / (float) SurgeryGuideView.CANVAS_WIDTH;
		float scaley = viewHeight / (float) SurgeryGuideView.CANVAS_HEIGHT;
		float scale = Math.min(scalex, scaley);
		overlayMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);

		displayMatrix.set(newMatrix);


        // The handler gets first say through onSpecialKey; if it declines, it tweens matrix toward
        // the new fit, and onDraw applies that frame by frame. Without a handler the matrix jumps
        // at once, and savedMatrix is reset along with it.
        if( currentDrawer!=null ) {
            if (!currentDrawer.onSpecialKey(viewWidth, viewHeight)) {
                currentDrawer.startTween(newMatrix);
            }
        } else{
            matrix.set(newMatrix);
            savedMatrix.set(matrix);
        }
	}

	public void setOverlayAlpha(int alpha) {
		overlayAlpha = alpha;
	}

    public void setStretchParam(int key) {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof RotatableSurface ) {
            ((RotatableSurface)currentDrawer).applyOperation(key);
            refreshDrawer();
            invalidate();
        }
    }

    public boolean saveShareImage(String path) {
        if( currentDrawer instanceof SignedSurface ) {
            SignedSurface surface = (SignedSurface)currentDrawer;
            // surface cannot be null after a successful instanceof; only a missing signedBitmap
            // makes this return false.
            if( surface==null || surface.signedBitmap==null ) return false;

            AppConfig.getProcessor().saveImage(surface.signedBitmap, path);
            return true;
        }
        return false;
    }

	public void setStretchLevel(int strLen) {
		synchronized (matrix) {
            // Written under the lock because onDraw reads the stretch state while drawing.
            stretchState.amount = strLen;
        }
        invalidate();
	}

    public void resetVignette() {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof VignetteLayer ) {
            ((VignetteLayer)currentDrawer).toggleVignette();
        }
    }
    public void setDrawerFlag(boolean isFlagSet) {
        if (currentDrawer == null) return;

        // Sets the handler's own flag; the view's useCachedVertices field stays as it is.
        currentDrawer.setUseCachedVertices(isFlagSet);
        refreshDrawer();
        invalidate();
    }

    public BackgroundDrawer getBackgroundDrawer() {
        if (currentDrawer == null) return null;
        if( currentDrawer instanceof BackgroundDrawer ) {
            return ((BackgroundDrawer)currentDrawer);
        }
        return null;
    }

    public Bitmap getBitmapBase() {
        if( baseBitmap==null || baseBitmap.isRecycled() ) return null;
        return baseBitmap;
    }

    public Bitmap getBitmapPreviewBase() {
		if( baseBitmap==null || baseBitmap.isRecycled() ) return null;

        int SIZE = AppConfig.DEFAULT_ROW_HEIGHT;

        Bitmap tempBitmap = Bitmap.createBitmap(SIZE, SIZE,
                Bitmap.Config.ARGB_8888);

		Matrix newMatrix = new Matrix();
		newMatrix.postTranslate(tempBitmap.getWidth() / 2
				- baseBitmap.getWidth() / 2, tempBitmap.getHeight() / 2
				- baseBitmap.getHeight() / 2);
		float sf = Math.max((float) tempBitmap.getWidth()
				/ baseBitmap.getWidth(), (float) tempBitmap.getHeight()
				/ baseBitmap.getHeight());
		newMatrix.postScale(sf, sf, tempBitmap.getWidth() / 2,
				tempBitmap.getHeight() / 2);

		Canvas tempCanvas = new Canvas(tempBitmap);
		tempCanvas.save();
		tempCanvas.concat(newMatrix);

		tempCanvas.drawBitmap(baseBitmap, 0, 0, null);
		tempCanvas.restore();
        return tempBitmap;
    }

    public BaseTouchHandler getCurrentDrawer() {
        return currentDrawer;
    }

    public int getCurrentStretchMode() {
		return stretchState.getMode();
    }

    public int getFEEditMode() {
        return meshEditor.getShapeType();
    }

    public BitmapPair getResizeInfo() {
		// Needs a non-null baseBitmap. The pair carries the cut rectangle and the width and height
		// of the mask rectangle, both computed for the photo's current size.
		Rect r1 = stretchState.cutRect(baseBitmap.getWidth(), baseBitmap.getHeight());
        Rect r2 = stretchState.computeMaskRect(baseBitmap.getWidth(), baseBitmap.getHeight());
		synchronized (matrix) {
            return new BitmapPair(baseBitmap, r1, r2.width(), r2.height());
        }
    }

    public SignedSurface getShareDrawer() {
        if( currentDrawer==null ) return null;

        if( currentDrawer instanceof SignedSurface ) {
            return (SignedSurface)currentDrawer;
        }
        return null;
    }

    public Bitmap getShareDrawerBitmap() {
        SignedSurface surface = null;
        if( currentDrawer instanceof SignedSurface ) {
            surface = (SignedSurface)currentDrawer;
            // The null check on surface is redundant after instanceof; only the bitmap check
            // matters.
            if( surface!=null && surface.signedBitmap!=null ) return surface.signedBitmap;
        }
        return null;
    }

    public boolean getVignette() {
        if (currentDrawer == null) return false;

        if( currentDrawer instanceof VignetteLayer ) {
            return ((VignetteLayer)currentDrawer).isVignetteVisible();
        }
        return false;
    }

    public void setCutPathInput(CutSnapshot snapshot) {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof BackgroundDrawer ) {
            ((BackgroundDrawer)currentDrawer).pushHistory(snapshot);
        }
    }

    public Bitmap getBackgroundBitmap() {
        if (currentDrawer == null) return null;
        if( currentDrawer instanceof BackgroundDrawer ) {
            return ((BackgroundDrawer)currentDrawer).getBaseBitmap();
        }
        return null;
    }

    public Bitmap getBackgroundBitmapAt(int index) {
        if (currentDrawer == null) return null;

        if( currentDrawer instanceof BackgroundDrawer ) {
            return ((BackgroundDrawer)currentDrawer).getMask(index);
        }
        return null;
    }
    public boolean isBackgroundEnabled() {
        if (currentDrawer == null) return false;

        if( currentDrawer instanceof BackgroundDrawer ) {
            return ((BackgroundDrawer)currentDrawer).hasPathPoints();
        }
        return false;
    }

    public void setBackgroundLevel(int level) {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof BackgroundDrawer ) {
            ((BackgroundDrawer)currentDrawer).setPathType(level);
        }
    }

    public void setBackgroundVisible(boolean isVisible) {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof BackgroundDrawer ) {
            ((BackgroundDrawer)currentDrawer).setPathClosed(isVisible);
        }
    }

    public void setBackgroundBitmap(Bitmap mask) {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof BackgroundDrawer ) {
            ((BackgroundDrawer)currentDrawer).setMaskBitmap(mask);
        }
    }
    public void setBackgroundIndex(int index) {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof BackgroundDrawer ) {
            ((BackgroundDrawer)currentDrawer).setBrushMode(index);
        }
    }

    @Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (baseBitmap == null) return;

		boolean needUpdate = false;
		synchronized (matrix) {
            if (currentDrawer != null) {
				if (currentDrawer.hasTween()) {
                    currentDrawer.applyTween();
					needUpdate = true;
				} else {
					if(currentDrawer.isAnimating()) {
						currentDrawer.updateTimer();
                        currentDrawer.onReset();
						needUpdate = true;
					}
				}
                currentDrawer.draw(canvas);
			} else {
                drawBaseBitmap(canvas);
            }
		}
		if (needUpdate)
			invalidate();
	}

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits only on a real change to a nonzero size, so layout passes that keep the same size
		// leave the matrix alone.
		if( (oldw!=w || oldh!=h) && w!=0 && h !=0 ) {
			recomputeMatrix(drawMode);

			int[] loc = new int[2];
			getLocationOnScreen(loc);
			// Slides the view in from its previous screen position. For example, a previous y of
			// 300 and a current y of 200 start the view 100 px lower and move it to 0 over 300 ms.
			if( lastScreenY>=0 && lastScreenY!=loc[1] ) {
				Animation anim = null;
				if( lastScreenY>loc[1] ) {
					anim = new TranslateAnimation(0, 0, lastScreenY-loc[1], 0);
				} else {
					anim = new TranslateAnimation(0, 0, lastScreenY-loc[1], 0);
				}
				anim.setDuration(300);
				startAnimation(anim);
			}
			lastScreenY = loc[1];
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if( currentDrawer!=null ) {
            if( currentDrawer.onTouch(event) ) invalidate();
		}
		return true;
	}

    public void finishBackgroundEdit() {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof BackgroundDrawer ) {
            ((BackgroundDrawer)currentDrawer).testGrab();
            invalidate();
        }
    }

    public void setBackgroundPreview(boolean preview) {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof BackgroundDrawer ) {
            // true steps the background handler's history forward with redo; false steps it back
            // with undo.
            if( preview ) {
                ((BackgroundDrawer)currentDrawer).redo();
            } else {
                ((BackgroundDrawer)currentDrawer).undo();
            }
            invalidate();
        }
    }

    public void recycleGuideBitmap() {
        if( guideBitmap!=null ) {
            if( !guideBitmap.isRecycled() ) guideBitmap.recycle();
            guideBitmap = null;
        }
    }

    /**
     * Calls the handler's onAttach under the lock first. Then, for the MODE_ROTATE handler with a
     * nonzero angle or a flip, it replaces baseBitmap with a rotated or flipped copy and rebuilds
     * the shader to sample that copy.
     */
    public void rotateBaseBitmap() {
        if (currentDrawer == null) return;

        synchronized (matrix) {
            currentDrawer.onAttach();
        }

        if( currentDrawer instanceof RotatableSurface ) {
            RotatableSurface drawer = (RotatableSurface)currentDrawer;
            float degree = (float) drawer.getDegree();
            boolean flip = drawer.isFlipped();
            if (degree == 0 && !flip) return;

            if( flip ) {
                baseBitmap = BitmapUtil2.flipRotateBitmap(baseBitmap, true, (int)degree);
            } else {
                baseBitmap = BitmapUtil2.rotateBitmap(baseBitmap, (int)degree);
            }

			setPaintShader(baseBitmap);

            boolean oversize = stretchState.isOversized();
            // Example: a 4000 x 3000 photo rotated 90 degrees becomes 3000 x 4000, so the portrait
            // flag turns true. If stretchState still holds the landscape orientation, its maximum
            // width and height are swapped.
            boolean oversize2 = (baseBitmap.getHeight()>baseBitmap.getWidth());
			if( oversize!=oversize2 ) {
				stretchState.swapMaxSize(baseBitmap.getWidth(), baseBitmap.getHeight());
			}
        }
    }

    /**
     * bitmap must be non-null, since its size is read straight away. The view then frees it
     * through recycleAllBitmaps or setResizedImage, so callers should not recycle it themselves.
     * Everything runs under the lock so onDraw never sees a new photo with an old buffer or
     * shader.
     */
    public void setBaseBitmap(Bitmap bitmap) {
		synchronized (matrix) {
			baseBitmap = bitmap;

			bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setAntiAlias(false);
			setPaintShader(baseBitmap);

			if (meshBitmap != null) {
				if (!meshBitmap.isRecycled()) {
					meshBitmap.recycle();
				}
				meshBitmap = null;
			}

			meshBitmap = Bitmap.createBitmap(baseBitmap.getWidth(),
					baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            stretchState.setMaxSize(baseBitmap.getWidth(), baseBitmap.getHeight());
			recomputeMatrix(drawMode);
		}
        invalidate();
    }
	
    public void setCallbackRS(SurfaceListener callback) {
        this.callback = callback;
    }

    public void setCurrentDrawMode(int mode) {
        // Repeating the current mode, or calling before a photo is set, does nothing.
        if( drawMode==mode || baseBitmap==null) return;

        int prevDrawMode = drawMode;
        drawMode = mode;
        switch (drawMode) {
            case MODE_NONE2:
                // drawMode becomes 0, but the current handler stays and the matrix is not
                // refitted.
                return;
            case MODE_PREVIEW:
                // Leaving background editing resets that handler's matrix before it is detached,
                // so the preview starts from the normal view.
                if (prevDrawMode == MODE_BACKGROUND) {
                    currentDrawer.resetMatrix();
                }

                releaseDrawer();
                currentDrawer = new StaticSurface(this, matrix, baseBitmap);
                refreshDrawer();
                break;
            case MODE_OVERLAY:
                releaseDrawer();

                currentDrawer = new ResizeHandleSurface(this, matrix, baseBitmap);
                ((ResizeHandleSurface) currentDrawer).setCutter(stretchState);
                refreshDrawer();

                break;


            case MODE_SHAPE:
                releaseDrawer();

                currentDrawer = new PreviewSurface(this, matrix, baseBitmap);
                ((PreviewSurface) currentDrawer).setCutter(stretchState);
                refreshDrawer();

                break;

            case MODE_WARP:
                releaseDrawer();

                currentDrawer = new MeshWarpSurface2(this, matrix, baseBitmap);
                // The shared model is cleared before the handler receives it, so the warp starts
                // without old guides; this branch skips refreshDrawer.
                meshEditor.setViewCount(0);
                meshEditor.clearAll();
                ((MeshWarpSurface2) currentDrawer).setWarper(meshEditor);
                break;

            case MODE_POINT_EDIT:
                releaseDrawer();

                currentDrawer = new WarpTouchHandler(this, matrix, baseBitmap);
                currentDrawer.setCallback(callback);
                // Edit mode 0 is set and the model cleared before it is handed to the point
                // editor.
                meshEditor.setEditMode(0);
                meshEditor.clearAll();
                ((WarpTouchHandler) currentDrawer).setModel(meshEditor);
                break;
            case MODE_MESH_EDIT:
                releaseDrawer();

                currentDrawer = new MeshWarpSurface(this, matrix, baseBitmap);
                currentDrawer.setCallback(callback);

                ((MeshWarpSurface) currentDrawer).attachWarper(meshEditor);
                refreshDrawer();
                break;
            case MODE_BACKGROUND:
                releaseDrawer();

                currentDrawer = new BackgroundDrawer(this, matrix, baseBitmap);
                currentDrawer.setCallback(callback);
                refreshDrawer();
                break;
            case MODE_VIGNETTE:
                releaseDrawer();

                currentDrawer = new VignetteLayer(this, matrix, baseBitmap);
                currentDrawer.setCallback(callback);
                refreshDrawer();
                break;
            case MODE_COLOR_ENHANCE:
                releaseDrawer();

                currentDrawer = new OpacityLayer(this, matrix, baseBitmap);
                refreshDrawer();
                break;
            case MODE_ROTATE:
                releaseDrawer();

                currentDrawer = new RotatableSurface(this, matrix, baseBitmap);
                refreshDrawer();
                break;
            case MODE_SHARE:
                releaseDrawer();

                currentDrawer = new SignedSurface(this, matrix, baseBitmap);
                refreshDrawer();
                break;
        }

        // Every branch that breaks out of the switch, and any value not listed, refits for the new
        // mode; a handler may tween to the fit rather than jump to it.
        recomputeMatrix(drawMode);
        invalidate();
    }

	public void setGPEditMode(int mode) {
        if (currentDrawer == null) return;

        if( currentDrawer instanceof WarpTouchHandler ) {
            ((WarpTouchHandler) currentDrawer).setMode(mode);
            invalidate();
        }
    }

	/**
	 * Lets info release its source first, then renders the cut result. Only when a new bitmap
	 * comes back is the old photo recycled and the buffer and shader rebuilt. The view is then
	 * refitted with MODE_PREVIEW, which uses the new photo's own size.
	 */
	public void setResizedImage(BitmapPair info) {
		if (info == null || info.outputBitmap == null || info.outputBitmap.isRecycled())
			return;

        info.releaseSource();
		synchronized (matrix) {
            Bitmap cutBitmap = stretchState.render(baseBitmap, info);
            if (cutBitmap != null && cutBitmap != baseBitmap) {
                baseBitmap.recycle();
                baseBitmap = cutBitmap;
                resetMeshBitmap();
                recomputeMatrix(MODE_PREVIEW);
            }
        }
	}

	public void setStrMode(int stretchMode) {
		if( baseBitmap==null || baseBitmap.isRecycled() ) return;

        // The same stretch mode is ignored, so stretchState is not reset needlessly.
        if (stretchMode == stretchState.mode) return;

		stretchState.setMode(stretchMode, baseBitmap.getWidth(), baseBitmap.getHeight());
		refreshDrawer();
		invalidate();
	}

	/**
	 * Frees the guide picture, the photo and the mesh buffer under the lock, so onDraw cannot draw
	 * a bitmap while it is being recycled. Afterwards hasBaseBitmap reports false and onDraw draws
	 * nothing.
	 */
	public void recycleAllBitmaps() {
        synchronized (matrix) {
			recycleGuideBitmap();

            if (baseBitmap != null) {
                if (!baseBitmap.isRecycled())
                    baseBitmap.recycle();
                baseBitmap = null;
            }
            if (meshBitmap != null) {
                if (!meshBitmap.isRecycled())
                    meshBitmap.recycle();
                meshBitmap = null;
            }
        }
    }
}
