/*
 * Bridges Java to a native rendering shell through static native methods, keyed by integer
 * preference indices and key codes that pass unchanged to native code. initialise must run first:
 * Init, then read and write paths and the display size, then InitApplication, throwing if either
 * Init call fails. After that, PVRShellView drives the view lifecycle through the public Native
 * wrappers, and input handlers turn Android touch and key events into KeyPressed codes.
 */
package com.evvivo.architect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

class PVRShell {

	/**
	 * Preference indices handed straight to GetInt, GetBool and SetInt, so each number must agree
	 * with the native side's numbering.
	 */
	public static final int prefWidth = 2;
	public static final int prefHeight = 3;
	public static final int prefZbufferContext = 5;
	public static final int prefStencilBufferContext = 8;
	public static final int prefFSAAMode = 9;
	public static final int prefColorBPP = 11;
	public static final int prefDepthBPP = 12;
	public static final int prefConfig = 18;
	public static final int prefRequestedConfig = 19;

	/**
	 * Key codes that onTouchEvent and onKeyDown pass to KeyPressed.
	 */
	public static final int KeyNameQUIT = 1;
	public static final int KeyNameSELECT = 2;
	public static final int KeyNameACTION1 = 3;
	public static final int KeyNameACTION2 = 4;

	public static final int KeyNameUP = 5;
	public static final int KeyNameDOWN = 6;
	public static final int KeyNameLEFT = 7;
	public static final int KeyNameRIGHT = 8;
	public static final int KeyNameScreenshot = 9;

	public static final int prefAppName = 0;

	/**
	 * Used only in initialise, for the application data directory and the window service.
	 */
	private final Context ctx;

	public PVRShell(final Context ctx) {
		this.ctx = ctx;
	}

	private static native boolean SetWritePath(final String path);

	private static native boolean SetReadPath(final String path);

	private static native int GetInt(final int nIdx);

	private static native boolean GetBool(final int nIdx);

	private static native boolean SetInt(final int nIdx, final int nValue);

	private static native boolean SetString(final int nIdx, final String pValue);

	private static native boolean Init();

	private static native boolean InitApplication();

	private static native boolean InitView();

	private static native boolean ReleaseView();

	private static native boolean QuitApplication();

	private static native boolean RenderScene();

	private static native boolean IsDefined(final String Name);

	public static native void KeyPressed(final int KeyCode);

	public static native void SetTouch(final float x, final float y, final boolean isStart);

	private static native void SetFieldOfView(float fieldOfView);

	/**
	 * If dataDir is /d, the write path becomes /d/ and the read path /d/files/.
	 */
	public void initialise() {
		final ApplicationInfo info = ctx.getApplicationInfo();

		if (Init() == false)
			throw new RuntimeException("Failed to initialise PVRShell");

		// Set the writable path to the private data directory and the read
		// path to its files subdirectory
		final String filesDir = info.dataDir + "/files/";
		// The results of both path setters are ignored; only Init and InitApplication failures
		// throw.
		SetWritePath(info.dataDir + "/");
		SetReadPath(filesDir);

		// Get screen size
		final DisplayMetrics dm = new DisplayMetrics();
		final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// Width and height in pixels are stored before InitApplication so native setup sees them;
		// PVRShellView later overwrites both with the surface size in onSurfaceChanged.
		wm.getDefaultDisplay().getMetrics(dm);
		SetInt(prefWidth, dm.widthPixels);
		SetInt(prefHeight, dm.heightPixels);

		if (InitApplication() == false)
			throw new RuntimeException("Failed to initialise application");
	}

	/**
	 * Returns QuitApplication's result; no Java-side state is reset.
	 */
	public boolean destroy() {
		return QuitApplication();
	}

	/**
	 * Public wrappers let PVRShellView reach the private natives.
	 */
	public boolean GetBoolNative(final int nIdx) {
		return GetBool(nIdx);
	}

	public int GetIntNative(final int nIdx) {
		return GetInt(nIdx);
	}

	public boolean SetIntNative(final int nIdx, final int nValue) {
		return SetInt(nIdx, nValue);
	}

	public boolean InitViewNative() {
		return InitView();
	}

	public boolean ReleaseViewNative() {
		return ReleaseView();
	}

	public boolean RenderSceneNative() {
		return RenderScene();
	}

	public boolean IsDefinedNative(final String Name) {
		return IsDefined(Name);
	}

	/**
	 * Only ACTION_UP acts: a tap at (120, 300) gives SetTouch(120, 300, true) and then
	 * KeyPressed(3). Down and move events do nothing, yet the method still returns true, marking
	 * them consumed.
	 */
	public boolean onTouchEvent(final MotionEvent param0) {
		if (param0.getAction() == MotionEvent.ACTION_UP) {
			SetTouch(param0.getX(), param0.getY(), true);
			KeyPressed(PVRShell.KeyNameACTION1);
		}

		return true;
	}

	public void setFieldOfViewNative(float fieldOfView) {
		SetFieldOfView(fieldOfView);
	}

	/**
	 * Only ACTION_DOWN events are translated; for example KEYCODE_S sends KeyPressed(9). It
	 * returns false only for a down event of an unmapped key, so the caller can pass that key on;
	 * every other event returns true.
	 */
	public boolean onKeyDown(final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Action keys
			case KeyEvent.KEYCODE_SPACE:
				KeyPressed(PVRShell.KeyNameACTION1);
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				KeyPressed(PVRShell.KeyNameACTION2);
				break;

			// Select button
			case KeyEvent.KEYCODE_DPAD_CENTER:
				KeyPressed(PVRShell.KeyNameSELECT);
				break;

			// D-pad keys
			case KeyEvent.KEYCODE_DPAD_UP:
				KeyPressed(PVRShell.KeyNameUP);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				KeyPressed(PVRShell.KeyNameDOWN);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				KeyPressed(PVRShell.KeyNameLEFT);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				KeyPressed(PVRShell.KeyNameRIGHT);
				break;
			case KeyEvent.KEYCODE_S:
				KeyPressed(PVRShell.KeyNameScreenshot);
				break;
			default:
				return false;
			}
		}

		return true;
	}

}
