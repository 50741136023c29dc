package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Urban Airship push library class com.urbanairship.push.PushManager: written from
 * this app's calls (enablePush/disablePush from the preferences screen, shared().getTags()/setTags()
 * from services.UrbanAirship). Push services are not rebuilt: it only keeps the push switch and the
 * device tags in memory; nothing is registered with a push server.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private boolean mPushEnabled = false;
    private final Set<String> mTags = new HashSet<String>();

    private PushManager() {
    }

    public static PushManager shared() {
        return INSTANCE;
    }

    /**
     * Only sets the in-memory flag in this stub, unlike Urban Airship's, whose enablePush also
     * starts registering the device for push.
     */
    public static void enablePush() {
        INSTANCE.mPushEnabled = true;
    }

    public static void disablePush() {
        INSTANCE.mPushEnabled = false;
    }

    public boolean isPushEnabled() {
        return mPushEnabled;
    }

    /**
     * A copy of the current tags; change it and hand it back through setTags.
     */
    public synchronized Set<String> getTags() {
        return new HashSet<String>(mTags);
    }

    public synchronized void setTags(Set<String> tags) {
        mTags.clear();
        mTags.addAll(tags);
    }
}
