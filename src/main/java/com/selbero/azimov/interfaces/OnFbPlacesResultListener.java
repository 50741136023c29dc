package com.selbero.azimov.interfaces;

/**
 * Callbacks for the places list dialog; one of load, fail or cancel ends the request.
 */
public interface OnFbPlacesResultListener {
    /**
     * This is the method that will be triggered when the fbPlaces list dialog detects a successful result WS
     * call. At this point, the calling activity needs to handle this loaded result
     */
    public void onFbPlacesResultLoad(String json); 
    /**
     * This method will be triggered if there is some sort of failure when trying to load a list of FbPlaces from 
     * the facebook web service. 
     */
    public void onFbPlacesResultFail(String msg); 
    /** 
     * This is the method called when the calling activity cancels the load operation for the facebook we will
     * need to call the main interface listener for this so that the calling object knows about it. This is 
     * usually called as a callback method from the displayed Dialog within the FbPlacesListDialog_F class
     */
    public void onFbPlacesResultCancel();
}
