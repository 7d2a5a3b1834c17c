/*
 * Shows a gallery of images, one per child view, and routes touches on the selected child: one
 * finger pans the zoomed image and passes any leftover horizontal motion to the gallery scroll,
 * while two fingers pinch-zoom around their midpoint. It attaches click listeners to the bottom
 * bar's save, zoom, wallpaper, share and exit buttons, and each of them acts on the item at
 * mCurrentPosition. The owner keeps mCurrentPosition current through setCurrentPosition. A Handler
 * hides the top bar after five seconds without interaction and shows a toast when a drag tries to
 * go past the first or last item. The constructor casts its context, so the view must live in an
 * ImageGalleryActivity.
 */
package com.syvorio.wowsearch.widget.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.syvorio.android.widget.AdapterView;
import com.syvorio.wowsearch.ImageGalleryActivity;
import com.syvorio.wowsearch.WallPaperActivity;
import com.syvorio.wowsearch.share.ShareMain;
import com.syvorio.wowsearch.share.utils.ConfigUtil;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.ImageDownloader;
import com.syvorio.wowsearch.utils.DralaLix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ImageNavigatorView extends Gallery implements GestureDetector.OnDoubleTapListener {
	
	private static final String TAG = "wowSearch:ImageNavigatorView";
	/**
	 * Set by onScroll, then read and cleared by scrollLimited when the finger lifts.
	 */
	private  boolean mIsScrolling = false;
	/**
	 * Stays -1 until setCurrentPosition is called; the save, wallpaper and share actions only log
	 * when the index is negative or out of range.
	 */
	private int mCurrentPosition = -1;
	/**
	 * Re-read from getSelectedView on ACTION_DOWN, on ACTION_UP and in loadFullImage; while it is
	 * null, touches go straight to the gallery.
	 */
	MultiTouchView mCurrentChild;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * DRAG from the first finger down, ZOOM once a second finger lands more than 10 px away, and
	 * NONE after any finger lifts.
	 */
	int mode = NONE;
	/**
	 * Finger spacing at the previous pinch step; each zoom move divides the new spacing by it to
	 * get an incremental factor, then replaces it.
	 */
	private float oldDist;
	/**
	 * Position of the previous move event, so drag deltas are per event rather than measured from
	 * the start.
	 */
	private PointF lastMoveStart = new PointF();
	/**
	 * Computed once when the second finger lands and used as the pivot for every zoom step of that
	 * pinch.
	 */
	private PointF mid = new PointF();
	private PointF start = new PointF();

	private  ImageTopView     mImageTopView      = null; 
	private  ImageBottomView  mImageBottomView   = null;
	/**
	 * Step per zoom button press, e.g. 1.0 to 1.25 to 1.5625.
	 */
	private final float ZOOM_FACTOR     = 1.25f;
	private final float MIN_ZOOM_SCALE = 1.0f;
	private final float MAX_ZOOM_SCALE = 4.0f;
	/**
	 * Reloaded from the child's scale before each button step, so a scale reached by pinching is
	 * the base of the next step.
	 */
	private float mZoomScale = 1.0f;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private int mImageRawWidth  = -1;
	private int mImageRawHeight = -1;
	/**
	 * Horizontal delta of the last onScroll; its sign picks which end-of-list toast scrollLimited
	 * posts.
	 */
	private float mScrollDistanceX = 0.0f;
	private float mScrollDistanceY = 0.0f;
	private ImageGalleryActivity mContext = null;
	private static final int DELAY_TIME_MS     = 5000;
	private static final int MSG_HIDE_FUNCTION_VIEW = 1;
	private static final int MSG_BE_THE_FIRST_ONE = 2;
	private static final int MSG_BE_THE_LAST_ONE = 3;
	
	/**
	 * Each toast is built once, so the handler can cancel and reshow the same instance instead of
	 * queueing new ones.
	 */
	private Toast mFirstToast = null;
	private Toast mSecondToast = null;
	
	/**
	 * With no Looper argument, the Handler binds to the Looper of the thread that builds the view,
	 * so messages run on that thread.
	 */
	private Handler  mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
				// After the idle delay, the top bar is hidden and the bottom bar switches to the
				// image description.
				case MSG_HIDE_FUNCTION_VIEW:
					if (mImageTopView != null)
						mImageTopView.hide();   
					if (mImageBottomView != null)
						mImageBottomView.showImageDesc();
					break;
				case MSG_BE_THE_FIRST_ONE:	
					if (mFirstToast != null) {
						// Cancel before show restarts the toast, so repeated swipes at an end do
						// not stack toasts.
						mFirstToast.cancel();
						mFirstToast.show();
					}
					break;
				case MSG_BE_THE_LAST_ONE:
					if (mSecondToast != null) {
						mSecondToast.cancel();
						mSecondToast.show();
					}
					break;
				default:
					break;
			}
		}
	};
	
	public ImageNavigatorView(Context context){
		this(context, null);
	}

    public ImageNavigatorView(Context context, AttributeSet attrs){
    	this(context, attrs, 0);
    }
    
    public ImageNavigatorView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Any context other than an ImageGalleryActivity makes this cast throw ClassCastException.
        mContext = (ImageGalleryActivity) context;
        initImageNavigatorView();
        mScreenWidth  = mContext.getWindowManager().getDefaultDisplay().getWidth();  
        mScreenHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
        mFirstToast = Toast.makeText(mContext, mContext.getString(2131099719), Toast.LENGTH_SHORT);
        mSecondToast = Toast.makeText(mContext, mContext.getString(2131099718), Toast.LENGTH_SHORT);
    }
    
    public void setImageTopView(ImageTopView  imageTopView){
    	this.mImageTopView = imageTopView;
    }
    
    /**
     * The listener fields are set by field initializers before the constructor body runs, so they
     * are already non-null when this is called.
     */
    public void setImageFunctionView(ImageBottomView imageBottomView){
		this.mImageBottomView = imageBottomView;
		if(mImageBottomView != null){
			mImageBottomView.setSaveBtnOnClickListener(mSaveBtnListener);
			mImageBottomView.setZoominBtnOnClickListener(mZoominBtnListener);
			mImageBottomView.setZoomoutBtnOnClickListener(mZoomoutBtnListener);
			mImageBottomView.setWallPaperBtnOnClickListener(mWallPaperBtnListener);
			mImageBottomView.setShareBtnOnClickListener(mShareBtnListener);
			mImageBottomView.setExitBtnOnClickListener(mExitBtnListener);
		}		
	}
    
    private void toggleDisplay(){
        if(mImageBottomView != null)
        	mImageBottomView.toggleDisplay(); 
        if(mImageTopView != null)
        	mImageTopView.toggleDisplay(); 
    }
    
    private OnClickListener  mSaveBtnListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Each bar action restarts the hide timer, so the bars stay visible while the user
			// works with them.
			delayHideFunctionView();
			ArrayList<ImageData>  imageDatas = mContext.getImageDatas();
			Log.d(TAG, "position = " + mCurrentPosition);
			if(mCurrentPosition >= 0 && mCurrentPosition < imageDatas.size()){
				ImageData  imageData = imageDatas.get(mCurrentPosition);
				// Items that are already local files are not copied again.
				if(imageData.isNativeFile){
					Log.d(TAG, "native file cannot save again");
				}else{
					String  topicName = imageData.getTopicName();
					Calendar cal = Calendar.getInstance();  
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
					String  datetime = sdf.format(cal.getTime());
					// For example, position 2 gives "3_" followed by a twelve-digit yyyyMMddHHmm
					// stamp; the extension is added below once the file is known to be an image.
					String  filename = String.valueOf(mCurrentPosition +1) + "_" + datetime;
					// The source is the downloaded temp copy found by download URL. If it does not
					// exist yet, nothing is saved and no message is shown.
					String  imageFileName = ImageDownloader.getImageSaveTempFileName(imageData.getDownloadUrl());	
					File  file = new File(imageFileName);
					// Saved files go into a subfolder named after the item's topic.
					String  imageTopicSaveDir = Config.getImageSaveDir() + File.separator + topicName;
					Helper.checkDirectory(imageTopicSaveDir);
					if(file.exists() ){
						if(Helper.isImage(file)){ 
							filename += "." + Helper.getFileType(file);
							String destFileName = imageTopicSaveDir + File.separator + filename;
							Helper.copyFileTo(imageFileName,destFileName);
							Toast.makeText(mContext, mContext.getString(2131099716,destFileName), Toast.LENGTH_LONG).show();
							// The media-scanner broadcast lets other apps index the new file.
							fileScan(destFileName,mContext);
							DralaLix.saveImage(mContext,imageData,"picture");
						}
					}		
				}
			}else{
				Log.e(TAG, "save image error , position is invalidity, " + mCurrentPosition);
			}
		}
    	 public void fileScan(String  file,Context  context){
    		 Uri data = Uri.parse("file://" + file);
    		 context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    	    }
    	};
    	
   private OnClickListener  mZoominBtnListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			delayHideFunctionView();
			if(mCurrentChild != null){
				mZoomScale = mCurrentChild.getScale();
				// The result is capped at 4.0. For example, 3.5 * 1.25 = 4.375 is not below the
				// cap, so the scale becomes 4.0.
				if(mZoomScale * ZOOM_FACTOR < MAX_ZOOM_SCALE){
					mZoomScale *= ZOOM_FACTOR;
				}else{
					mZoomScale = MAX_ZOOM_SCALE;
				}
				mCurrentChild.zoomTo(mZoomScale); 
			}
		}  	
    };
    
   private OnClickListener  mZoomoutBtnListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			delayHideFunctionView();
			if(mCurrentChild != null){
				mZoomScale = mCurrentChild.getScale();
				// The result is floored at 1.0. For example, 1.2 / 1.25 = 0.96, so the scale
				// becomes 1.0.
				if(mZoomScale / ZOOM_FACTOR > MIN_ZOOM_SCALE){
					mZoomScale /= ZOOM_FACTOR;
				}else{
					mZoomScale = MIN_ZOOM_SCALE;
				}
				mCurrentChild.zoomTo(mZoomScale);
			}	
		}  	
    };
    
    private OnClickListener  mWallPaperBtnListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.d(TAG, "wall paper onClick");
			ArrayList<ImageData>  imageDatas = mContext.getImageDatas();
			Log.d(TAG, "position = " + mCurrentPosition);
			if(mCurrentPosition >= 0 && mCurrentPosition < imageDatas.size()){
				ImageData  imageData = imageDatas.get(mCurrentPosition);
				String  nativeFile = null;
				// Local items use their own path; online items need the downloaded temp copy.
				if(imageData.isNativeFile){
					nativeFile = imageData.getNativeFile();
				}else{
					nativeFile = ImageDownloader.getImageSaveTempFileName(imageData.getDownloadUrl());	
				}
				if(nativeFile != null && nativeFile.length() > 0){
					File  file = new File(nativeFile);
					if(file.exists()){
						if(Helper.isImage(nativeFile)){ 
								Intent  intent = new Intent();
								// WallPaperActivity receives the image path in the "wallpaper"
								// extra.
								intent.putExtra("wallpaper", nativeFile);
								intent.setClass(mContext, WallPaperActivity.class);
								mContext.startActivity(intent);
								
						}
					}			
				}		
			}else{
				Log.e(TAG, "wallpaper image error , position is invalidity, " + mCurrentPosition);
			}
		}
    	
   };
    
    private OnClickListener  mShareBtnListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			delayHideFunctionView();
			// A new ShareMain is made on each click, and the page name is set on the shared
			// ConfigUtil instance before sharing.
			ShareMain shareMain = new ShareMain(mContext, mContext);
			ConfigUtil.getInstance().setCurrentSharePage("picbrowse");
			ArrayList<ImageData>  imageDatas = mContext.getImageDatas();
			if(mCurrentPosition >= 0 && mCurrentPosition < imageDatas.size()){
				ImageData  imageData = imageDatas.get(mCurrentPosition);
				// Online items are shared along with their download URL; any other item goes to
				// shareNativeImage.
				if(imageData != null && !imageData.isNativeFile){
					shareOnlineImage(v, shareMain, imageData);
				}else{
					shareNativeImage(v, shareMain, imageData);
				}
				
			}else{
				Log.e(TAG, "save image error , position is invalidity, " + mCurrentPosition);
			}
		}

		private void shareNativeImage(View v, ShareMain shareMain,
				ImageData imageData) {
			// The copy is named by the 1-based position plus the file's extension, e.g. position 2
			// gives "3.png", and is written in the temp directory.
			String  filename = String.valueOf(mCurrentPosition +1) ;
			String  imageFileName = imageData.getNativeFile();	
			File  file = new File(imageFileName);
			String  imageSaveTempDir = Config.getImageSaveTempDir() + File.separator;
			Helper.checkDirectory(imageSaveTempDir);
			if(file.exists() ){
				if(Helper.isImage(file)){ 
					filename += "." + Helper.getFileType(file);
					String destFileName = imageSaveTempDir + File.separator + filename;
					Helper.copyFileTo(imageFileName,destFileName);
					shareMain.setSharePictureName(imageData.getName());
					shareMain.makeSharePicture(destFileName);
					shareMain.showShareWindow(v);
				}
			}
		}

		private void shareOnlineImage(View v, ShareMain shareMain,
				ImageData imageData) {
			String  topicName = imageData.getTopicName();
			// Online copies are prefixed with the topic name, e.g. topic "cats" at position 0
			// gives "cats_1.jpg".
			String  filename = topicName + "_" + String.valueOf(mCurrentPosition +1) ;
			String  imageFileName = ImageDownloader.getImageSaveTempFileName(imageData.getDownloadUrl());	
			File  file = new File(imageFileName);
			String  imageSaveTempDir = Config.getImageSaveTempDir() + File.separator;
			Helper.checkDirectory(imageSaveTempDir);
			if(file.exists() ){
				if(Helper.isImage(file)){ 
					filename += "." + Helper.getFileType(file);
					String destFileName = imageSaveTempDir + File.separator + filename;
					Helper.copyFileTo(imageFileName,destFileName);
					shareMain.setSharePictureName(imageData.getName());
					shareMain.setCurrentShareUrl(imageData.getDownloadUrl());
					shareMain.makeSharePicture(destFileName);
					shareMain.showShareWindow(v);
				}
			}
		}
    	
    };

	private OnClickListener mExitBtnListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mContext.finish();
		} 
	};


    
    /**
     * Checks the gap on the right side first and passes false for it; a gap on the left side
     * passes true. Without a gap on either side, nothing changes.
     */
    private void adjustViewLeftRight(MultiTouchView view){ 
    	Log.d(TAG, "adjustViewLeftRight");
    	if (getRightMargin(mCurrentChild) > 0) {
			mCurrentChild.adjustLeftRight(false);
		} else if (getLeftMargin(mCurrentChild) > 0) {
			mCurrentChild.adjustLeftRight(true);
		}
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Uses only pointers 0 and 1, e.g. (0,0) and (30,40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
    protected int getLeftMargin(View v) {
        // A child that sticks out past the left edge gives 0 rather than a negative value.
        return Math.max(v.getLeft(), 0);
    }

    protected int getRightMargin(View v) {
        // For example, a gallery 480 wide with a child whose right edge is at 450 gives 30; a
        // child reaching past the edge gives 0.
        int diff = getWidth() - v.getRight();
        return Math.max(diff, 0);
    }
    
	private void initImageNavigatorView(){
		// With clipping off, a zoomed child can draw beyond its own bounds.
		this.setClipChildren(false);
	}
	
	public void setCurrentPosition(int position){
		this.mCurrentPosition = position;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable p = super.onSaveInstanceState();
		return p;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// When the restored sync position is 0, the adapter is set again so the children are
		// rebuilt.
		if (mSyncPosition == 0) {
			setAdapter(getAdapter());
		}
	}
	
    public void loadFullImage() {
        // Caches the selected child so later gestures and buttons act on it.
        mCurrentChild = (MultiTouchView)getSelectedView();
        if (mCurrentChild != null) {
            mCurrentChild.loadFullImage(mCurrentPosition);
        }        
    }

	@Override
	public boolean onDoubleTap(MotionEvent e) {
	       boolean handled = false;
	        // Returns false when there is no selected child, so the tap is reported as unhandled.
	        if (mCurrentChild != null) {
	        	mCurrentChild.switchMode();
	            handled = true;
	        }
	        return handled;
	}


	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		boolean handled = false;
		// Without a selected child the tap is ignored and the bars are not toggled.
		if(mCurrentChild == null)
			return handled;
		
		// The item click listener is invoked by hand for the selected item, and then both bars are
		// toggled.
		AdapterView.OnItemClickListener listener = getOnItemClickListener();
		Log.d(TAG, "onItemClickListener = " + listener);
		if (listener != null) {
			listener.onItemClick(this, getSelectedView(),
					getSelectedItemPosition(), getSelectedItemId());
		}

		toggleDisplay();
		handled = true;
		return handled;
	}
	
	@Override
	protected void removeDetachedView(View child, boolean animate) {
		super.removeDetachedView(child, animate);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// This override does not call super.onScroll; drag scrolling comes from the explicit
		// super.onScroll calls in onTouchEvent.
		mIsScrolling = true;
		mScrollDistanceX = distanceX;
		mScrollDistanceY = distanceY;
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The selected child is refreshed only at the start of a gesture, so the whole gesture
		// acts on one child.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN){
			mCurrentChild = (MultiTouchView)getSelectedView();
		}
		if(mCurrentChild == null){
			return super.onTouchEvent(event);
		}
		// Any touch on a child restarts the hide timer.
		delayHideFunctionView(); 
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			lastMoveStart.set(event.getX(), event.getY());
			mCurrentChild = (MultiTouchView)getSelectedView();
			mode = DRAG;
			// Every case still hands the event to super, so the gallery's own touch handling sees
			// the full stream.
			return super.onTouchEvent(event);
		case MotionEvent.ACTION_UP:
			mode = NONE;
			mCurrentChild = (MultiTouchView)getSelectedView();
			if (mCurrentChild != null) {
				// On release the child is re-centred, and then the end-of-list check runs.
				mCurrentChild.center(true, true);
			}
			scrollLimited();
			return super.onTouchEvent(event);

		case MotionEvent.ACTION_POINTER_UP:
			if(mCurrentChild != null){
				float scale = mCurrentChild.getScale();
				float  maxScale = mCurrentChild.getMaxScale();
				// When a finger lifts, a scale below 1.875 (1.5 * 1.25) animates back to 1.0 and a
				// scale above the child's maximum animates back to that maximum; scales between
				// them are kept.
				if(scale < 1.5f * ZOOM_FACTOR){
					mCurrentChild.zoomTo(1.0f, 300f); 
				}else{
					if(scale > maxScale){
						mCurrentChild.zoomTo(maxScale, 300f); 
					}
				}
			}
			mode = NONE;
			return super.onTouchEvent(event);
		case MotionEvent.ACTION_OUTSIDE:
			return super.onTouchEvent(event);
		case MotionEvent.ACTION_CANCEL:
			return super.onTouchEvent(event);
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Zoom starts only when the fingers are more than 10 px apart, which keeps the spacing
			// ratio away from near-zero divisors.
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = ZOOM;
			}
			return super.onTouchEvent(event);
		case MotionEvent.ACTION_MOVE:
			if(mCurrentChild == null){
				return super.onTouchEvent(event);
			}
			if (mode==DRAG) {
				float x = event.getX() - lastMoveStart.x;
				float y = event.getY() - lastMoveStart.y;
				float panrx=mCurrentChild.getRightExceedOffset();
				float panlx=mCurrentChild.getLeftExceedOffset();

				lastMoveStart.set(event.getX(), event.getY());
				boolean verticalOut = mCurrentChild.isVerticalOut();
				// Vertical panning happens only when the child reports isVerticalOut. A move
				// toward a side whose exceed offset is 0 is halved, which adds resistance.
				if (verticalOut) {
					int bottomExceed = mCurrentChild.getBottomExceedOffset();
					int topExceed = mCurrentChild.getTopExceedOffset();
					if (y > 0) {
						if (topExceed == 0) {
							y/=2;	
						}					
					} else if (y < 0) {
						if (bottomExceed == 0) {
							y/=2;
						}
					}
				} else {
					y = 0;
				}
				float ox=0;
				// The image pans first and the gallery scrolls by the rest. For example, a right
				// drag of x=30 with panlx=20 and no right gap pans the image 20 and scrolls the
				// gallery 10.
				if(x>0){//If we drag to right side, we hope this drag to become a "previous"
					if(panlx>0.0f && getRightMargin(mCurrentChild) == 0){
						ox=Math.min(panlx, x);
						x-=ox;
					}
					mCurrentChild.panBy(ox, y);
				}else{	//If we drag to left side, we hope this drag to become a "next"		
					if(panrx>0.0f && getLeftMargin(mCurrentChild) == 0){
						ox=Math.min(panrx, -x);
						x+=ox;
					}
					mCurrentChild.panBy(-ox, y);
				}
				// The negated leftover delta is handed to the gallery scroll, so only motion the
				// image could not absorb turns the page.
				super.onScroll(null, null, -x, 0);
			} else if (mode == ZOOM) {
				// Pinch moves are dropped while the primary finger is outside the child's
				// horizontal bounds.
				if (event.getX() > mCurrentChild.getRight()) {
					return true;
				} else if (event.getX() < mCurrentChild.getLeft()) {
					return true;
				}
				float newDist = spacing(event);
				if (newDist > 10f) {
					int leftExceed = getLeftMargin(mCurrentChild);
					int rightExceed = getRightMargin(mCurrentChild);
				
					// For example, spacing growing from 100 to 110 gives 1.1, so a scale of 2.0
					// becomes 2.2. The result is capped at 4.0 here, with no floor; the snap when
					// a finger lifts handles small scales.
					float tScale = newDist / oldDist;
					oldDist = newDist;
					float oldscale = mCurrentChild.getScale();
					float prepareScale = oldscale * tScale;
					float maxScale = MAX_ZOOM_SCALE;
					if (prepareScale >= maxScale) {
						prepareScale = maxScale;
					}
					mCurrentChild.zoomTo(prepareScale, mid.x, mid.y);
					float moveDis = 0;
					float nowScale = mCurrentChild.getScale();
					// A gap left before the zoom is filled by scrolling the gallery by at most the
					// child's growth. For example, width 400 and scale 2.0 to 2.2 give 40, so a
					// right gap of 25 yields -25.
					if (rightExceed > 0) {
						moveDis = -Math.min(rightExceed, mCurrentChild.getWidth()
								*(nowScale/oldscale - 1));
					}else if(leftExceed > 0){
						moveDis = Math.min(leftExceed, mCurrentChild.getWidth()
								*(nowScale/oldscale - 1));
					}
					
					if (moveDis != 0) {
						super.onScroll(null, null, moveDis, 0f);
					}
					adjustViewLeftRight(mCurrentChild);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * On release after a scroll, a negative delta at position 0 posts the first-item toast and a
	 * positive delta at the last index posts the last-item toast. The scroll state is then cleared
	 * either way.
	 */
	private void scrollLimited(){
		ArrayList<ImageData>  imageDatas = mContext.getImageDatas();
		int  imageDataSize = 0;
		if(imageDatas != null){
			imageDataSize = imageDatas.size();
		}
		if(mIsScrolling){
			if(mScrollDistanceX < 0 && mCurrentPosition == 0){
				// Removing the pending message first keeps at most one of each toast message
				// queued.
				mHandler.removeMessages(MSG_BE_THE_FIRST_ONE);
				mHandler.sendEmptyMessage(MSG_BE_THE_FIRST_ONE); 
			}else if(mScrollDistanceX > 0 && mCurrentPosition == imageDataSize -1){
				mHandler.removeMessages(MSG_BE_THE_LAST_ONE);
				mHandler.sendEmptyMessage(MSG_BE_THE_LAST_ONE); 
			}
		}
		mIsScrolling = false;
		mScrollDistanceX = 0.0f;
		mScrollDistanceY = 0.0f;
	}
	
	private void delayHideFunctionView(){
		// Removing before re-posting restarts the timer instead of stacking messages, so the bars
		// hide five seconds after the last interaction.
		mHandler.removeMessages(MSG_HIDE_FUNCTION_VIEW);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_FUNCTION_VIEW, DELAY_TIME_MS);	
	}
}
