/*
 * Launches the game and hosts it in a GL surface. On creation it registers itself with the native
 * library, starts the Facebook, Upsight and MoPub bindings, and installs a GLSurfaceView whose
 * renderer is this activity. The renderer callbacks drive the engine: the first size change
 * initializes it at that size, any later surface creation only restores its GL context, and every
 * frame runs one engine step. Touches, keys and lifecycle events are forwarded to the library, and
 * most lifecycle events also go to the Facebook binding.
 */
package com.taltatia.yeschef;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.mandreeljni.MandreelJNILib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity: binds the Java side to itself and runs the native game in a GL surface.
 * The first surface initializes the game; later ones only restore its GL context.
 */
public class MandreelChankaActivity extends Activity implements GLSurfaceView.Renderer {
	private static final String TAG = "MandreelChankaActivity";
	/**
	 * Holds the last token given to otherlevels_setDeviceToken; it is static, so it is kept across
	 * activity instances.
	 */
	private static String s_deviceToken = null;

	private GLSurfaceView mView;
	MoPub mMoPub;
	/**
	 * Set by the first onSurfaceChanged. It tells the first surface, which initializes the engine,
	 * apart from later surfaces, which only restore the GL context.
	 */
	private boolean mInitialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MandreelJNILib.mandreel_setactivity(this);
		FacebookAndroid.onCreate(savedInstanceState, this);
		Upsight.Init(this);
		mMoPub = new MoPub(this);
		mMoPub.OnCreate();

		mView = new GLSurfaceView(this);
		// The GLES client version comes from the library, so the context matches the version the
		// engine renders with.
		mView.setEGLContextClientVersion(MandreelJNILib.getglesversion());
		mView.setRenderer(this);
		setContentView(mView);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// On the first surface nothing happens here; initialization waits for onSurfaceChanged,
		// which knows the width and height.
		if (mInitialized) {
			MandreelJNILib.mandreel_restore_glcontext();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (!mInitialized) {
			mInitialized = true;
			MandreelJNILib.mandreel_init(width, height);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		MandreelJNILib.mandreel_run();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MandreelJNILib.AddTouches(event);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A true answer from the library lets Android handle the key as usual. A false answer
		// means the engine took it, so the event is reported handled.
		if (MandreelJNILib.onKeyDown(keyCode, event)) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		MandreelJNILib.onResume();
		FacebookAndroid.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
		MandreelJNILib.onPause();
		FacebookAndroid.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookAndroid.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookAndroid.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		FacebookAndroid.onDestroy();
		mMoPub.OnDestroy();
		super.onDestroy();
	}

	/**
	 * Keeps the device token that ADM registration gives.
	 */
	public static void otherlevels_setDeviceToken(String token) {
		s_deviceToken = token;
		Log.i(TAG, "device token: " + s_deviceToken);
	}
}
