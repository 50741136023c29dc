/*
 * Lets other code set and read the serial of the record a fragment shows.
 */
package com.selbero.azimov.interfaces;

/**
 * A fragment showing one record, identified by its serial.
 */
public interface HasSerial {
	public void setSerial(long serial);

	public long getSerial();
}
