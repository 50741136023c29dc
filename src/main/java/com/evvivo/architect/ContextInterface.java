/*
 * Declares native methods, with Java bodies absent, that free native objects by pointer or all at
 * once, signal exit, switch location, screen-click and exit triggers, and start video by id.
 */
package com.evvivo.architect;

import android.content.Context;

class ContextInterface extends ArchitectInterface {

	public ContextInterface(final Context context) {
		super(context);
	}

	public native void destroy(final long pointer);

	public native void destroyAll();

	public native void onExit();

	public native void setOnLocationChangedTriggerActive(final boolean active);

	public native void setOnScreenClickTriggerActive(final boolean active);

	public native void setOnExitTriggerActive(final boolean active);

	public native void startVideoPlayer(final String id);
}
