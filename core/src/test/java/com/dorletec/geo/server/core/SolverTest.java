/*
 * Exercises Solver on the grid map with small problems built from a fixed start at 45.0, 9.0. The
 * helpers make stops with time windows in minutes after START. The tasks they build are pickup and
 * dropoff, pickup only, dropoff only, and one whose window closes before it can be reached. The
 * tests check stop order, per-leg sums, unassigned tasks and scope. They also check the forced
 * first task and the alternatives analysis.
 */
package com.dorletec.geo.server.core;

import com.dorletec.geo.common.model.AlternativesAnalysis;
import com.dorletec.geo.common.model.Coords;
import com.dorletec.geo.common.model.Problem;
import com.dorletec.geo.common.model.Solution;
import com.dorletec.geo.common.model.Stop;
import com.dorletec.geo.common.model.StopAssignment;
import com.dorletec.geo.common.model.Task;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs on the shipped grid map (data/grid.osm): streets every 0.002 deg of latitude from 45.000
 * and every 0.003 deg of longitude from 9.000.
 */
class SolverTest {
	/**
	 * Fixed epoch milliseconds, so time windows and arrivals are absolute dates that the test can
	 * compute exactly.
	 */
	private static final long START = 1_700_000_000_000L;
	private static final long MIN = 60_000L;

	private final Solver solver = new Solver();

	/**
	 * fromMin and toMin are minutes after START; every stop gets 60 s of service.
	 */
	private static Stop stop(String id, double lat, double lng, long fromMin, long toMin) {
		Stop stop = new Stop();
		stop.setId(id);
		stop.setLat(lat);
		stop.setLng(lng);
		stop.setNotBefore(new Date(START + fromMin * MIN));
		stop.setNotAfter(new Date(START + toMin * MIN));
		stop.setServiceTimeSec(60);
		return stop;
	}

	private static Problem problem(Task... tasks) {
		Coords start = new Coords();
		start.setLat(45.0);
		start.setLng(9.0);
		Problem problem = new Problem();
		problem.setStartTime(new Date(START));
		problem.setStartCoords(start);
		problem.setTasks(new ArrayList<>(List.of(tasks)));
		return problem;
	}

	private static Task both() {
		// One block north and one east for the pickup, four blocks each way for the dropoff.
		return Task.create("both", stop("p1", 45.002, 9.003, 0, 120), stop("d1", 45.008, 9.012, 0, 120));
	}

	private static Task pickupOnly() {
		return Task.create("pickup", stop("p2", 45.004, 9.0, 0, 120), null);
	}

	private static Task dropoffOnly() {
		// The dropoff has a null id; the first test expects solve to write a generated id onto
		// this input stop.
		return Task.create("dropoff", null, stop(null, 45.006, 9.006, 0, 120));
	}

	// Its window closes a minute after the start, but the stop is more than three minutes away.
	private static Task unreachable() {
		return Task.create("late", stop("p4", 45.008, 9.012, 0, 1), null);
	}

	/**
	 * Searches the solution's tasks, because assignments are set only on the solution's stops and
	 * never on the problem's.
	 */
	private static Stop placed(Solution s, String stopId) {
		for (Task task : s.getTasks())
			for (Stop stop : new Stop[] {task.getPickup(), task.getDropoff()})
				if (stop != null && stop.getId().equals(stopId))
					return stop;
		throw new AssertionError("no stop " + stopId);
	}

	@Test
	void solvePlacesEveryStopOnceAndSumsTheLegs() {
		Problem problem = problem(both(), pickupOnly(), dropoffOnly(), unreachable());
		Solution s = solver.solve(problem);

		// Task index 2 is dropoffOnly, whose id was null before solving.
		String generatedId = problem.getTasks().get(2).getDropoff().getId();
		assertNotNull(generatedId);
		List<String> order = s.getStopsOrder();
		// Four stops are placed: p1, d1, p2 and the generated id, while p4 of the late task is
		// absent.
		assertEquals(Set.of("p1", "d1", "p2", generatedId), Set.copyOf(order));
		assertEquals(4, order.size());
		assertTrue(order.indexOf("p1") < order.indexOf("d1"));

		double travel = 0, meters = 0, service = 0;
		for (int i = 0; i < order.size(); i++) {
			Stop stop = placed(s, order.get(i));
			StopAssignment sa = stop.getAssignment();
			// Assignment orders are 1-based and follow stopsOrder.
			assertEquals(i + 1, sa.getOrder());
			travel += sa.getTravelTimeFromLastStopSec();
			meters += sa.getDistanceFromLastStopMeter();
			service += stop.getServiceTimeSec();
		}
		assertEquals(travel, s.getTotals().getTotalTravelTimeSec(), 1e-6);
		assertEquals(meters, s.getTotals().getTotalTravelDistanceMeter(), 1e-6);
		assertEquals(service, s.getTotals().getTotalServiceTimeSec(), 1e-6);
		assertEquals(travel + service, s.getTotals().getTotalTimeSec(), 1e-6);

		assertEquals(Set.of("late"), s.getUnassignedTaskIds());
		// One task left out makes the scope Partial; in the forced test every task is placed, so
		// it is Full.
		assertEquals(Solution.SolutionScope.Partial, s.getSolutionScope());
		for (Task task : problem.getTasks())
			for (Stop stop : new Stop[] {task.getPickup(), task.getDropoff()})
				assertTrue(stop == null || stop.getAssignment() == null);
	}

	@Test
	void forcedFirstTaskComesFirstWithItsLegFromTheRealStart() {
		Problem problem = problem(both(), pickupOnly(), dropoffOnly());
		// Index 1 is pickupOnly, so its stop p2 must come first.
		Solution s = solver.solveWithForcedFirstTask(problem, 1);

		assertEquals("p2", s.getStopsOrder().get(0));
		assertEquals(Solution.SolutionScope.Full, s.getSolutionScope());
		assertEquals(problem.getStartCoords(), s.getStartCoords());
		// 0.004 deg of latitude straight north at 30 km/h.
		StopAssignment first = placed(s, "p2").getAssignment();
		// 0.004 deg × 6371000 m × π/180 ≈ 444.8 m, and at 30/3.6 ≈ 8.33 m/s that takes ≈ 53.4 s.
		assertEquals(444.8, first.getDistanceFromLastStopMeter(), 1);
		assertEquals(53.4, first.getTravelTimeFromLastStopSec(), 0.5);
		// The first leg leaves at the problem start, so arrival equals START plus that travel time
		// in milliseconds.
		assertEquals(START + 1000 * first.getTravelTimeFromLastStopSec(), first.getArrival().getTime(), 1);

		// Index 1 here is the unreachable task, which cannot be placed first, so no solution is
		// returned.
		assertNull(solver.solveWithForcedFirstTask(problem(both(), unreachable()), 1));
	}

	@Test
	void alternativesStartWithEachOtherTask() {
		Problem problem = problem(both(), pickupOnly(), dropoffOnly(), unreachable());
		AlternativesAnalysis alts = solver.analyzeAlternatives(problem);

		String bestFirst = alts.getBest().getStopsOrder().get(0);
		// Only task 3, the unreachable one, cannot start a solution; the other three starts yield
		// the best solution plus two alternatives.
		assertEquals(List.of(3), alts.getUnsolvedStartTaskIndices());
		assertEquals(2, alts.getAlternatives().size());
		Set<String> firsts = Set.of(bestFirst, alts.getAlternatives().get(0).getStopsOrder().get(0), alts.getAlternatives().get(1).getStopsOrder().get(0));
		// Three distinct first stops show that the best solution and each alternative start with a
		// different task.
		assertEquals(3, firsts.size());
	}
}
