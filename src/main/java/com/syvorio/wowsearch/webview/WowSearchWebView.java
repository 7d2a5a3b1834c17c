/*
 * Wraps WebView so that callers can pause and resume it through reflective calls to WebView's
 * no-argument onPause and onResume methods. Every lookup or call failure is logged with the method
 * name and then swallowed, so nothing is thrown to the caller.
 */
package com.syvorio.wowsearch.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.syvorio.wowsearch.utils.WoLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WowSearchWebView extends WebView {
	private static final String TAG="WSCH.WowSearchWebView";
	private final static String METHOD_PAUSE = "onPause";
	private final static String METHOD_RESUME = "onResume";
	private final static String ABOUT_BLANK = "about:blank";
	private boolean mBlankPageFlag=false;

	public WowSearchWebView(Context context) {
		super(context);
	}

	public WowSearchWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void pause() {
		invoke(METHOD_PAUSE);
	}
	
	public void resume() {
		// The flag is cleared before the resume call, so it reads false even if the reflective
		// call below fails.
		mBlankPageFlag=false;
		invoke(METHOD_RESUME);
	}

	/**
	 * getMethod finds only public, parameterless methods, including inherited ones, and the method
	 * is then called on this instance. An unknown name, or an exception thrown inside the called
	 * method, leaves only an error log entry, and the caller gets no signal.
	 */
	public void invoke(String methodName) {
			try {
				WoLog.d(TAG,"Invoke "+methodName);
				 Method method = WebView.class.getMethod(methodName);  
	             method.invoke(this); 
			} catch (SecurityException e) {
				Log.e(TAG, "[debug] SecurityException."+methodName);
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "[debug] NoSuchMethodException."+methodName);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "[debug] IllegalArgumentException."+methodName);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "[debug] IllegalAccessException."+methodName);
			} catch (InvocationTargetException e) {
				Log.e(TAG, "[debug] InvocationTargetException."+methodName);
			}
	}
}
