/*
 * Provides a finger-drawing surface: touch events build a Path that is drawn live over an
 * off-screen bitmap and copied into it when the finger lifts. The bitmap starts white whenever the
 * view is sized, can be read with getBitmapFromDrawer, and is wiped to white by clean.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {

    public interface DrawingOperations{
        void drawingStart();
    }

    private DrawingOperations mListener;
    //drawing path
    private Path drawPath;
    //drawing and canvas paint
    private Paint drawPaint, canvasPaint;
    //initial color
    private int paintColor = 0xFF660000;
    //canvas
    private Canvas drawCanvas;
    //canvas bitmap
    private Bitmap canvasBitmap;

    public DrawingView(Context context, AttributeSet attrs){
        super(context, attrs);
        setupDrawing();
    }

    /**
     * Erases the bitmap with a CLEAR transfer mode, refills it white, then restores the stroke
     * paint through setupDrawing, which also drops any unfinished path.
     */
    public void clean(){
        drawPaint = new Paint();
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        drawCanvas.drawRect(0, 0, getWidth(), getHeight(), drawPaint);
        drawCanvas.drawColor(Color.WHITE);
        draw(drawCanvas);
        setupDrawing();
        invalidate();
    }

    public void setListener(DrawingOperations mListener) {
        this.mListener = mListener;
    }

    /**
     * Returns the backing bitmap itself, which is null until onSizeChanged has run.
     */
    public Bitmap getBitmapFromDrawer()
    {
        return canvasBitmap;
    }
    //setup drawing
    public void setupDrawing(){
        //prepare for drawing and setup paint stroke properties
        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(Color.BLACK);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(5);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.MITER);
        drawPaint.setStrokeCap(Paint.Cap.BUTT);
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size replaces the bitmap, so strokes drawn before the resize are lost.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        drawCanvas.drawColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stops the parent from intercepting touches, so a scrolling container cannot take over a
        // stroke.
        getParent().requestDisallowInterceptTouchEvent(true);
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs for every event, before the action check, so setListener must be called before the
        // first touch.
        mListener.drawingStart();
        float touchX = event.getX();
        float touchY = event.getY();
        //respond to down, move and up events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger makes the stroke permanent in the bitmap and empties the path
                // for the next one.
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                break;
            default:
                // Other actions count as unhandled and cause no redraw.
                return false;
        }
        //redraw
        invalidate();
        return true;
    }
}
