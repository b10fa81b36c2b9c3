/*
 * Checks model invariants: Task.create rejects a null id and a task without a stop. It also checks
 * DistTime unit conversions from meters and seconds, and that Solution and its Totals serialize
 * fields in their annotated order.
 */
package com.dorletec.geo.common.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModelTest {
	@Test
	void taskNeedsAnIdAndAStop() {
		Stop stop = new Stop();
		// A null id fails even though a stop is given, and the next line shows two null stops fail
		// too.
		assertThrows(NullPointerException.class, () -> Task.create(null, stop, null));
		assertThrows(NullPointerException.class, () -> Task.create("t", null, null));
		assertSame(stop, Task.create("t", null, stop).getDropoff());
	}

	@Test
	void distTimeUnits() {
		DistTime distTime = new DistTime();
		distTime.setMeters(1609.34);
		distTime.setSeconds(1.9996);
		// 1.9996 s is 1999.6 ms, and getMillis returns 1999, so it truncates rather than rounds.
		assertEquals(1999, distTime.getMillis());
		assertEquals(1.60934, distTime.getKMs(), 1e-9);
		// 1609.34 m is one mile, which also gives 1.60934 km.
		assertEquals(1, distTime.getMiles(), 1e-9);
		// The looser tolerance covers the rounded mile length: 1609.34 m converts to about 5279.99
		// ft.
		assertEquals(5280, distTime.getFeet(), 0.02);
		distTime.setSeconds(5400);
		assertEquals(90, distTime.getMinutes(), 1e-9);
		assertEquals(1.5, distTime.getHours(), 1e-9);
	}

	@Test
	void solutionJsonFollowsTheAnnotatedOrder() throws Exception {
		Solution solution = new Solution();
		solution.setTasks(new ArrayList<>());
		solution.setTotals(new Solution.Totals());
		JsonNode json = new ObjectMapper().valueToTree(solution);
		List<String> names = new ArrayList<>();
		json.fieldNames().forEachRemaining(names::add);
		assertEquals(List.of("solutionScope", "startTime", "startCoords", "tasks", "endTime", "totals", "stopsOrder", "unassignedTaskIds"), names);
		names.clear();
		json.get("totals").fieldNames().forEachRemaining(names::add);
		assertEquals(List.of("totalTimeSec", "totalServiceTimeSec", "totalTravelTimeSec", "totalTravelDistanceMeter"), names);
	}
}
