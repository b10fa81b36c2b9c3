/*
 * Caches one DistTime per pair of points in four nested Trove maps keyed by exact double values of
 * origin latitude, origin longitude, destination latitude and destination longitude. get walks the
 * levels and returns null at the first missing one, while put creates any missing levels on the
 * way down.
 */
package com.dorletec.geo.server.core;

import com.dorletec.geo.common.model.DistTime;

import gnu.trove.map.hash.TDoubleObjectHashMap;

public class DistTimeMatrix {
	private TDoubleObjectHashMap<TDoubleObjectHashMap<TDoubleObjectHashMap<TDoubleObjectHashMap<DistTime>>>> data = new TDoubleObjectHashMap<>();

	public DistTimeMatrix() {
	}

	public DistTime get(double fromLat, double fromLng, double toLat, double toLng) {
		TDoubleObjectHashMap<TDoubleObjectHashMap<TDoubleObjectHashMap<DistTime>>> fLat = data.get(fromLat);
		if (fLat == null)
			return null;
		TDoubleObjectHashMap<TDoubleObjectHashMap<DistTime>> fLng = fLat.get(fromLng);
		if (fLng == null)
			return null;
		TDoubleObjectHashMap<DistTime> tLat = fLng.get(toLat);
		if (tLat == null)
			return null;
		return tLat.get(toLng);
	}

	public void put(double fromLat, double fromLng, double toLat, double toLng, DistTime distTime) {
		boolean created = false;
		TDoubleObjectHashMap<TDoubleObjectHashMap<TDoubleObjectHashMap<DistTime>>> fLat = data.get(fromLat);
		if (fLat == null) {
			data.put(fromLat, fLat = new TDoubleObjectHashMap<>());
			created = true;
		}
		// A level that was just created is still empty, so the lookup below it is skipped and a
		// new map is built directly.
		TDoubleObjectHashMap<TDoubleObjectHashMap<DistTime>> fLng = created ? null : fLat.get(fromLng);
		if (fLng == null) {
			fLat.put(fromLng, fLng = new TDoubleObjectHashMap<>());
			created = true;
		}
		TDoubleObjectHashMap<DistTime> tLat = created ? null : fLng.get(toLat);
		if (tLat == null) {
			fLng.put(toLat, tLat = new TDoubleObjectHashMap<>());
		}
		tLat.put(toLng, distTime);
	}

}
