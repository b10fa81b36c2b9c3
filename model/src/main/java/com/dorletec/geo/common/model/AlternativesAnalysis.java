/*
 * Serializable holder pairing a best Solution with alternative Solutions and the indices of
 * unsolved start tasks, emitted to JSON in that order.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
@JsonPropertyOrder({"best", "alternatives", "unsolvedStartTaskIndices"})
public class AlternativesAnalysis implements Serializable {
	private Solution best;
	private List<Solution> alternatives;
	private List<Integer> unsolvedStartTaskIndices;
}
