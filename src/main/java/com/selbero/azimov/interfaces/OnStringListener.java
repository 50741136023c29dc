package com.selbero.azimov.interfaces;

/**
 * Interface used for getting a string back from an async operation. Any async
 * methods that call this should do so on the executing context. 
 */
public interface OnStringListener {
	
	/**
	 * The flag tells whether the string was fetched; call this on the executing context.
	 */
	public void onStringReady(String pString, boolean pFetched);
}
