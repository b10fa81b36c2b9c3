/*
 * Timing for one stop in a route: its order, arrival and departure, plus travel time and distance
 * from the previous stop, all boxed and so nullable.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
@JsonPropertyOrder({"order", "arrival", "departure", "travelTimeFromLastStopSec", "distanceFromLastStopMeter"})
public class StopAssignment implements Serializable {
	public Integer order;
	public Date arrival;
	public Date departure;
	public Double travelTimeFromLastStopSec;
	public Double distanceFromLastStopMeter;
}
