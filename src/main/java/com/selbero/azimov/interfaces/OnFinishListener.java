package com.selbero.azimov.interfaces;

/**
 * Interface to finish any class after it's execution. Will be used for firing a finish 
 * callback in an anonymous inner class.
 */
public interface OnFinishListener {
    /**
     * Fired once the work is done, usually from an anonymous inner class.
     */
    void onFinish();
}
