/*
 * The static block runs once, when the class is first used, and reads the file as UTF-8; the
 * getters trim what it holds.
 */
package com.ralvinex.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 读取classpath下的config.properties，只加载一次
 */
public class PropertiesUtil {
	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream("config.properties")) {
			PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Failing here aborts class initialization, so every later use of the class fails too.
			throw new IllegalStateException("config.properties 读取失败", e);
		}
	}

	/**
	 * @return 配置值，没有该配置时为null
	 */
	public static String getString(String key) {
		String value = PROPERTIES.getProperty(key);
		// Surrounding spaces are dropped, so a stored "6379 " is returned as "6379".
		return value == null ? null : value.trim();
	}

	public static int getInt(String key) {
		// A missing key passes null to parseInt, which throws NumberFormatException, as a
		// non-numeric value does.
		return Integer.parseInt(getString(key));
	}

	public static String getURL(String key) {
		return getString(key);
	}
}
