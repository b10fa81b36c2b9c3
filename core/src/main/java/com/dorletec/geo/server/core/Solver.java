/*
 * Plans a single courier's route by turning a Problem into a jsprit vehicle-routing problem with
 * one vehicle that starts at the problem's start point and does not return, solving it with the
 * Schrimpf algorithm, and writing the route back into a Solution. Road distances and times come
 * from GraphHopperManager, both for the algorithm's costs and for the per-leg figures. Each public
 * entry first gives every stop an id, because ids link jsprit activities back to stops. The
 * forced-first-task variant starts the vehicle at the chosen stop, solves the rest, and then
 * restores the real start. analyzeAlternatives combines the best plan with one forced plan per
 * task.
 */
package com.dorletec.geo.server.core;

import com.dorletec.geo.common.model.AlternativesAnalysis;
import com.dorletec.geo.common.model.Coords;
import com.dorletec.geo.common.model.DistTime;
import com.dorletec.geo.common.model.Problem;
import com.dorletec.geo.common.model.Solution;
import com.dorletec.geo.common.model.Stop;
import com.dorletec.geo.common.model.StopAssignment;
import com.dorletec.geo.common.model.Task;
import com.dorletec.geo.server.util.Cloner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import com.graphhopper.jsprit.core.algorithm.VehicleRoutingAlgorithm;
import com.graphhopper.jsprit.core.algorithm.box.SchrimpfFactory;
import com.graphhopper.jsprit.core.problem.AbstractJob;
import com.graphhopper.jsprit.core.problem.Location;
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem;
import com.graphhopper.jsprit.core.problem.cost.AbstractForwardVehicleRoutingTransportCosts;
import com.graphhopper.jsprit.core.problem.cost.VehicleRoutingTransportCosts;
import com.graphhopper.jsprit.core.problem.driver.Driver;
import com.graphhopper.jsprit.core.problem.job.Delivery;
import com.graphhopper.jsprit.core.problem.job.Job;
import com.graphhopper.jsprit.core.problem.job.Pickup;
import com.graphhopper.jsprit.core.problem.job.Shipment;
import com.graphhopper.jsprit.core.problem.solution.VehicleRoutingProblemSolution;
import com.graphhopper.jsprit.core.problem.solution.route.VehicleRoute;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TimeWindow;
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity;
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleImpl;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleType;
import com.graphhopper.jsprit.core.problem.vehicle.VehicleTypeImpl;
import com.graphhopper.jsprit.core.reporting.SolutionPrinter;
import com.graphhopper.jsprit.core.util.Coordinate;
import com.graphhopper.jsprit.core.util.Solutions;

public class Solver {
	private static final Logger LOG = Logger.getLogger(Solver.class.getName());
	private final GraphHopperManager ghm = GraphHopperManager.getInstance();

	public Solution solve(Problem problem) {
		fixProblem(problem);
		return findBestSolutionFor(problem);
	}

	public Solution solveWithForcedFirstTask(Problem problem, int firstTaskIndex) {
		fixProblem(problem);
		return findBestSolutionWithForcedFirstTask(problem, firstTaskIndex, null);
	}

	/**
	 * The result always carries the best solution; alternatives and unsolved indices are filled
	 * only when the best solution visits at least one stop.
	 */
	public AlternativesAnalysis analyzeAlternatives(Problem problem) {
		fixProblem(problem);

		AlternativesAnalysis alts = new AlternativesAnalysis();
		List<Solution> altList = new ArrayList<>();
		alts.setAlternatives(altList);

		Solution best = findBestSolutionFor(problem);
		alts.setBest(best);

		List<String> stopsOrder = best.getStopsOrder();
		if (stopsOrder.size() == 0) {
			LOG.warning("No solution (not even partial) found for " + problem);
			return alts;
		}

		String bestFirstStopId = stopsOrder.get(0);

		List<Integer> unsolvedStartTaskIndices = new ArrayList<>();

		// One forced run per task index; a task whose first stop is already the best plan's first
		// stop is skipped, since that run would only repeat the best plan.
		for (int i = 0; i < problem.getTasks().size(); i++) {
			ForcedSolutionContext ctx = new ForcedSolutionContext();
			ctx.ignoreStopId = bestFirstStopId;

			Solution s = findBestSolutionWithForcedFirstTask(problem, i, ctx);

			// A null result counts as unsolved only when it was not skipped by the ignore rule, so
			// the returned indices mark starts that are infeasible or could not be enforced.
			if (s != null)
				altList.add(s);
			else if (ctx.terminationCause != ForcedSolutionTerminationCause.Ignored)
				unsolvedStartTaskIndices.add(i);
		}

		alts.setUnsolvedStartTaskIndices(unsolvedStartTaskIndices);
		return alts;
	}

	private Solution findBestSolutionFor(Problem problem) {
		return fillBestSolutionFor(deepCopyOf(problem), 0, 0);
	}

	/**
	 * Fills s in place; the pre-travel figures are the leg already driven before s's start point,
	 * and they seed the travel totals so forced runs still report the whole trip.
	 */
	private Solution fillBestSolutionFor(Solution s, double preTravelTimeSec, double preTravelDistanceMeter) {
		Map<String, Stop> idToStop = new HashMap<>(); // will be populated by poseProblem, and used by packageSolution
		VehicleRoutingProblem vrpProblem = poseProblem(s, idToStop);
		VehicleRoutingProblemSolution vrpSolution = solveProblem(vrpProblem);
		packageSolution(vrpSolution, s, idToStop, preTravelTimeSec, preTravelDistanceMeter);
		return s;
	}

	/**
	 * Records why a forced run returned, so the caller can tell a deliberate skip from a failure.
	 */
	private enum ForcedSolutionTerminationCause {
		Normal, // accepted successfully
		Ignored, // ignored as requested
		InvalidStop,
		NoSolution,
		EnforcementFailed
	}

	private static class ForcedSolutionContext {
		String ignoreStopId;
		ForcedSolutionTerminationCause terminationCause;
	}

	/**
	 * Returns null on any failure and, when ctx is given, stores the cause there; ctx may be null
	 * for plain callers.
	 */
	private Solution findBestSolutionWithForcedFirstTask(Problem problem, int fromTaskIndex, ForcedSolutionContext ctx) {
		Coords pStartCoords = problem.getStartCoords();

		Task pTask = problem.getTasks().get(fromTaskIndex);
		// The pickup is forced first when present; only pickup-less tasks start at their dropoff.
		Stop firstStop = pTask.getPickup();
		boolean firstStopIsPickup = true;
		if (firstStop == null) {
			firstStop = pTask.getDropoff();
			firstStopIsPickup = false;
		}

		if (firstStop == null) {
			LOG.warning("No stop found in " + pTask);
			if (ctx != null)
				ctx.terminationCause = ForcedSolutionTerminationCause.InvalidStop;
			return null;
		}

		if (ctx != null && firstStop.getId().equals(ctx.ignoreStopId)) {
			ctx.terminationCause = ForcedSolutionTerminationCause.Ignored;
			return null;
		}

		LOG.info("****************************************************************\nLooking for a solution starting with " + firstStop);

		DistTime distTime = ghm.distTime(pStartCoords.getLat(), pStartCoords.getLng(), firstStop.getLat(), firstStop.getLng());
		// Arrival is the drive from the start or the window opening, whichever is later: start
		// 10:00 with a 15-minute drive and notBefore 10:30 gives 10:30, and if that exceeds
		// notAfter the run fails at once.
		long firstStopArrival = Math.max(problem.getStartTime().getTime() + distTime.getMillis(), firstStop.getNotBefore().getTime());
		if (firstStopArrival > firstStop.getNotAfter().getTime()) {
			LOG.warning("attempt to solve with forced first-stop failed, as expected arrival time of the courier (" +
					new Date(firstStopArrival) + ") doesn't fall within stop's time window. firstStop=" + firstStop);
			if (ctx != null)
				ctx.terminationCause = ForcedSolutionTerminationCause.NoSolution;
			return null;
		}

		// The vehicle now starts at the first stop at its arrival time, and the leg already driven
		// is passed in as pre-travel.
		Solution s = deepCopyOf(problem);
		s.setStartTime(new Date(firstStopArrival));
		s.setStartCoords(firstStop);

		fillBestSolutionFor(s, distTime.getSeconds(), distTime.getMeters());

		List<String> stopsOrder = s.getStopsOrder();
		if (stopsOrder.size() == 0) {
			LOG.warning("No solution (not even partial) found for " + s);
			if (ctx != null)
				ctx.terminationCause = ForcedSolutionTerminationCause.NoSolution;
			return null;
		}

		// Starting at the stop does not by itself make jsprit visit it first, so the order is
		// checked and rejected otherwise.
		if (!stopsOrder.get(0).equals(firstStop.getId())) {
			LOG.warning("enforcement of the first stop failed in " + s);
			if (ctx != null)
				ctx.terminationCause = ForcedSolutionTerminationCause.EnforcementFailed;
			return null;
		}

		// The real start is put back, and the first stop's leg is overwritten with the drive from
		// that start, because packageSolution measured it from the stop's own location.
		s.setStartCoords(pStartCoords);
		s.setStartTime(problem.getStartTime());

		Task sTask = s.getTasks().get(fromTaskIndex);
		Stop stop = firstStopIsPickup ? sTask.getPickup() : sTask.getDropoff();
		StopAssignment assignment = stop.getAssignment();
		assignment.setTravelTimeFromLastStopSec(distTime.getSeconds());
		assignment.setDistanceFromLastStopMeter(distTime.getMeters());

		if (ctx != null)
			ctx.terminationCause = ForcedSolutionTerminationCause.Normal;
		return s;
	}

	/**
	 * Cost and distance are both road meters, so the algorithm minimises distance; travel time in
	 * seconds is what the time windows are checked against. Coordinate X holds latitude and Y
	 * longitude, matching loc and locC.
	 */
	private VehicleRoutingTransportCosts measurer = new AbstractForwardVehicleRoutingTransportCosts() {
		@Override
		public double getTransportCost(Location from, Location to, double departureTime, Driver driver, Vehicle vehicle) {
			return distTimeOf(from, to).getMeters();
		}

		@Override
		public double getDistance(Location from, Location to, double departureTime, Vehicle vehicle) {
			return distTimeOf(from, to).getMeters();
		}

		@Override
		public double getTransportTime(Location from, Location to, double departureTime, Driver driver, Vehicle vehicle) {
			return distTimeOf(from, to).getSeconds();
		}

		private DistTime distTimeOf(Location from, Location to) {
			double fromLat = from.getCoordinate().getX();
			double fromLng = from.getCoordinate().getY();
			double toLat = to.getCoordinate().getX();
			double toLng = to.getCoordinate().getY();
			return ghm.distTime(fromLat, fromLng, toLat, toLng);
		}
	};

	/**
	 * Builds a single-vehicle problem in which all times are epoch seconds, and fills idToStop
	 * with every stop so packageSolution can map activities back; a stop whose id repeats replaces
	 * the earlier entry.
	 */
	private VehicleRoutingProblem poseProblem(Solution s, Map<String, Stop> idToStop) {
		VehicleType vehicleType = VehicleTypeImpl.Builder.newInstance("V").build();

		VehicleImpl vehicle = VehicleImpl.Builder
				.newInstance("v")
				.setEarliestStart(s.getStartTime().getTime() / 1000.)
				.setStartLocation(locC(s.getStartCoords()))
				.setType(vehicleType)
				.setReturnToDepot(false)
				.build();

		VehicleRoutingProblem.Builder vrpBuilder = VehicleRoutingProblem.Builder.newInstance();
		vrpBuilder.addVehicle(vehicle);
		vrpBuilder.setFleetSize(VehicleRoutingProblem.FleetSize.FINITE);
		vrpBuilder.setRoutingCost(measurer);

		for (Task task : s.getTasks()) {
			Stop pickup = task.getPickup();
			Stop dropoff = task.getDropoff();
			if (pickup != null)
				idToStop.put(pickup.getId(), pickup);
			if (dropoff != null)
				idToStop.put(dropoff.getId(), dropoff);

			AbstractJob job;

			// A task with both stops becomes a Shipment, so its pickup and dropoff go on the same
			// route; a task with one stop becomes a Pickup or a Delivery.
			if (pickup != null && dropoff != null) {
				job = Shipment.Builder.newInstance(task.getId())
						.setPickupLocation(loc(pickup))
						.setPickupTimeWindow(tw(pickup))
						.setPickupServiceTime(pickup.getServiceTimeSec())
						.setDeliveryLocation(loc(dropoff))
						.setDeliveryTimeWindow(tw(dropoff))
						.setDeliveryServiceTime(dropoff.getServiceTimeSec())
						.build();
			}
			else if (pickup != null) {
				job = Pickup.Builder.newInstance(task.getId())
						.setLocation(loc(pickup))
						.setTimeWindow(tw(pickup))
						.setServiceTime(pickup.getServiceTimeSec())
						.build();
			}
			else if (dropoff != null) {
				job = Delivery.Builder.newInstance(task.getId())
						.setLocation(loc(dropoff))
						.setTimeWindow(tw(dropoff))
						.setServiceTime(dropoff.getServiceTimeSec())
						.build();
			}
			else {
				// Such a task never reaches jsprit, so it is absent from the unassigned ids
				// whenever a route exists.
				LOG.warning("ignoring task-id '" + task.getId() + "' as it has neither pickup nor dropoff");
				continue;
			}

			vrpBuilder.addJob(job);
		}

		return vrpBuilder.build();
	}

	/**
	 * Prints the chosen solution verbosely to standard output as a side effect.
	 */
	private VehicleRoutingProblemSolution solveProblem(VehicleRoutingProblem vrpProblem) {
		VehicleRoutingAlgorithm algorithm = new SchrimpfFactory().createAlgorithm(vrpProblem);
		Collection<VehicleRoutingProblemSolution> solutions = algorithm.searchSolutions();
		VehicleRoutingProblemSolution bestSolution = Solutions.bestOf(solutions);
		SolutionPrinter.print(vrpProblem, bestSolution, SolutionPrinter.Print.VERBOSE);
		return bestSolution;
	}

	private void packageSolution(VehicleRoutingProblemSolution vrpSolution, Solution s, Map<String, Stop> idToStop, double preTravelTimeSec, double preTravelDistanceMeter) {
		Iterator<VehicleRoute> routesIter = vrpSolution.getRoutes().iterator();
		// With no route, every task id is unassigned, including tasks skipped in poseProblem, and
		// totals and end time are left unset.
		if (!routesIter.hasNext()) {
			Set<String> unassignedTaskIds = new HashSet<>();
			for (Task task : s.getTasks())
				unassignedTaskIds.add(task.getId());
			s.setStopsOrder(new ArrayList<>());
			s.setUnassignedTaskIds(unassignedTaskIds);
			s.setSolutionScope(Solution.SolutionScope.None);
			return;
		}

		// There is only one vehicle, so only the first route is read.
		VehicleRoute vr = routesIter.next();
		List<TourActivity> activities = vr.getActivities();
		int order = 0;
		List<String> stopsOrder = new ArrayList<>(activities.size());

		Coords previousStop = s.getStartCoords();
		double totalServiceTimeSec = 0;
		double totalTravelTimeSec = preTravelTimeSec;
		double totalTravelDistanceMeter = preTravelDistanceMeter;

		for (TourActivity activity : activities) {
			StopAssignment sa = new StopAssignment();

			order++;
			sa.setOrder(order);
			// jsprit times are epoch seconds, so they are scaled back to milliseconds, with any
			// fraction of a millisecond truncated.
			sa.setArrival(new Date((long) (1000. * activity.getArrTime())));
			sa.setDeparture(new Date((long) (1000. * activity.getEndTime())));

			// Each activity's location id is the stop id set by loc, which gives the key into
			// idToStop.
			Stop stop = idToStop.get(activity.getLocation().getId());

			// Each leg is measured again from the previous stop, starting at s's start coords, so
			// the first leg in a forced run is zero-based from the forced stop itself.
			DistTime distTime = ghm.distTime(previousStop, stop);
			double seconds = distTime.getSeconds();
			double meters = distTime.getMeters();
			sa.setTravelTimeFromLastStopSec(seconds);
			sa.setDistanceFromLastStopMeter(meters);

			totalServiceTimeSec += stop.getServiceTimeSec();
			totalTravelTimeSec += seconds;
			totalTravelDistanceMeter += meters;

			stop.setAssignment(sa);
			stopsOrder.add(stop.getId());

			previousStop = stop;
		}

		s.setEndTime(new Date((long) (1000. * vr.getEnd().getArrTime())));
		Solution.Totals totals = new Solution.Totals();
		totals.setTotalTravelTimeSec(totalTravelTimeSec);
		totals.setTotalServiceTimeSec(totalServiceTimeSec);
		// Total time is travel plus service only; waiting for a window to open is not included, so
		// 1200 s of travel and 300 s of service give 1500 even when the route spans longer.
		totals.setTotalTimeSec(totalTravelTimeSec + totalServiceTimeSec);
		totals.setTotalTravelDistanceMeter(totalTravelDistanceMeter);
		s.setTotals(totals);
		s.setStopsOrder(stopsOrder);

		Collection<Job> unassignedJobs = vrpSolution.getUnassignedJobs();
		Set<String> unassignedTaskIds = new HashSet<>(unassignedJobs.size());
		for (Job job : unassignedJobs) {
			unassignedTaskIds.add(job.getId());
		}
		s.setUnassignedTaskIds(unassignedTaskIds);
		// The scope is Full only when jsprit left no job unassigned.
		s.setSolutionScope(unassignedTaskIds.size() == 0 ? Solution.SolutionScope.Full : Solution.SolutionScope.Partial);
	}

	/**
	 * Writes the generated ids into the caller's problem, so they stay stable across the copies
	 * made for each run.
	 */
	private void fixProblem(Problem problem) {
		for (Task task : problem.getTasks()) {
			Stop pickup = task.getPickup();
			if (pickup != null)
				ensureStopId(pickup);
			Stop dropoff = task.getDropoff();
			if (dropoff != null)
				ensureStopId(dropoff);
		}
	}

	private void ensureStopId(Stop stop) {
		if (stop.getId() == null || stop.getId().isEmpty())
			stop.setId(UUID.randomUUID().toString());
	}

	/**
	 * Builds a new Solution from what Cloner.cloneOf returns for the problem; every start change
	 * and stop assignment made by the solver is then written through this Solution.
	 */
	private Solution deepCopyOf(Problem problem) {
		return Solution.shallowCopy(new Solution(), Cloner.cloneOf(problem));
	}

	/**
	 * Carries the stop id so activities can be matched back; locC gives the vehicle start no id
	 * because it is never looked up.
	 */
	private Location loc(Stop s) {
		return Location.Builder.newInstance().setCoordinate(Coordinate.newInstance(s.getLat(), s.getLng())).setId(s.getId()).build();
	}

	private Location locC(Coords c) {
		return Location.Builder.newInstance().setCoordinate(Coordinate.newInstance(c.getLat(), c.getLng())).build();
	}

	/**
	 * Converts millisecond dates to epoch seconds, the unit used for the vehicle start and the
	 * transport times.
	 */
	private TimeWindow tw(Stop s) {
		return new TimeWindow(s.getNotBefore().getTime() / 1000., s.getNotAfter().getTime() / 1000.);
	}
}
