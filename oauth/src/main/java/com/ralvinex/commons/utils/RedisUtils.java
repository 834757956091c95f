/*
 * Holds one connection pool per JVM, built from config values on first use. Each method borrows a
 * connection, and try-with-resources returns it even when the command throws.
 */
package com.ralvinex.commons.utils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis操作，连接 log.redis.host / log.redis.port
 */
public class RedisUtils {
	private static final JedisPool POOL = new JedisPool(PropertiesUtil.getString("log.redis.host"),
			PropertiesUtil.getInt("log.redis.port"));

	public static String get(String key) {
		try (Jedis jedis = POOL.getResource()) {
			// Gives null when the key does not exist.
			return jedis.get(key);
		}
	}

	public static void setExpireTime(String key, int seconds) {
		try (Jedis jedis = POOL.getResource()) {
			jedis.expire(key, seconds);
		}
	}

	public static void delKey(String key) {
		try (Jedis jedis = POOL.getResource()) {
			jedis.del(key);
		}
	}
}
