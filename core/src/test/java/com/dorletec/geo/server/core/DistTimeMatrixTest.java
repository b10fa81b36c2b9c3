/*
 * Checks that DistTimeMatrix keys on all four coordinates: each stored entry changes one
 * coordinate, and each lookup that differs from every stored key in one coordinate finds nothing.
 */
package com.dorletec.geo.server.core;

import com.dorletec.geo.common.model.DistTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DistTimeMatrixTest {
	@Test
	void keysDifferingInOneCoordinateStayApart() {
		DistTimeMatrix matrix = new DistTimeMatrix();
		DistTime a = new DistTime();
		DistTime b = new DistTime();
		matrix.put(1, 2, 3, 4, a);
		matrix.put(1, 2, 3, 5, b);
		matrix.put(1, 2, 6, 4, b);
		matrix.put(1, 7, 3, 4, b);
		matrix.put(8, 2, 3, 4, b);

		assertSame(a, matrix.get(1, 2, 3, 4));
		assertSame(b, matrix.get(1, 2, 3, 5));
		assertSame(b, matrix.get(1, 7, 3, 4));
		// 9 never appears in any stored key, so a partial match on the other three coordinates
		// must not return a value.
		assertNull(matrix.get(1, 9, 3, 4));
		assertNull(matrix.get(1, 2, 3, 6));
		assertNull(matrix.get(1, 2, 9, 4));
		assertNull(matrix.get(9, 2, 3, 4));
	}
}
