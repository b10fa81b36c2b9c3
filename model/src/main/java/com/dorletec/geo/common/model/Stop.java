/*
 * A location with an id, a notBefore to notAfter time window and a service duration in seconds.
 * Lombok equality includes the inherited lat and lng through callSuper.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.Date;

@Data
@JsonPropertyOrder({"id", "lat", "lng", "notBefore", "notAfter", "serviceTimeSec", "assignment"})
@EqualsAndHashCode(callSuper = true)
public class Stop extends Coords implements Serializable {
	private String id;
	private Date notBefore;
	private Date notAfter;
	private double serviceTimeSec;
	// Set by the Solver on the stops of a solution.
	private StopAssignment assignment;
}
