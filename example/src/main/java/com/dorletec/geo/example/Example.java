package com.dorletec.geo.example;

import com.dorletec.geo.common.model.Problem;
import com.dorletec.geo.server.core.Solver;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;

/**
 * Reads a Problem from the JSON file given first and prints the Solver's result as JSON:
 * the best solution; with a task index, the one that starts with that task; with "alternatives",
 * the alternatives analysis.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		Problem problem = mapper.readValue(new File(args[0]), Problem.class);

		Solver solver = new Solver();
		Object result;
		if (args.length == 1)
			result = solver.solve(problem);
		else if (args[1].equals("alternatives"))
			result = solver.analyzeAlternatives(problem);
		else
			result = solver.solveWithForcedFirstTask(problem, Integer.parseInt(args[1]));
		System.out.println(mapper.writeValueAsString(result));
	}
}
