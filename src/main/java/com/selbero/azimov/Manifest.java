package com.selbero.azimov;

/**
 * Manifest permissions class to handle some manifest permission name storage.
 * 
 */
public final class Manifest {

	/**
	 * Permissions that need to be here, cotaining the name of the permission
	 * 
	 */
	public static final class permission {
		/**
		 * The permission name string used for C2DM messages.
		 */
		public static final String C2D_MESSAGE = "com.brateto.joinin.permission.C2D_MESSAGE";
	}
}
