package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Information about the original activity's people who have reshared it.
 * 
 * 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Google Plus API.
 * </p>
 */
public final class ActivityObjectResharers extends GenericJson {

	/**
	 * This is a Long, not a long, so a missing reshare count reads as null rather than 0.
	 */
	@Key("totalItems")
	private Long totalItems;

	/**
	 * The number of people who have shared the activity (Long)
	 * 
	 * @return value or {@code null} for none
	 */
	public Long getTotalItems() {
		return totalItems;
	}

	/**
	 * The number of people who have shared the activity (Long)
	 * 
	 * @param totalItems
	 *            totalItems or {@code null} for none
	 */
	public ActivityObjectResharers setTotalItems(Long totalItems) {
		// Returns this for chaining, and null clears the count.
		this.totalItems = totalItems;
		return this;
	}

}
