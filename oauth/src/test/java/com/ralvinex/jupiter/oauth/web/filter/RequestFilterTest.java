/*
 * Drives RequestFilter with Spring mock requests against a live local Redis, the token server and
 * the license server. It checks redirects, JSON bodies, cookies, session state and stored tokens.
 * Helpers build plain, logged-in, licensed and AJAX requests, and loggedIn chains them so later
 * tests start from a real token.
 */
package com.ralvinex.jupiter.oauth.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvinex.commons.utils.BeanUtil;
import com.ralvinex.jupiter.oauth.web.service.TokenService;
import com.ralvinex.jupiter.web.license.LicenseManagerClientTest;
import com.ralvinex.stubs.TokenServer;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import redis.clients.jedis.Jedis;

/**
 * 通过项目自己的applicationContext.xml和RequestFilter走各个SSO流程，使用真实Redis和令牌服务器替身
 */
public class RequestFilterTest {
	private static final String COOKIE_NAME = "BDOS_ACCESSTOKEN";
	private static TokenService tokenService;
	private MockFilterChain chain;

	@BeforeClass
	@SuppressWarnings("resource")
	public static void start() throws Exception {
		// This must come first: building the context gives BeanUtil its context, and getBean on
		// the next line would fail without it.
		new ClassPathXmlApplicationContext("applicationContext.xml");
		tokenService = (TokenService) BeanUtil.getBean("tokenService");
		TokenServer.main(new String[0]);
		// Shared with LicenseManagerClientTest, whose guard starts the refusing license server
		// only once per JVM.
		LicenseManagerClientTest.startLicenseServer();
	}

	private static MockHttpServletRequest request(String path, String token) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", path);
		// The mock does not derive a servlet path from the request URI, so it is set explicitly.
		req.setServletPath(path);
		if (token != null) {
			req.setCookies(new Cookie(COOKIE_NAME, token));
		}
		return req;
	}

	/** 容器BASIC认证后的登录请求 */
	private static MockHttpServletRequest login(String userName) {
		MockHttpServletRequest req = request("/bdos-cas", null);
		req.setUserPrincipal(() -> userName);
		req.setRemoteUser(userName);
		return req;
	}

	/** 会话已通过license校验的登录请求 */
	private static MockHttpServletRequest licensedLogin(String userName) {
		MockHttpServletRequest req = login(userName);
		// With this flag the login is expected to skip the license check; without it, the refusing
		// server ends the login with status 420.
		req.getSession().setAttribute("license_access", true);
		return req;
	}

	private MockHttpServletResponse filter(MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse rep = new MockHttpServletResponse();
		// A new chain per call keeps chain.getRequest() null unless this very call let the request
		// through.
		chain = new MockFilterChain();
		new RequestFilter().doFilter(req, rep, chain);
		return rep;
	}

	private static JSONObject json(MockHttpServletResponse rep) throws Exception {
		return JSON.parseObject(rep.getContentAsString(StandardCharsets.UTF_8));
	}

	private static MockHttpServletRequest ajax(MockHttpServletRequest req) {
		// This header marks an AJAX call, for which the tests expect a JSON body with code, msg
		// and data instead of a redirect.
		req.addHeader("X-Requested-With", "XMLHttpRequest");
		return req;
	}

	/** 登录成功，返回写入Cookie的AccessToken */
	private String loggedIn(String userName) throws Exception {
		MockHttpServletResponse rep = filter(licensedLogin(userName));
		assertEquals("/", rep.getRedirectedUrl());
		return rep.getCookie(COOKIE_NAME).getValue();
	}

	@Test
	public void noLoginGoesToLoginUrl() throws Exception {
		assertEquals("/bdos-cas", filter(request("/", null)).getRedirectedUrl());
		JSONObject json = json(filter(ajax(request("/", null))));
		assertEquals("000401", json.getString("code"));
		assertEquals("token无效，请重新登录", json.getString("msg"));
		assertEquals("/bdos-cas", json.getString("data"));
	}

	@Test
	public void nologinPageAndInternalUrlsPassWithoutLogin() throws Exception {
		filter(request("/errorHadnlerController/nologin", null));
		assertNotNull(chain.getRequest());
		filter(request("/bdos-inter-use/data", null));
		assertNotNull(chain.getRequest());
		// A path that merely contains the internal name further on still needs a login, and this
		// fresh chain stays empty.
		assertEquals("/bdos-cas", filter(request("/docs/bdos-inter-use.html", null)).getRedirectedUrl());
		assertNull(chain.getRequest());
	}

	@Test
	public void loginStoresTheTokenAndTheUserInRedis() throws Exception {
		String token = loggedIn("admin");
		assertEquals("admin", tokenService.getUserByToken(token).getUserName());
	}

	@Test
	public void failedTokenAnswerSendsBackToLogin() throws Exception {
		// " ".trim() is empty, so the token server answers code 000001 with no data, and the
		// filter must send the user back to login.
		assertEquals("/bdos-cas", filter(licensedLogin(" ")).getRedirectedUrl());
		assertEquals("/bdos-cas", json(filter(ajax(licensedLogin(" ")))).getString("data"));
	}

	@Test
	public void refusedLicenseEndsLoginWith420() throws Exception {
		MockHttpServletRequest req = login("admin");
		MockHttpServletResponse rep = filter(req);
		assertEquals(420, rep.getStatus());
		assertEquals("系统license已失效，请联系管理员！", req.getAttribute("license_msg"));
		// The two attributes are the halves of LicenseManagerClientTest.VALID_TIME, split at the
		// comma.
		assertEquals("2026-01-01", req.getAttribute("startDate"));
		assertEquals("2026-06-30", req.getAttribute("endDate"));
		assertNull(rep.getCookie(COOKIE_NAME));
	}

	@Test
	public void validTokenPassesAndPushesItsExpiryOut() throws Exception {
		String token = loggedIn("admin");
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// The TTL is cut to 60 seconds so that a renewal by the next request can be seen;
			// TokenServer first stored it for 1800.
			jedis.expire(token, 60);
			filter(request("/page", token));
			assertNotNull(chain.getRequest());
			// A TTL over 1000 can only come from the filter renewing the expiry, since a 60-second
			// TTL just counts down.
			assertTrue(jedis.ttl(token) > 1000);
		}
		assertEquals("/", filter(request("/bdos-cas", token)).getRedirectedUrl());
	}

	@Test
	public void unknownTokenLogsOut() throws Exception {
		MockHttpServletResponse rep = filter(request("/page", "unknown"));
		assertEquals("/bdos-cas", rep.getRedirectedUrl());
		assertEquals(0, rep.getCookie(COOKIE_NAME).getMaxAge());
		assertNull(chain.getRequest());
		assertEquals("/bdos-cas", json(filter(ajax(request("/page", "unknown")))).getString("data"));
	}

	@Test
	public void logoutDeletesSessionTokenAndCookie() throws Exception {
		String token = loggedIn("admin");
		MockHttpServletRequest req = request("/bdos-logout", token);
		// The session is taken before filtering so the test can check that same object was
		// invalidated.
		MockHttpSession session = (MockHttpSession) req.getSession();
		MockHttpServletResponse rep = filter(req);
		assertEquals("/bdos-cas", rep.getRedirectedUrl());
		assertTrue(session.isInvalid());
		assertNull(tokenService.getUserByToken(token));
		assertEquals(0, rep.getCookie(COOKIE_NAME).getMaxAge());
	}

	@Test
	public void getUserPrefersTheTokenParameterOverTheCookie() throws Exception {
		String admin = loggedIn("admin");
		MockHttpServletRequest req = request("/page", admin);
		assertEquals("admin", tokenService.getUser(req).getUserName());
		// The parameter now names a different user than the cookie, so getting "guest" shows the
		// parameter wins.
		req.setParameter("token", loggedIn("guest"));
		assertEquals("guest", tokenService.getUser(req).getUserName());
		assertNull(tokenService.getUser(request("/page", "unknown")));
	}
}
