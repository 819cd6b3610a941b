/*
 * Keeps the position and size of a popup overlay view and turns touch gestures into WindowManager
 * layout updates. The popup is tracked as a centre point plus width and height: touchDown and
 * touchMove drag the centre, while touchPointerDown and touchMove pinch-scale the size. After each
 * change, checkMovingRange or checkZoomOutRange clamps the result before resizePopupPlayView
 * converts the centre to a top-left corner and calls updateViewLayout. Callers take the
 * LayoutParams from getLayoutParam, feed touch events to the touch methods in gesture order, and
 * get the final mode and size through the listener on touchUp. In window-player mode the popup
 * starts at full screen, otherwise at a default size derived from the screen and the video's
 * aspect ratio.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

public class PopupWindowResizeMoveMgr {
	private ResizeMoveMgrListener mListener;

	private Context mParentContext;
	private View parentView;
	private WindowManager.LayoutParams mParams;
	private double startX;
	private double startY;

	private double oldDist;
	private double newDist;
	/**
	 * Centre of the popup in screen pixels, set from the display size in defaultPopupSize; every
	 * move and resize works from it.
	 */
	private Point rectCenterPoint;
	int videoWidth;
	int videoHeight;

	private int mWidth;
	private int mHeight;
	/**
	 * Cached default size, where 0 means not yet computed; if the screen size reads as 0 they stay
	 * 0 and are recomputed on the next call.
	 */
	private int defaultWidth;
	private int defaultHeight;
	
	final int NONE = 0;
	final int DRAG = 1;
	final int ZOOM = 2;
	/**
	 * DRAG after touchDown, ZOOM once a second pointer is down, NONE after a pointer lifts, so a
	 * pinch that loses a finger stops rather than turning into a drag.
	 */
	private int mode;
	private boolean mMove;
	
	public interface ResizeMoveMgrListener {
		void onEvent(MotionEvent event, int mode, int width, int height);
	}

	public PopupWindowResizeMoveMgr(View parentView, int videoWidth, int videoHeight, ResizeMoveMgrListener listener) {
		mListener = listener;
		mParentContext = null;

		startX = 0;
		startY = 0;

		oldDist = 1f;
		newDist = 1f;

		rectCenterPoint = null;

		mWidth = 0;
		mHeight = 0;
		defaultWidth = 0;
		defaultHeight = 0;

		mode = NONE;
		mMove = false;

		this.parentView = parentView;
		mParentContext = parentView.getContext();

		// In window-player mode the params start as MATCH_PARENT and focusable, but
		// defaultPopupSize then replaces width and height with the screen size; below O the
		// overlay type is TYPE_SYSTEM_ALERT.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(ConfigurationManager.getWindowPlayer(getContext())) {
				mParams = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						PixelFormat.RGBA_8888);
			} else {
				mParams = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSPARENT);
			}
		} else {
			mParams = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
		}
		// TOP|LEFT gravity makes params.x and params.y the popup's top-left offset from the screen
		// corner, which is what centerPointToParamsRect writes.
		mParams.gravity= Gravity.TOP|Gravity.LEFT;

		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;

		defaultPopupSize();
	}

	/**
	 * Without video dimensions, videoWidth and videoHeight stay 0, so the default height uses the
	 * 0.56 ratio; this constructor picks params without reading window-player mode, though
	 * defaultPopupSize still reads it.
	 */
	public PopupWindowResizeMoveMgr(View parentView, ResizeMoveMgrListener listener) {
		mListener = listener;
		mParentContext = null;

		startX = 0;
		startY = 0;

		oldDist = 1f;
		newDist = 1f;

		rectCenterPoint = null;

		mWidth = 0;
		mHeight = 0;
		defaultWidth = 0;
		defaultHeight = 0;

		mode = NONE;
		mMove = false;

		this.parentView = parentView;
		mParentContext = parentView.getContext();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mParams = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
		} else {
			mParams = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
		}
		mParams.gravity= Gravity.TOP|Gravity.LEFT;

		defaultPopupSize();
	}

	public WindowManager.LayoutParams getLayoutParam() {
		return mParams;
	}

	private int getFitWidth() {
		return getScreenWidth();
	}

	private int getFitHeight() {
		return getScreenHeight();
	}
	
	private int getDefaultWidth() {		
		if (defaultWidth > 0) {
			return defaultWidth;
		}
		
		// Half of the longer screen edge, so the default is the same in portrait and landscape: a
		// 1080×2340 screen gives 1170.
		int horizonLimitWidth = Math.max(getScreenWidth(), getScreenHeight());
		if (horizonLimitWidth > 0) {
			defaultWidth = horizonLimitWidth / 2;
		}
		
		return defaultWidth;
	}
	
	private int getDefaultHeight() {		
		if (defaultHeight > 0) {
			return defaultHeight;
		}

		// Follows the video's aspect ratio when both sizes are known: 1920×1080 video with width
		// 1170 gives r = 0.5625 and height 658; otherwise 1170 × 0.56 = 655.2, cast to 655.
		if (videoWidth > 0 && videoHeight > 0) {
			float r = (float) videoHeight / (float) videoWidth;
			defaultHeight = (int) (getDefaultWidth() * r);
		} else {
			defaultHeight = (int) (getDefaultWidth() * 0.56f);
		}

		return defaultHeight;
	}

	private void defaultPopupSize() {
		if(ConfigurationManager.getWindowPlayer(getContext())) {
			mWidth = getFitWidth();
			mHeight = getFitHeight();
		} else {
			mWidth = getDefaultWidth();
			mHeight = getDefaultHeight();
		}
		mParams.width = mWidth;
		mParams.height = mHeight;
		
		// With no display the centre stays null and no layout update is made.
		Point screenSize = getDisplaySize();
		if (screenSize != null) {
			rectCenterPoint = new Point(screenSize.x / 2, screenSize.y / 2);
			resizePopupPlayView();
		}
	}
	
	private Context getContext() {
		return mParentContext;
	}
	
	private Display getDisplay() {
		Display display = null;
		Context context = getContext();
		if (context == null) {
			return null;
		}
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			display = wm.getDefaultDisplay();
		}
		
		return display;
	}
	
	private Point getDisplaySize() {
		Display display = getDisplay();
		if(display == null) {
			return null;
		}
		Point screenSize = new Point();
		display.getSize(screenSize);
		return screenSize;
	}
	
	private int getScreenWidth() {
		Point screenSize = getDisplaySize();
		
		if (screenSize == null) {
			return 0;
		} else {
			return screenSize.x;
		}
	}
	
	private int getScreenHeight() {
		Point screenSize = getDisplaySize();
		
		if (screenSize == null) {
			return 0;
		} else {
			return screenSize.y;
		}
	}
	
	/**
	 * Raw screen coordinates are used because the window itself moves, so view-relative positions
	 * would shift under the finger.
	 */
	public void touchDown(MotionEvent event) {
		startX = event.getRawX();
		startY = event.getRawY();
		
		mode = DRAG;
	}
	
	public void touchPointerDown(MotionEvent event) {
		mode = ZOOM;
		
		newDist = spacing(event);
		oldDist = spacing(event);
	}
	
	public void touchPointerUp(MotionEvent event) {
		mode = NONE;
	}
	
	/**
	 * Reports the mode held at release along with the final size: a single-finger gesture reports
	 * DRAG, one that ended with a pointer lift reports NONE.
	 */
	public void touchUp(MotionEvent event) {
		if (mListener != null) {
			mListener.onEvent(event, mode, mWidth, mHeight);
		}
		mode = NONE;
		mMove = false;
	}
	
	public void touchMove(MotionEvent event) {
		if (DRAG == mode) {		
			// Deltas are measured from the previous event because startX and startY are reset
			// below, so each move adds only its own step to the centre.
			int dX = (int) (event.getRawX() - startX);
			int dY = (int) (event.getRawY() - startY);
			
			Point oldCenterPoint = new Point(rectCenterPoint);
			
			rectCenterPoint.x = rectCenterPoint.x + dX;		
			rectCenterPoint.y = rectCenterPoint.y + dY;	
			
			// Records that this gesture changed the position; touchUp clears it.
			if (rectCenterPoint.equals(oldCenterPoint) == false) {
				mMove = true;
			}
			
			startX = event.getRawX();
			startY = event.getRawY();
			checkMovingRange();
			resizePopupPlayView();		
		} else if (ZOOM == mode) {
			newDist = spacing(event);
			
			// The spacing must change by more than 3 pixels before resizing; oldDist is updated
			// only then, so small finger jitter accumulates until it passes the threshold.
			if (newDist - oldDist > 3) {
				// Growth stops once either side has reached the screen size.
				if (isLimitWidth(mWidth) || isLimitHeight(mHeight)) {
					return;
				}
					
				// The scale step is the change in finger spacing divided by the popup's diagonal,
				// applied to both sides to keep the ratio: 1170×658 has a diagonal of about 1342,
				// a 67-pixel spread gives about 0.05, and the popup becomes 1228×690.
				double moveLength = Math.sqrt(((newDist - oldDist) * (newDist - oldDist) / (mHeight * mHeight + mWidth * mWidth)));
				double newH = mHeight * (1 + moveLength);
				double newW = mWidth * (1 + moveLength);
				oldDist = newDist;
				
				mHeight = (int) newH;
				mWidth = (int) newW;
				
				checkMovingRange();
				resizePopupPlayView();
			} else if(oldDist - newDist > 3) {
				// The same step made negative for an inward pinch; the result is then held at no
				// less than the default size by checkZoomOutRange rather than by the screen
				// checks.
				double moveLength = 0 - Math.sqrt(((newDist - oldDist) * (newDist - oldDist) / (mHeight * mHeight + mWidth * mWidth)));
				double newH = mHeight * (1 + moveLength);
				double newW = mWidth * (1 + moveLength);
				oldDist = newDist;
				mHeight = (int) newH;
				mWidth = (int) newW;
				
				checkZoomOutRange();
				resizePopupPlayView();								
			}
		}
	}
	
	public void checkZoomOutRange() {
		// Each side is clamped to its own default independently.
		if (getDefaultWidth() >= mWidth) {
			mWidth = getDefaultWidth();
		}
		if(getDefaultHeight() >= mHeight) {
			mHeight = getDefaultHeight();
		}
	}
	
	public void checkMovingRange() {		
		int screenWidth = getScreenWidth();
		int screenHeight= getScreenHeight();
		
		// The edges are taken from the size as it stands before the caps below adjust it.
		int halfWidth = mWidth / 2;
		int halfHeight = mHeight / 2;
		
		int popupViewTop = rectCenterPoint.y - halfHeight;
		int popupViewLeft = rectCenterPoint.x - halfWidth;
		int popupViewRight = rectCenterPoint.x + halfWidth;
		int popupViewBottom = rectCenterPoint.y + halfHeight;
		
		// A side that reached the screen is set to the screen size and the other is rescaled by
		// the default ratio: width 1080 with a 1170×658 default gives height 607.
		if (isLimitWidth(mWidth)) {
			mWidth = screenWidth;
			mHeight = (int)(screenWidth * ((double)getDefaultHeight() / (double)getDefaultWidth()));
		}
		
		if (isLimitHeight(mHeight)) {
			mHeight = screenHeight;
			mWidth = (int)(screenHeight * ((double)getDefaultWidth() / getDefaultHeight()));
		}
		
		// Left and top are checked before right and bottom, so a popup larger than the screen ends
		// up placed by the right and bottom rules.
		if (popupViewLeft < 0) {
			rectCenterPoint.x = halfWidth;
		}
		
		if (popupViewTop < 0) {
			rectCenterPoint.y = halfHeight;
		}
		
		if (popupViewRight > screenWidth) {
			rectCenterPoint.x = screenWidth - halfWidth;
		}
		
		if (popupViewBottom > screenHeight) {	
			rectCenterPoint.y = screenHeight - halfHeight;
		}
	}
	
	public void centerPointToParamsRect() {
		// Skipped while either side is zero. Example: centre (540, 1170) and size 1170×658 give x
		// = 540 − 585 = −45 and y = 1170 − 329 = 841.
		if (mWidth > 0 && mHeight > 0) {
			mParams.x = rectCenterPoint.x - mWidth / 2;
			mParams.y = rectCenterPoint.y - mHeight / 2;
			mParams.width = mWidth;
			mParams.height = mHeight;			
		}
	}
	
	//사용자 터치로 인한 최대 size 체크
	public boolean isLimitWidth(int w) {
		// When the screen size can't be read it is 0, and then any non-negative size counts as at
		// the limit.
		if (getScreenWidth() <= w) 
			return true;
		else 
			return false;
	}
	
	public boolean isLimitHeight(int h) {
		if (getScreenHeight() <= h) 
			return true;
		else 
			return false;	
	}
	
	public void resizePopupPlayView() {
		// updateViewLayout throws if parentView isn't currently added to the WindowManager; the
		// catch logs it, and mParams still holds the values set by centerPointToParamsRect.
		try {
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			if(wm != null) {
				centerPointToParamsRect();
				wm.updateViewLayout(parentView, mParams);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Distance between the first two pointers, reached only from touchPointerDown and in ZOOM
	 * mode, when at least two pointers are down.
	 */
	private double spacing(MotionEvent event) {
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}
}
