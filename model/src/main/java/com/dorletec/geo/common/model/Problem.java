/*
 * Solver input: a start time, a start position and the tasks to place. Lombok supplies accessors,
 * and JSON writes the fields in the annotated order.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Data
@JsonPropertyOrder({"startTime", "startCoords", "tasks"})
public class Problem implements Serializable {
	// Package-private: Solution.shallowCopy sets them directly.
	Date startTime;
	Coords startCoords;
	List<Task> tasks;
}
