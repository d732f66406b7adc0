/*
 * Captures a handwritten signature in an offscreen white bitmap, or shows a given image instead.
 * Touches build a smoothed path that is drawn live over the bitmap and committed into it when the
 * finger lifts, which also tells the listener the view was signed. setImageDrawable switches to
 * image mode, where touches are ignored and the image view draws; clearSig returns to drawing mode
 * and wipes the bitmap.
 */
package com.brirotor.assessment.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class SignatureView extends AppCompatImageView {
	/**
	 * Minimum movement in pixels on either axis before a move adds a segment.
	 */
	private static final int TOUCH_TOLERANCE = 4;
	private static final int STROKE_WIDTH = 2;

	private Paint mPaint;
	private Paint bgPaint;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;

	private float curX, curY;
	/**
	 * Set by a move past the tolerance and cleared only by clearSig and setSignatureListener, so a
	 * lone tap on a fresh signature does not report onSigned.
	 */
	private boolean hasTouchMoved;
	private SignatureListener listener;
	private Drawable drawable;
	private boolean hasImage;

	public SignatureView(Context context) {
		super(context);
		init();
	}

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignatureView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setFocusable(true);

		mPath = new Path();

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(STROKE_WIDTH);


		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(Color.WHITE);
		bgPaint.setStyle(Paint.Style.FILL);
	}

	public void setSigColor(int color) {
		mPaint.setColor(color);
	}

	public void setSigColor(int a, int r, int g, int b) {
		mPaint.setARGB(a, r, g, b);
	}

	public void clearSig() {
		if(hasImage) {
			drawable = null;
			hasImage = false;
			super.setImageDrawable(null);
		}

		if (mCanvas != null) {
			mCanvas.drawPaint(bgPaint);
			mPath.reset();
			invalidate();
		}

		hasTouchMoved = false;
	}

	public Bitmap getImage() {
		if(hasImage) {
			// The cast assumes the image set was a BitmapDrawable.
			return ((BitmapDrawable)this.drawable).getBitmap();
		}

		return mBitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bitmap only grows, keeping old strokes at the top left: a 300x200 bitmap resized to
		// 250x400 becomes 300x400. A zero side becomes 1, since a bitmap cannot be empty.
		int newWidth = 0;
		if (mBitmap != null) {
			newWidth = mBitmap.getWidth();
		}

		int newHeight = 0;
		if (mBitmap != null) {
			newHeight = mBitmap.getHeight();
		}

		// Set bitmap and canvas if no present or if size is not sufficient
		if (newWidth < w || newHeight < h) {
			if (newWidth < w) {
				newWidth = w;
			}
			if (newHeight < h) {
				newHeight = h;
			}

			initBitmap(newWidth == 0 ? 1 : newWidth, newHeight == 0 ? 1
					: newHeight);
		}
	}

	private void initBitmap(int width, int height) {
		Bitmap newBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas newCanvas = new Canvas();
		newCanvas.setBitmap(newBitmap);
		newCanvas.drawColor(Color.WHITE);
		if (mBitmap != null) {
			newCanvas.drawBitmap(mBitmap, 0, 0, null);
		}
		mBitmap = newBitmap;
		mCanvas = newCanvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(hasImage && mBitmap != null && !mBitmap.isRecycled()) {
			super.onDraw(canvas);
		}
		else if (mBitmap != null && !mBitmap.isRecycled()) {
			// Committed strokes come from the bitmap; the stroke in progress is drawn over them
			// from the path.
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
			canvas.drawPath(mPath, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches are refused in image mode so nothing is drawn over the image.
		if(hasImage) {
			return false;
		}

		float x = e.getX();
		float y = e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			touchMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
			touchUp();
			break;
		}
		invalidate();
		return true;
	}

	private void touchDown(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		curX = x;
		curY = y;
	}

	private void touchMove(float x, float y) {
		float dx = Math.abs(x - curX);
		float dy = Math.abs(y - curY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Each segment curves through the last point to the midpoint of the move: from
			// (10,10), a move to (13,11) is ignored, while (14,11) adds a curve ending at
			// (12,10.5).
			mPath.quadTo(curX, curY, (x + curX) / 2, (y + curY) / 2);
			curX = x;
			curY = y;
			hasTouchMoved = true;
		}
	}

	private void touchUp() {
		// Ends the path at the last accepted point, which the final curve stopped short of.
		mPath.lineTo(curX, curY);
		// commit the stroke to the bitmap
		mCanvas.drawPath(mPath, mPaint);

		mPath.reset();

		if (listener != null && hasTouchMoved) {
			listener.onSigned();
		}
	}

	public void setSignatureListener(SignatureListener listener) {
		this.listener = listener;
		// Only strokes made after the listener is attached can then report onSigned.
		this.hasTouchMoved = false;
	}

	public SignatureListener getListener() {
		return listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		this.drawable = drawable;

		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		super.setImageDrawable(drawable);

		hasImage = true;
	}

	public interface SignatureListener {
		void onSigned();
	}

	public void clear() {
	}
}
