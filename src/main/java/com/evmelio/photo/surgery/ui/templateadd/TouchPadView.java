/*
 * Turns touches into position offsets for a DragCallback, in one of two modes chosen through
 * setTouchPadMode. In pad mode, onDraw draws a border and a crosshair. A one-finger drag reports
 * its offset from the touch-down point on every move, then onDragEnd on release; a second finger
 * stops the drag without ending it. In arrow mode, onDraw draws four arrow buttons laid out by
 * computeRegionRect. Touch-down records the pressed button through hitTestRegion, and release
 * reports a fixed step in that direction followed by onDragEnd. Pad is the default mode, and the
 * arrow bitmaps are loaded only when arrow mode is set.
 */
package com.evmelio.photo.surgery.ui.templateadd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evmelio.photo.surgery.R;

public class TouchPadView extends View {
    public static final int MODE_PAD = 0x0;
    public static final int MODE_ARROWS = 0x1;

    Paint paint = null;
    Path path = null;

    DragCallback callback = null;
    /**
     * Set only on touch-down and never on move, so each reported offset is cumulative from where
     * the finger landed; e.g. down at (100,100), then moves to (110,100) and (120,100), report 10
     * and then 20.
     */
    PointF lastTouch = new PointF();
    /**
     * Holds STATE_DRAGGING only between a one-finger down and its release; any extra finger moves
     * it away, after which moves are ignored until the next touch-down.
     */
    int touchState = STATE_IDLE;
    int mode = MODE_PAD;

    Bitmap arrowLeft = null;
    Bitmap arrowRight = null;
    Bitmap arrowUp = null;
    Bitmap arrowDown = null;

    /**
     * Index of the arrow region held down in arrow mode, or -1 for none; set on touch-down and
     * reset on release, cancel or a second finger.
     */
    int pressedRegion = -1;

    static final int REGION_LEFT = 0x0;
    static final int REGION_RIGHT = 0x1;
    static final int REGION_UP = 0x2;
    static final int REGION_DOWN = 0x3;

    static final int STATE_IDLE = 0;
    static final int STATE_DRAGGING = 1;
    static final int STATE_MULTI_TOUCH = 2;

    public TouchPadView(Context context) {
        super(context);
        init();
    }

    public TouchPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TouchPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){

    }

    private void initDrawingObjects(){
        if(paint == null){
            initPaint();
        }

        if(path == null){
            path = new Path();
        }
    }

    /**
     * Skips null and already-recycled bitmaps, so it is harmless on the first load, when all four
     * arrow fields are still null.
     */
    private void recycleBitmap(Bitmap b){
        if(b != null){
            if(!b.isRecycled()){
                b.recycle();
            }
        }
    }

    /**
     * Frees any earlier set before decoding, so entering arrow mode repeatedly replaces the
     * bitmaps instead of keeping the old ones alive.
     */
    private void loadArrowBitmaps(){

        recycleBitmap(arrowLeft);
        recycleBitmap(arrowRight);
        recycleBitmap(arrowUp);
        recycleBitmap(arrowDown);

        arrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_left_w);
        arrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_right_w);
        arrowUp = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_up_w);
        arrowDown = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_down_w);
    }


    private void initPaint(){
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
    }

    /**
     * Centers each region's bitmap on its rectangle; the pressed region first gets a translucent
     * gray fill (alpha 170 of 255) beneath its arrow. Relies on the bitmaps loaded by
     * setTouchPadMode.
     */
    private void drawArrows(Canvas canvas){
        Rect r = new Rect();
        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setAlpha(170);

        computeRegionRect(REGION_LEFT, r);

        if(pressedRegion == REGION_LEFT){
            canvas.drawRect(r, p);
        }

        canvas.drawBitmap(arrowLeft, r.centerX() - arrowLeft.getWidth() / 2,  r.centerY() - arrowLeft.getHeight()/2, null);


        computeRegionRect(REGION_RIGHT, r);

        if(pressedRegion == REGION_RIGHT){
            canvas.drawRect(r, p);
        }

        canvas.drawBitmap(arrowRight, r.centerX() - arrowRight.getWidth() / 2,  r.centerY() - arrowRight.getHeight()/2, null);


        computeRegionRect(REGION_UP, r);

        if(pressedRegion == REGION_UP){
            canvas.drawRect(r, p);
        }

        canvas.drawBitmap(arrowUp, r.centerX() - arrowUp.getWidth() / 2,  r.centerY() - arrowUp.getHeight()/2, null);


        computeRegionRect(REGION_DOWN, r);

        if(pressedRegion == REGION_DOWN){
            canvas.drawRect(r, p);
        }

        canvas.drawBitmap(arrowDown, r.centerX() - arrowDown.getWidth() / 2,  r.centerY() - arrowDown.getHeight()/2, null);
    }

    private void drawCrosshair(Canvas canvas){
        initDrawingObjects();



        // draw surrounding rect
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // draw crosshair

        float CROSSHAIR_LENGTH_RATIO = 0.03f;
        float CROSSHAIR_HEIGHT_RATIO = 0.05f;

        // draw horizontal axis
        path.reset();


        // Arms reach 3% of the width and 5% of the height on either side of the center; in a
        // 400x300 view the horizontal arm runs from x 188 to 212 at y 150, and the vertical one
        // from y 135 to 165 at x 200.
        path.moveTo(getWidth()/2 - getWidth() * CROSSHAIR_LENGTH_RATIO, getHeight() / 2);
        path.lineTo(getWidth() / 2 + getWidth() * CROSSHAIR_LENGTH_RATIO, getHeight() / 2);

        // draw vertical axis
        path.moveTo(getWidth()/2, getHeight() / 2 - getHeight() * CROSSHAIR_HEIGHT_RATIO);
        path.lineTo(getWidth() / 2, getHeight() / 2 + getHeight() * CROSSHAIR_HEIGHT_RATIO);

        canvas.drawPath(path, paint);
    }


    /**
     * Splits the width into thirds: left and right take the outer thirds over the middle half of
     * the height, while up and down take the middle third over the top and bottom halves. For
     * 300x200: left (0,50,100,150), right (200,50,300,150), up (100,0,200,100), down
     * (100,100,200,200). The four corners belong to no region, and an unknown region leaves out
     * unchanged.
     */
    private void computeRegionRect(int region, Rect out){
        float DIVIDE_COUNT = 3;

        float gap = getWidth() / DIVIDE_COUNT;
        float midDist = getHeight() / 2.0f;

        switch(region){
            case REGION_LEFT:{
                float halfHeight = midDist / 2;
                out.set(0, (int)(getHeight() / 2 - halfHeight), (int)gap, (int)(getHeight() / 2 + halfHeight));
                break;
            }
            case REGION_RIGHT:{
                float halfHeight = midDist / 2;
                out.set((int)((DIVIDE_COUNT - 1) * gap), (int)(getHeight() / 2 - halfHeight), getWidth(),
                        (int)(getHeight() / 2 + halfHeight));
                break;
            }
            case REGION_UP:{
                out.set((int)gap, 0, (int)((DIVIDE_COUNT - 1) * gap), (int)midDist);
                break;
            }
            case REGION_DOWN:{
                out.set((int)gap, (int)midDist, (int)((DIVIDE_COUNT - 1) * gap), getHeight());
                break;
            }
        }
    }

    private void clearPressedRegion(){
        pressedRegion = -1;
    }

    /**
     * Tries the regions in order, and the first that contains the point wins. Rect.contains
     * excludes the right and bottom edges, so a point on the line shared by up and down counts as
     * down. If no region contains it, pressedRegion keeps its value, which is -1 after any earlier
     * release.
     */
    private void hitTestRegion(MotionEvent e){
        Rect r = new Rect();

        computeRegionRect(REGION_LEFT, r);

        if(r.contains((int)e.getX(), (int)e.getY())){
            pressedRegion = REGION_LEFT;
            return;
        }

        computeRegionRect(REGION_RIGHT, r);

        if(r.contains((int)e.getX(), (int)e.getY())){
            pressedRegion = REGION_RIGHT;
            return;
        }

        computeRegionRect(REGION_UP, r);

        if(r.contains((int)e.getX(), (int)e.getY())){
            pressedRegion = REGION_UP;
            return;
        }

        computeRegionRect(REGION_DOWN, r);

        if(r.contains((int)e.getX(), (int)e.getY())){
            pressedRegion = REGION_DOWN;
            return;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch(mode){
            case MODE_PAD: {
                drawCrosshair(canvas);
                break;
            }

            case MODE_ARROWS:{
                drawArrows(canvas);
                break;
            }
        }
    }

    private boolean handlePadTouch(MotionEvent event) {
        // Masking drops the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // for any finger.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastTouch.set(event.getX(), event.getY());

                touchState = STATE_DRAGGING;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Ignores moves unless a single-finger drag is under way.
                if(touchState != STATE_DRAGGING){
                    break;
                }

                float dx = event.getX() - lastTouch.x;
                float dy = event.getY() - lastTouch.y;

                if(callback != null){
                    callback.onDragMove(dx, dy);
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                // Ends only a drag that was still single-finger; a release after a second finger
                // touched down reports nothing.
                if(touchState == STATE_DRAGGING){
                    if(callback != null){
                        callback.onDragEnd();
                    }
                }
                touchState = STATE_IDLE;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                touchState = STATE_MULTI_TOUCH;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one of two fingers does not resume the drag: the remaining finger's
                // moves are ignored until a new touch-down.
                touchState = STATE_IDLE;

                break;
            }
        }

        // Returns View's default touch handling.
        return super.onTouchEvent(event);
    }


    private boolean handleArrowTouch(MotionEvent event){
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch(action){
            case MotionEvent.ACTION_DOWN: {
                hitTestRegion(event);
                break;
            }

            case MotionEvent.ACTION_UP: {

                // check previous pressed region to determine delta x,y
                float dx = 0, dy = 0;
                final float DELTA = 5;

                // A press that began outside every region reports nothing; the break skips the
                // clearing, which isn't needed because pressedRegion is already -1.
                if(pressedRegion < 0){
                    break;
                }

                // Each region moves along one axis by DELTA; e.g. releasing on up reports (0, -5).
                switch (pressedRegion){
                    case REGION_LEFT:{
                        dx = -DELTA;
                        break;
                    }

                    case REGION_RIGHT:{
                        dx = DELTA;
                        break;
                    }

                    case REGION_UP:{
                        dy = -DELTA;
                        break;
                    }

                    case REGION_DOWN:{
                        dy = DELTA;
                        break;
                    }
                }

                if(callback != null){
                    // Reports a tap as a complete one-step drag: a move followed at once by its
                    // end.
                    callback.onDragMove(dx, dy);
                    callback.onDragEnd();
                }

                // fall through to clear the pressed region
            }
            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel drops the pressed region, so the following release
            // reports no step.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                clearPressedRegion();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves change nothing in arrow mode, so they return before the redraw.
                return super.onTouchEvent(event);
            }
        }

        // Redraws so the pressed highlight appears on touch-down and disappears once the region is
        // cleared.
        invalidate();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mode == MODE_ARROWS){
            return handleArrowTouch(event);
        }else{
            return handlePadTouch(event);
        }
    }

    public void setCallbackOnDrag(DragCallback c){
        callback = c;
    }

    /**
     * Arrow mode needs its bitmaps before the next draw, so they are loaded here, while pad mode
     * creates its paint and path. Any other value loads nothing: onDraw then draws nothing, and
     * touches go to the pad handler.
     */
    public void setTouchPadMode(int _mode){
        mode = _mode;
        
        switch(mode){
            case MODE_ARROWS:{
                loadArrowBitmaps();
                break;
            }

            case MODE_PAD: {
                initDrawingObjects();
                break;
            }
        }
    }


}
