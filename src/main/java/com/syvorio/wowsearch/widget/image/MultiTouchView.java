package com.syvorio.wowsearch.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Image view that supports zooming and panning.
 */
public class MultiTouchView extends View implements BaseBitmapHolder.OnLoadListener {
	/**
	 * Draws mBitmapDisplayed through mDisplayMatrix, which is mBaseMatrix followed by mSuppMatrix;
	 * zoom and pan only touch mSuppMatrix.
	 */
	private static final String TAG = "wowSearch:MultiTouchView";

	/**
	 * Indicates if the bitmap is smaller than the view.
	 */
	private boolean isSmallPic;

	// 0 = fit to view, 1 = full height, 2 = full width
	private int currentMode = 0; 
	
	/**
	 * This holds the original image between screen refreshes.
	 */
	protected RotateBitmap mBitmapDisplayed;

	/**
	 * This matrix transforms mBitmapDisplayed.
	 */
	protected Matrix mSuppMatrix;

	/**
	 * This is the base matrix which is used to fit the original image to the view.
	 */
	protected Matrix mBaseMatrix;

	float mMaxZoom;
	private final Matrix mDisplayMatrix;
	private Handler mHandler;
	private final float[] mMatrixValues;
	private BaseBitmapHolder mBitmapHolder;

	int mThisWidth;
	int mThisHeight;
	Paint mPaint;

	public MultiTouchView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		mBitmapDisplayed = new RotateBitmap(null);
		mDisplayMatrix = new Matrix();
		mHandler = new Handler();
		mMatrixValues = new float[9];
		mThisWidth = -1;
		mThisHeight = -1;
		mPaint = new Paint();
		initializeMultiTouchView();
	}

	public MultiTouchView(Context context) {
		this(context, null);
		Log.d(TAG, "MultiTouchView");
	}

	public MultiTouchView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public void adjustLeftRight(boolean useLeft) {
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}

		RectF r = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
		Matrix m = getViewMatrix();
		m.mapRect(r);

		if (useLeft) {
			postTranslate(-r.left, 0);
		} else {
			// Moves the image so its mapped right edge meets the view's right edge; useLeft aligns
			// the left edges instead.
			postTranslate(getWidth() - r.right, 0);
		}
		setViewMatrix();
		invalidate();
	}
	
	
	private void getProperBaseMatrix(Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		final float w = mBitmapDisplayed.getWidth();
		final float h = mBitmapDisplayed.getHeight();
		matrix.reset();
		float widthScale, heightScale;
		final float scale;

		// Example: 2000x1000 in a 1000x800 view gives scale min(0.5, 0.8) = 0.5, a 1000x500 image,
		// and an offset of (0, 150). A 400x300 image stays at scale 1, offset (300, 250).
		if (w < viewWidth && h < viewHeight) {
			isSmallPic = true;
			// If the image is smaller than the view, center it.
			scale = 1.0f;
		} else {
			isSmallPic = false;
			// Otherwise, display the content as large as possible centered.
			widthScale = viewWidth / w;
			heightScale = viewHeight / h;
			scale = Math.min(widthScale, heightScale);
		}
		
		// Rotation is applied first, so scale and centering act on the rotated image.
		matrix.postConcat(mBitmapDisplayed.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - (w * scale)) / 2F, (viewHeight - (h * scale)) / 2F);
	}
	
	public void center(final boolean centerHorizontal, final boolean centerVertical) {
		final Bitmap bm = mBitmapDisplayed.getBitmap();
		if (bm == null) {
			return;
		}

		Matrix m = getViewMatrix();
		RectF rect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		m.mapRect(rect);

		final float height = rect.height();
		final float width = rect.width();

		float deltaX = 0, deltaY = 0;

		// Per axis: if smaller than the view, center it; otherwise close any gap at the near edge.
		// Example: height 1200, top 50 gives deltaY -50.
		if (centerVertical) {
			int viewHeight = getHeight();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = getHeight() - rect.bottom;
			}
		}

		if (centerHorizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = getWidth() - rect.right;
			}
		}

		postTranslate(deltaX, deltaY);
		setViewMatrix();
		invalidate();
	}

	public int getBottomExceedOffset() {
		if (mBitmapDisplayed.getBitmap() == null) {
			return 0;
		}

		RectF r = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
		Matrix m = getViewMatrix();
		m.mapRect(r);

		// Pixels of the mapped image below the view's bottom edge; 0 when nothing overhangs.
		return (int) Math.max(r.bottom - getHeight(), 0);
	}

	/**
	 * Returns how much the leftmost edge of the bitmap exceeds the left edge of the view. A positive number indicates
	 * that there is some offscreen width of the bitmap which is passed the left edge of the view.
	 * 
	 * @return The width in pixels that is offscreen
	 */
	public float getLeftExceedOffset() {
		if (mBitmapDisplayed.getBitmap() == null) {
			return 0;
		}

		RectF r = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
		Matrix m = getViewMatrix();
		m.mapRect(r);

		return Math.max(-r.left, 0);
	}

	public float getMaxScale() {
		return mMaxZoom;
	}

	/**
	 * The maximum zoom is relative to the starting size of image.
	 * 
	 * @return the maximum zoom
	 */
	protected float computeMaxZoom() {
		float max = 1F;
		if (mBitmapDisplayed.getBitmap() != null) {
			// Before layout the view size is 0, so the bitmap size is used to avoid dividing by
			// zero.
			int vwidth = getWidth() == 0 ? mBitmapDisplayed.getWidth() : getWidth();
			int vheigth = getHeight() == 0 ? mBitmapDisplayed.getHeight() : getHeight();
			float fx = (float) mBitmapDisplayed.getWidth() / vwidth;
			float fy = (float) mBitmapDisplayed.getHeight() / vheigth;
			float scale = Math.max(fx, fy);
			max = Math.max(scale * 4, 1F);
			float max2 = 1 / fx;
			max = Math.max(max, max2);
		}
		return max;
	}

	/**
	 * Returns how much the rightmost edge of the bitmap exceeds the right edge of the view. A positive number
	 * indicates that there is some offscreen width of the bitmap which is passed the right edge of the view.
	 * 
	 * @return The width in pixels that is offscreen
	 */
	public float getRightExceedOffset() {
		if (mBitmapDisplayed.getBitmap() == null) {
			return 0;
		}

		RectF r = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
		Matrix m = getViewMatrix();
		m.mapRect(r);

		return Math.max(r.right - getWidth(), 0);
	}

	public float getScale() {
		return getScale(mSuppMatrix);
	}

	/**
	 * Reads only MSCALE_X; zoomTo always scales both axes equally.
	 */
	protected float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	public int getTopExceedOffset() {
		if (mBitmapDisplayed.getBitmap() == null) {
			return 0;
		}

		RectF r = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
		Matrix m = getViewMatrix();
		m.mapRect(r);

		// Pixels of the mapped image above the view's top edge; 0 when nothing overhangs.
		return (int) Math.max(-r.top, 0);
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	protected Matrix getViewMatrix() {
		// Rebuilds the display matrix first, so callers always see the latest mSuppMatrix changes.
		setViewMatrix();
		return mDisplayMatrix;
	}

	public void initBitmapHolder(BaseBitmapHolder bitmapHolder) {
		Log.d(TAG, "initBitmapHolder this = " + this);
		// Stops the previous holder's background load before switching to the new holder.
		if (mBitmapHolder != null) {
			mBitmapHolder.stopBackgroundTask();
		}
		mBitmapHolder = bitmapHolder;
		mBitmapHolder.setOnLoadListener(this);
		mBitmapHolder.prepareThumbnail(mBitmapDisplayed);
	}

	private void initializeMultiTouchView() {
		this.setClickable(false);
		this.setLongClickable(false);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
	}
	
	/**
	 * True when the mapped bitmap is taller than the view, so it can be dragged vertically.
	 */
	public boolean isVerticalOut() {
		if (mBitmapDisplayed.getBitmap() == null) {
			return false;
		}

		RectF r = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
		Matrix m = getViewMatrix();
		m.mapRect(r);

		return r.height() > getHeight();
	}

	private void setImageZoomMode(int modeCode, float animateMs) {
		currentMode = modeCode;
		
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float scale = 1F;
		RectF r;
		if (currentMode == 0) {
			// fit to view
			if (isSmallPic) {
				float widthScale = viewWidth / mBitmapDisplayed.getWidth();
				float heightScale = viewHeight / mBitmapDisplayed.getHeight();
				// A small picture starts at scale 1, so this enlarges it to fit the view. Example:
				// 400x300 in 1000x800 gives 2.5.
				scale = Math.min(widthScale, heightScale);
			}
			float zoomMs;
			if (animateMs <= 0) {
				// A non-positive duration falls back to 100; the value is passed to zoomTo as
				// milliseconds.
				zoomMs = 100f;
			} else {
				zoomMs = animateMs;
			}
			
			// After the reset getScale() returns 1, so the animation starts from the base fit, not
			// from the current zoom.
			mSuppMatrix.reset();
			zoomTo(scale, zoomMs);
		} else if (currentMode == 1) {
			// full height
			r = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
			mBaseMatrix.mapRect(r);
			float heightScale = viewHeight / r.height();
			float widthScale = viewWidth / r.width();
			scale = Math.max(widthScale, heightScale);
		} else if (currentMode == 2) {
			// full width
			r = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
			mBaseMatrix.mapRect(r);
			// Ratio of raw size to base-mapped size, which undoes the base scale. Example: base
			// scale 0.5 gives 2, one bitmap pixel per view pixel.
			float widthScale = mBitmapDisplayed.getWidth() / r.width();
			float heightScale = mBitmapDisplayed.getHeight() / r.height();
			scale = Math.max(widthScale, heightScale);
			
			mSuppMatrix.reset();
			zoomTo(scale);
		} else {
			mSuppMatrix.reset();
			zoomTo(scale);
		}
	}

	/**
	 * Requires initBitmapHolder to have been called first.
	 */
	public void loadFullImage(int position) {
		Log.d(TAG, "loadFullImage(int position)");
		mBitmapHolder.beginAsyncGetFullBitmap(0, position);
	}

	@Override
	protected void onDetachedFromWindow() {
		this.stop();
		Log.i(TAG, this + ".onDetachedFromWindow()");
		super.onDetachedFromWindow();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG; those flags are added to every paint.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
		if (mBitmapDisplayed.getBitmap() != null) {
			// Restoring to the saved count keeps the matrix concat from leaking into later
			// drawing.
			int count = canvas.getSaveCount();
			canvas.save();
			if (mDisplayMatrix != null) {
				canvas.concat(mDisplayMatrix);
			}

			// stop() may have recycled the bitmap; drawing a recycled bitmap throws.
			if (mBitmapDisplayed.getBitmap() != null && !mBitmapDisplayed.getBitmap().isRecycled()) {
				canvas.drawBitmap(mBitmapDisplayed.getBitmap(), 0, 0, mPaint);
			}
			canvas.restoreToCount(count);
		}
	}

	public void onFullBitmapLoadFinished(Bitmap result) {
		Log.d(TAG, "onFullBitmapLoadFinished(Bitmap result) this = " + this);
		Log.d(TAG, "bitmap = " + result + ", mBitmapDisplayed = " + mBitmapDisplayed);
		// A null result keeps whatever thumbnail is already shown.
		if (result != null) {
			mBitmapDisplayed.setBitmap(result, mBitmapHolder.getRawWidth(), mBitmapHolder.getRawHeight());
			mBitmapDisplayed.setRotation(mBitmapHolder.getOrientation());

			getProperBaseMatrix(mBaseMatrix);
			setViewMatrix();

			// postInvalidate rather than invalidate, so this callback may run off the UI thread.
			postInvalidate();
		}
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mThisWidth = right - left;
		mThisHeight = bottom - top;
		// The base fit is recomputed on every layout, so size changes re-fit the image. Small
		// pictures are marked fit-to-view and larger ones full-width; mSuppMatrix is left as is.
		if (mBitmapDisplayed.getBitmap() != null) {
			getProperBaseMatrix(mBaseMatrix);
			if (isSmallPic) {
				currentMode = 0;
			} else {
				currentMode = 2;
			}
			setViewMatrix();
			mMaxZoom = computeMaxZoom();
		}
	}

	public void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setViewMatrix();
		invalidate();
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	protected void setViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
	}

	public void stop() {
		Log.d(TAG, "stop() this = " + this);
		Bitmap dBm = mBitmapDisplayed.getBitmap();
		if (dBm != null && !dBm.isRecycled()) {
			dBm.recycle();
		}
		mBitmapDisplayed.setBitmap(null);
		// The listener is cleared before stopping, so a late result cannot put a bitmap back after
		// recycling. Requires a holder to have been set.
		mBitmapHolder.setOnLoadListener(null);
		mBitmapHolder.stopBackgroundTask();
	}

	
	public void switchMode() {
		if (mBitmapDisplayed.getBitmap() == null)
			return;
		// Toggles between full width and fit-to-view with a 300 ms animation.
		if (currentMode == 2) {
			setImageZoomMode(0, 300f);
		} else {
			setImageZoomMode(2, 300f);
		}
	}
	
	/**
	 * Will transition from the current scale to a new scale specified by the Supp matrix. Basically, zooming to one
	 * spot (e.g. center of a view) so the fixed point can still be fixed post-scale operation.
	 * 
	 * @param scale
	 *            The scale value to transition to
	 */
	public void zoomTo(float scale) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;

		zoomTo(scale, cx, cy);
	}

	public void zoomTo(float scale, float centerX, float centerY, final float durationMs) {
		// Linear in wall-clock time. Example: from 1 to 2 over 300 ms gives 1.5 at 150 ms.
		final float incrementPerMs = (scale - getScale()) / durationMs;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();

		mHandler.post(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				// Elapsed time is capped at durationMs, so the last frame lands exactly on the
				// target scale and stops reposting.
				float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale + (incrementPerMs * currentMs);
				zoomTo(target, centerX, centerY);
				if (currentMs < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}
	
	public void zoomTo(float scale, float durationMs) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;
		zoomTo(scale, cx, cy, durationMs);
	}

	/**
	 * Will transition from the current scale to a new scale specified by the Supp matrix. Basically, zooming to one
	 * spot (e.g. center of a view) so the fixed point can still be fixed post-scale operation.
	 * @param scale The scale value to transition to
	 * @param centerX	scale center point
	 * @param centerY
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		float oldScale = getScale();
		// mSuppMatrix is scaled by the ratio of target to current scale. Example: current 2,
		// target 3 applies 1.5 about the center point.
		float deltaScale = scale / oldScale;
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		// Re-centers after every scale step, so zooming out never leaves a gap at an edge.
		center(true, true);
	}

}
