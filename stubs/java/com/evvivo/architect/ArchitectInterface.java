/*
 * Stand-in for the ARchitect SDK class com.evvivo.architect.ArchitectInterface (a renamed Wikitude
 * ARchitect SDK, not published): written from the tree's ContextInterface, which implements these
 * methods natively. Nothing here loads native code.
 */
package com.evvivo.architect;

import android.content.Context;

public abstract class ArchitectInterface {

    protected final Context mContext;

    public ArchitectInterface(final Context context) {
        mContext = context;
    }

    public abstract void destroy(final long pointer);

    public abstract void destroyAll();

    public abstract void onExit();

    public abstract void setOnLocationChangedTriggerActive(final boolean active);

    public abstract void setOnScreenClickTriggerActive(final boolean active);

    public abstract void setOnExitTriggerActive(final boolean active);

    public abstract void startVideoPlayer(final String id);
}
