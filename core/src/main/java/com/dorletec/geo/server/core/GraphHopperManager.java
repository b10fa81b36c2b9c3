/*
 * Lazily builds one shared GraphHopper router for car routing and answers distance and time
 * queries between coordinate pairs. The first getInstance call runs the constructor, which
 * configures the router and imports or loads the graph before any query can run. distTime looks in
 * the DistTimeMatrix first. On a miss it routes with the "car" profile, converts the result to
 * meters and seconds, and stores it. getInstance and the four-double distTime are synchronized, so
 * the router and the cache are used by one thread at a time. A failed route throws
 * IllegalArgumentException and caches nothing.
 */
package com.dorletec.geo.server.core;

import com.dorletec.geo.common.model.Coords;
import com.dorletec.geo.common.model.DistTime;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.ResponsePath;
import com.graphhopper.config.Profile;
import com.graphhopper.util.GHUtility;

import java.util.logging.Logger;

/**
 * Road distance and time by car, computed by GraphHopper on the OpenStreetMap file named by the
 * system property geo.osmFile. The graph is built once into the folder geo.graphFolder
 * (default graph-cache) and loaded from there afterwards. Answers are cached in a DistTimeMatrix.
 */
public class GraphHopperManager {
	private static final Logger LOG = Logger.getLogger(GraphHopperManager.class.getName());
	/**
	 * Set only inside the synchronized getInstance, so concurrent first callers still get a single
	 * instance.
	 */
	private static GraphHopperManager instance;

	private final GraphHopper hopper = new GraphHopper();
	private final DistTimeMatrix matrix = new DistTimeMatrix();

	private GraphHopperManager() {
		hopper.setOSMFile(System.getProperty("geo.osmFile"));
		hopper.setGraphHopperLocation(System.getProperty("geo.graphFolder", "graph-cache"));
		hopper.setEncodedValuesString("car_access, car_average_speed");
		hopper.setProfiles(new Profile("car").setCustomModel(GHUtility.loadCustomModelFromJar("car.json")));
		hopper.importOrLoad();
		LOG.info("GraphHopper graph ready in " + hopper.getGraphHopperLocation());
	}

	public static synchronized GraphHopperManager getInstance() {
		if (instance == null)
			instance = new GraphHopperManager();
		return instance;
	}

	public DistTime distTime(Coords from, Coords to) {
		return distTime(from.getLat(), from.getLng(), to.getLat(), to.getLng());
	}

	public synchronized DistTime distTime(double fromLat, double fromLng, double toLat, double toLng) {
		// A hit returns the stored DistTime object itself, which is why repeated queries with the
		// same four coordinates give the identical instance.
		DistTime distTime = matrix.get(fromLat, fromLng, toLat, toLng);
		if (distTime != null)
			return distTime;

		GHResponse rsp = hopper.route(new GHRequest(fromLat, fromLng, toLat, toLng).setProfile("car"));
		if (rsp.hasErrors())
			throw new IllegalArgumentException("No route from " + fromLat + "," + fromLng + " to " + toLat + "," + toLng + ": " + rsp.getErrors());

		ResponsePath path = rsp.getBest();
		distTime = new DistTime();
		distTime.setMeters(path.getDistance());
		// GraphHopper reports time in milliseconds, for example 53400 ms becomes 53.4 s.
		distTime.setSeconds(path.getTime() / 1000.0);
		matrix.put(fromLat, fromLng, toLat, toLng, distTime);
		return distTime;
	}
}
