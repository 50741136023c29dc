package com.selbero.azimov.interfaces;

/**
 * Callbacks for the Facebook id chooser; one of success, failure or cancel ends the request.
 */
public interface OnFacebookIdListener {
    /**
     * This is the method that will be triggered when the facebook id chooser dialog detects a successful 
     * facebok id has been found. At this point, the calling activity needs to serialize this id to perform
     * the facebook actions required
     */
    public void onFacebookIdSuccess(String id); 
    /**
     * This method will be triggered if there is some sort of failure when trying to load a facebook id from the
     * native facebook authentication system. 
     */
    public void onFacebookIdFail(String msg); 
    /**
     * This is the method called when the calling activity cancels the load operation for the facebook we will
     * need to call the main interface listener for this so that the calling object knows about it. This is 
     * usually called as a callback method from the displayed Dialog within the FacebookId util method
     */
    public void onFacebookIdCancel();
}
