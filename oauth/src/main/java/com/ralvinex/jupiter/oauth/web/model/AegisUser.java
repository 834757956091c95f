/*
 * Plain bean whose property names match the JSON keys TokenServer stores in Redis, so Gson can
 * read that JSON into it.
 */
package com.ralvinex.jupiter.oauth.web.model;

/**
 * 登录用户，令牌服务器返回并存入Redis
 */
public class AegisUser {
	private String userName;
	private String accessToken;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
