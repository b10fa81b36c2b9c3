/*
 * Latitude and longitude pair with Lombok accessors, written to JSON as lat then lng; Stop extends
 * it.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;

import java.io.Serializable;

@Data
@JsonPropertyOrder({"lat", "lng"})
public class Coords implements Serializable {
	private double lat;
	private double lng;
}
