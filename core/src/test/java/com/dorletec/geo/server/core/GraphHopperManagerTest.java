package com.dorletec.geo.server.core;

import com.dorletec.geo.common.model.DistTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * On the shipped grid map (data/grid.osm), whose residential streets are driven at 30 km/h.
 */
class GraphHopperManagerTest {
	private static final double EARTH_RADIUS = 6_371_000;
	private final GraphHopperManager ghm = GraphHopperManager.getInstance();

	@Test
	void distanceAndTimeFollowTheStreets() {
		// Four blocks east along latitude 45, then four blocks north.
		DistTime distTime = ghm.distTime(45.0, 9.0, 45.008, 9.012);
		double east = EARTH_RADIUS * Math.toRadians(0.012) * Math.cos(Math.toRadians(45));
		double north = EARTH_RADIUS * Math.toRadians(0.008);
		assertEquals(east + north, distTime.getMeters(), 1);
		assertEquals((east + north) / (30 / 3.6), distTime.getSeconds(), 0.5);

		assertSame(distTime, ghm.distTime(45.0, 9.0, 45.008, 9.012));
	}

	@Test
	void pointOffTheMapFails() {
		Exception e = assertThrows(IllegalArgumentException.class, () -> ghm.distTime(0, 0, 45.0, 9.0));
		assertTrue(e.getMessage().contains("out of bounds"), e.getMessage());
	}
}
