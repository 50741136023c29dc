package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Information about the original activity's comments in totals.
 * 
 * 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Google Plus API.
 * </p>
 */
public final class ActivityObjectReplies extends GenericJson {

	/**
	 * This is a Long, so a missing comment total stays null instead of defaulting to 0.
	 */
	@Key("totalItems")
	private Long totalItems;

	/**
	 * The total number of comments on the activity (Long)
	 * 
	 * @return value or {@code null} for none
	 */
	public Long getTotalItems() {
		return totalItems;
	}

	/**
	 * The total number of comments on the activity (Long)
	 * 
	 * @param totalItems
	 *            totalItems or {@code null} for none
	 */
	public ActivityObjectReplies setTotalItems(Long totalItems) {
		// Returns this for chaining, and null clears the count.
		this.totalItems = totalItems;
		return this;
	}

}
