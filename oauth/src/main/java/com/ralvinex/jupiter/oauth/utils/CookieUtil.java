/*
 * Looks up request cookies by name and writes cookies with path "/". A cookie is deleted by
 * overwriting it with an empty value and max age 0.
 */
package com.ralvinex.jupiter.oauth.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtil {

	public static Cookie getCookieByName(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		// getCookies gives null, not an empty array, when the request carries no cookies.
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first cookie with the name wins; name.equals means a null name throws.
				if (name.equals(cookie.getName())) {
					return cookie;
				}
			}
		}
		return null;
	}

	public static String getTokenByCookie(HttpServletRequest request, String name) {
		Cookie cookie = getCookieByName(request, name);
		return cookie == null ? null : cookie.getValue();
	}

	public static void addCookie(HttpServletResponse response, String name, String value) {
		// Max age -1 makes a session cookie that the browser drops when it closes.
		addCookie(response, name, value, -1);
	}

	/**
	 * 删除Cookie：同名、同路径、有效期为0
	 */
	public static void delCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		addCookie(response, name, "", 0);
	}

	private static void addCookie(HttpServletResponse response, String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		// A delete only reaches a cookie with the same path, so every cookie written here uses
		// "/".
		cookie.setPath("/");
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}
}
