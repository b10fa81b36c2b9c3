package com.dorletec.geo.server.util;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

public class Cloner {
	/**
	 * Deep copy through serialization: the copy shares no object with the original.
	 */
	public static <T extends Serializable> T cloneOf(T object) {
		return SerializationUtils.clone(object);
	}
}
