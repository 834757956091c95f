/*
 * Converts objects to and from JSON through one shared Gson instance, which is thread-safe.
 */
package com.ralvinex.commons.utils;

import com.google.gson.Gson;

public class GsonUtil {
	private static final Gson GSON = new Gson();

	public static String beanToJson(Object bean) {
		return GSON.toJson(bean);
	}

	public static <T> T jsonToBean(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}
}
