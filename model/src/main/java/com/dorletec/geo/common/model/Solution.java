/*
 * Extends a Problem with its outcome: scope, end time, totals, stop order and unassigned task ids,
 * emitted in a fixed JSON order. Equality also compares the inherited Problem fields.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

@Data
@JsonPropertyOrder({"solutionScope", "startTime", "startCoords", "tasks", "endTime", "totals", "stopsOrder", "unassignedTaskIds"})
@EqualsAndHashCode(callSuper = true)
public class Solution extends Problem implements Serializable {

	// Points the given solution's start coordinates, start time and task list at the problem's own
	// objects rather than copies, then returns that same solution; the problem's other fields are
	// not carried over.
	public static Solution shallowCopy(Solution solution, Problem problem) {
		solution.startCoords = problem.startCoords;
		solution.startTime = problem.startTime;
		solution.tasks = problem.tasks;
		return solution;
	}

	private SolutionScope solutionScope;
	private Date endTime;
	private Totals totals;
	private List<String> stopsOrder;
	private Set<String> unassignedTaskIds;

	@JsonPropertyOrder({"totalTimeSec", "totalServiceTimeSec", "totalTravelTimeSec", "totalTravelDistanceMeter"})
	@Data
	public static class Totals implements Serializable {
		private double totalTimeSec;
		private double totalServiceTimeSec;
		private double totalTravelTimeSec;
		private double totalTravelDistanceMeter;
	}

	public enum SolutionScope {
		Full,
		Partial,
		None
	}
}
