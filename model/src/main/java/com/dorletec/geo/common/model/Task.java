/*
 * Task linking an id to an optional pickup Stop and an optional dropoff Stop; the create factory
 * requires the id and at least one stop.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;

import java.io.Serializable;

@Data
@JsonPropertyOrder({"id", "pickup", "dropoff"})
public class Task implements Serializable {
	private String id;
	private Stop pickup;
	private Stop dropoff;

	/*
	 * ** Factory methods **
	 */

	public static Task create(String id, Stop pickup, Stop dropoff) {
		if (id == null) throw new NullPointerException("id");
		// Either stop may be null on its own, but not both.
		if (pickup == null && dropoff == null) throw new NullPointerException("at least one pickup or one dropoff is required");

		Task task = new Task();
		task.id = id;
		task.pickup = pickup;
		task.dropoff = dropoff;
		return task;
	}
}
