package com.selbero.azimov.interfaces;

import android.content.Context;

/**
 * Contract for one sync platform's login, logout and sync actions.
 */
public interface ISync {
	/**
	 * Method used to get the login token for the current platform
	 * @return String token
	 */
	public String getToken(Context ctx);
	
	/**
	 * Method to begin login handshake for this platform
	 */
	void login(Context ctx);
	
	/**
	 * Method to begin logout handshake for this platform 
	 */
	void logout(Context ctx);
	
	/**
	 * Do we need a web login/logout screen for this platform
	 * @return true if so, false otherwise
	 */
	boolean hasStandaloneLogin(Context ctx);
	
	/**
	 * begin the sync action on this platform
	 */
	void sync(Context ctx);
	
	/**
	 * check if we are currently logged into the sync service
	 * @return true if logged in, false otherwise
	 */
	boolean isLoggedIn(Context ctx);
}
