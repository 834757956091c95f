/*
 * main returns once the server starts, as the JDK HttpServer runs on its own thread. The handler
 * accepts any HTTP method, opens a new Redis connection per request, and the last userName pair in
 * a query wins.
 */
package com.ralvinex.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * 替身（stand-in）：SSO令牌服务器的本地替身，不是真实的登录服务。
 * GET /token?userName=X 生成随机令牌，把 {"userName","accessToken"} 以JSON存入Redis（1800秒过期），
 * 返回 {"code":"000000","msg":...,"data":{...}}；userName为空时返回其他code，不带data。
 * 参数：[端口，默认8081] [Redis主机，默认127.0.0.1] [Redis端口，默认6379]
 */
public class TokenServer {
	private static final int EXPIRE_SECONDS = 1800;
	private static final Gson GSON = new Gson();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		String redisHost = args.length > 1 ? args[1] : "127.0.0.1";
		int redisPort = args.length > 2 ? Integer.parseInt(args[2]) : 6379;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/token", exchange -> handle(exchange, redisHost, redisPort));
		server.start();
		System.out.println("token server stand-in on http://127.0.0.1:" + port + "/token");
	}

	private static void handle(HttpExchange exchange, String redisHost, int redisPort) throws IOException {
		String userName = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("userName=")) {
				userName = URLDecoder.decode(pair.substring("userName=".length()), "UTF-8");
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		if (userName == null || userName.trim().isEmpty()) {
			result.put("code", "000001");
			result.put("msg", "userName为空");
		} else {
			Map<String, String> user = new HashMap<String, String>();
			user.put("userName", userName);
			user.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
			try (Jedis jedis = new Jedis(redisHost, redisPort)) {
				jedis.setex(user.get("accessToken"), EXPIRE_SECONDS, GSON.toJson(user));
			}
			result.put("code", "000000");
			result.put("msg", "成功");
			result.put("data", user);
		}
		byte[] body = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
