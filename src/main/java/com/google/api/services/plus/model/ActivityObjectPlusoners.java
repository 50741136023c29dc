package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Information about the original activity's people who've +1'd in total.
 * 
 * 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Google Plus API.
 * </p>
 */
public final class ActivityObjectPlusoners extends GenericJson {

	/**
	 * This is a Long, not a long, so a count missing from the JSON reads as null rather than 0.
	 */
	@Key("totalItems")
	private Long totalItems;

	/**
	 * The total number of people who've +1'd the activity (Long)
	 * 
	 * @return value or {@code null} for none
	 */
	public Long getTotalItems() {
		return totalItems;
	}

	/**
	 * The total number of people who've +1'd the activity (Long)
	 * 
	 * @param totalItems
	 *            totalItems or {@code null} for none
	 */
	public ActivityObjectPlusoners setTotalItems(Long totalItems) {
		// Returns this for chaining, and null clears the count.
		this.totalItems = totalItems;
		return this;
	}

}
