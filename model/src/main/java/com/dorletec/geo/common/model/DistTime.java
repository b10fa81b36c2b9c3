/*
 * Holds a distance in meters and a duration in seconds, and only these two fields appear in JSON;
 * the unit-conversion getters are excluded from serialization.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;

import java.io.Serializable;

@Data
@JsonPropertyOrder({"meters", "seconds"})
public class DistTime implements Serializable {
	private double meters;
	private double seconds;

	@JsonIgnore
	public long getMillis() {
		// Scales before casting, and the cast truncates toward zero, so 1.9996 seconds gives 1999
		// ms.
		return (long) (1_000.0 * seconds);
	}

	@JsonIgnore
	public double getMinutes() {
		return seconds / 60.0;
	}

	@JsonIgnore
	public double getHours() {
		return seconds / 3600.0;
	}

	@JsonIgnore
	public double getKMs() {
		return meters / 1_000.0;
	}

	@JsonIgnore
	public double getMiles() {
		return meters / 1609.34;
	}

	@JsonIgnore
	public double getFeet() {
		return meters * 3.28084;
	}
}
