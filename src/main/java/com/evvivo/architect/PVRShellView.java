/*
 * Hosts the native shell's drawing in a translucent OpenGL ES surface. The constructor installs
 * custom surface and context factories and a renderer. The first context creation runs
 * shell.initialise once, and context destruction releases the native view. Frames are drawn only
 * after enableRendering. Each surface change sets the viewport and size preferences, and it also
 * sends a field of view taken from camera parameters when they have been set. The renderer
 * callbacks read the fields that callers set.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class PVRShellView extends GLSurfaceView {
	
	/**
	 * Angles are in degrees. A camera-reported angle outside 40 to 60 horizontally or 30 to 50
	 * vertically is rejected, and the defaults are used instead.
	 */
	private static final float DEFAULT_VIEW_ANGLE_H = 54f;
	private static final float MIN_VIEW_ANGLE_H = 40f; // limits to be applied;
	private static final float MAX_VIEW_ANGLE_H = 60f;
	private static final float DEFAULT_VIEW_ANGLE_V = 42f;
	private static final float MIN_VIEW_ANGLE_V = 30f; // limits to be applied;
	private static final float MAX_VIEW_ANGLE_V = 50f;
	
	public static final String TAG = "PVRShellView";

	private final PVRShell shell;
	/**
	 * Makes shell.initialise run only once per view, even if the EGL context is created again.
	 */
	private boolean initialised = false;
	/**
	 * Until enableRendering sets this, onDrawFrame skips RenderScene.
	 */
	public boolean renderingEnabled = false;
	private Camera.Parameters cameraParameters;
	
	private float horizontalViewAngle;
	private float verticalViewAngle;

	public PVRShellView(final Context context) {
		this(context, null);
	}

	public PVRShellView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		shell = new PVRShell(context);

		// These setters must come before setRenderer, because GLSurfaceView throws
		// IllegalStateException for them afterwards.
		setEGLWindowSurfaceFactory(new SurfaceFactory());
		setEGLContextFactory(new ContextFactory());
		setEGLContextClientVersion(2);
		// Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
		// stencil; the alpha bits let the translucent format show through.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(new RenderCallback());
		// Transparent background
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}
	
	/**
	 * A value of -1 counts as unreported. For example, if the camera reports 62 horizontally, that
	 * is out of range, so H becomes 54; a 640x480 preview then gives V = 54*480/640 = 40.5. With
	 * no preview size, V falls back to 42.
	 */
	private void updateFieldOfView() {
		boolean isAngleOfViewAccepted = false;
		
		if (cameraParameters != null) {
			horizontalViewAngle = cameraParameters.getHorizontalViewAngle();
			verticalViewAngle =  cameraParameters.getVerticalViewAngle();
			
			if (horizontalViewAngle != -1 && verticalViewAngle != -1) {
				// check if we can trust those values reported by the Camera
				boolean isAngleOfViewHorizontalInRange = (horizontalViewAngle >= MIN_VIEW_ANGLE_H) &&
						horizontalViewAngle <= MAX_VIEW_ANGLE_H;
				boolean isAngleOfViewVerticalInRange = (verticalViewAngle >= MIN_VIEW_ANGLE_V) &&
						verticalViewAngle <= MAX_VIEW_ANGLE_V;
				
				if (isAngleOfViewHorizontalInRange && isAngleOfViewVerticalInRange) {
					isAngleOfViewAccepted = true;
				} else {
					Log.d(TAG, "Untrustable Angle Of View - AOV-H: " + horizontalViewAngle + ", AOV-V: " + verticalViewAngle);
				}
			}
		}
		
		if (!isAngleOfViewAccepted) {
			horizontalViewAngle = DEFAULT_VIEW_ANGLE_H;
			
			if (cameraParameters != null && cameraParameters.getPreviewSize() != null) {
				verticalViewAngle = horizontalViewAngle * cameraParameters.getPreviewSize().height / cameraParameters.getPreviewSize().width; // use preview ratio for default vertical view angle
			} else {
				verticalViewAngle = DEFAULT_VIEW_ANGLE_V;
			}
		}
	}

	public void enableRendering() {
		renderingEnabled = true;
	}
	
	public void setCameraParameters(final Camera.Parameters cameraParameters) {
		this.cameraParameters = cameraParameters;
	}

	class RenderCallback implements GLSurfaceView.Renderer {
		@Override
		public void onDrawFrame(final GL10 gl) {
			if (renderingEnabled == true) {
				shell.RenderSceneNative();
			}
		}

		/**
		 * arg1 is the width and arg2 the height. In portrait at 1080x1920 with V = 42, the ratio
		 * is 1.78 and the field of view is about 74.7. The size preferences are updated on every
		 * change, even without camera parameters.
		 */
		@SuppressWarnings("static-access")
		@Override
		public void onSurfaceChanged(final GL10 gl, final int arg1, final int arg2) {
			// Handle landscape and portrait mode
			gl.glViewport(0, 0, arg1, arg2);

			// Without camera parameters, no field of view is sent and the native side keeps its
			// previous value.
			if (cameraParameters != null) {
				updateFieldOfView();
				
				float verticalFieldOfView = verticalViewAngle;
				// A square surface also takes the portrait branch, with ratio 1.
				if (arg1 <= arg2) {
					// In portrait, scale the vertical view angle by the display ratio
					float displayRatio = (float)arg2 / (float)arg1;
					verticalFieldOfView = verticalViewAngle * displayRatio;
				}
				
				shell.setFieldOfViewNative(verticalFieldOfView);
			}
			shell.SetIntNative(shell.prefWidth, arg1);
			shell.SetIntNative(shell.prefHeight, arg2);
		}

		/**
		 * Called after createContext, so shell.initialise has already run before InitView.
		 */
		@Override
		public void onSurfaceCreated(final GL10 gl, final EGLConfig arg1) {
			shell.InitViewNative();
		}
	}

	class ContextFactory implements GLSurfaceView.EGLContextFactory {
		/**
		 * EGL10 has no constant for this context attribute, so the value is declared here.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		@Override
		public javax.microedition.khronos.egl.EGLContext createContext(final EGL10 egl, final EGLDisplay display,
				final EGLConfig config) {
			// Runs on the GL thread before the first context is created; a native init failure
			// surfaces here as a RuntimeException.
			if (initialised == false) {
				initialised = true;
				shell.initialise();
			}

			int nAttribIndex = 0;
			// The list becomes {0x3098, 2, EGL_NONE} when BUILD_OGLES2 is defined and {EGL_NONE}
			// otherwise, which leaves EGL's default client version.
			int attrib[] = new int[32];
			attrib[31] = EGL10.EGL_NONE;
			if (shell.IsDefinedNative("BUILD_OGLES2")) {
				attrib[nAttribIndex++] = EGL_CONTEXT_CLIENT_VERSION;
				attrib[nAttribIndex++] = 2;
			}
			attrib[nAttribIndex++] = EGL10.EGL_NONE;

			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib);
		}

		@Override
		public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
			// The native view is released before the context is destroyed, so its cleanup runs
			// while the context still exists.
			shell.ReleaseViewNative();
			egl.eglDestroyContext(display, context);
		}
	}

	class SurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
		@Override
		public EGLSurface createWindowSurface(final EGL10 egl, final EGLDisplay display, final EGLConfig config,
				final Object window) {
			final int[] v = new int[1];

			egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, v);
			// This query overwrites the buffer size in v[0], so only the config ID reaches
			// prefConfig.
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, v);

			shell.SetIntNative(shell.prefConfig, v[0]);

			return egl.eglCreateWindowSurface(display, config, window, null);
		}

		@Override
		public void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
		}
	}

	/**
	 * Quits the native application only; the view and the context are released through
	 * destroyContext.
	 */
	public void destroy() {
		shell.destroy();
	}
}
