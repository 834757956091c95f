/*
 * Guards each request with SSO login state. An error path and an internal-use prefix pass through,
 * and requests with neither a user principal nor the token cookie go to the login URL. A logged-in
 * principal without the cookie first passes a license check, which is cached in the session, then
 * gets an access token over HTTP, stored as a cookie. Later requests have that token checked
 * through TokenService, and Ajax requests get JSON instead of redirects.
 */
package com.ralvinex.jupiter.oauth.web.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvinex.commons.utils.BeanUtil;
import com.ralvinex.commons.utils.GsonUtil;
import com.ralvinex.commons.utils.PropertiesUtil;
import com.ralvinex.jupiter.oauth.utils.CookieUtil;
import com.ralvinex.jupiter.oauth.utils.FilterUtil;
import com.ralvinex.jupiter.oauth.utils.HttpClientUtils;
import com.ralvinex.jupiter.oauth.web.model.AegisUser;
import com.ralvinex.jupiter.oauth.web.service.TokenService;
import com.ralvinex.jupiter.web.license.LicenseManagerClient;
import com.bfd.bdos.common.result.Result;
import com.bfd.bdos.common.result.ResultEnum;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SSO服务端拦截器
 */
public class RequestFilter implements Filter {
	private static final Log logger = LogFactory.getLog(RequestFilter.class);
	
	private static String COOKIE_NAME = "BDOS_ACCESSTOKEN";
	// SSO登录验证地址
	private static String TOKEN_URL = PropertiesUtil.getURL("token.url");
	//内部用于判断是否多模块开发时内部使用多模块间免登陆，若是不能做自动跳转
	private static String BDOS_INTER_USE = PropertiesUtil.getString("internal.use");
	//license 校验的ip和端口
    private static String LICENSE_IP = PropertiesUtil.getString("license_server_ip");
    private static int LICENSE_PORT = PropertiesUtil.getInt("license_server_port");

	/**
	 * Reassigned from the Spring context on each doFilter pass and shared by all requests through
	 * this instance; logOut reads it, so it is set only once doFilter has done that lookup.
	 */
	private TokenService tokenService = null;
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse rep = (HttpServletResponse) response;
		//获取URL，不拼接请求参数
		String url = req.getServletPath();
		//获取上下文路径，末尾不带/
		String pre = req.getContextPath();
		logger.debug("url = " + url);
		//判断是否是Ajax请求
		boolean ajaxReq = false;
		try {
			if(url.contains("/errorHadnlerController/nologin")){
				chain.doFilter(request, response);
				return;
			}
			// Any non-blank X-Requested-With value counts as Ajax; such requests get a JSON body
			// carrying the target URL rather than a redirect.
			String requestType = req.getHeader("X-Requested-With");
			if(StringUtils.isNotBlank(requestType)){
				ajaxReq = true;
			}
			// A slash on both sides matches whole path segments: with internal.use set to dev,
			// /dev and /dev/x pass unchecked, /devtools does not.
			if(StringUtils.startsWith(url + "/", "/" + BDOS_INTER_USE + "/")) {
				chain.doFilter(request, response);
				return;
			}
			if(null==pre || "".equals(pre)){
				pre = FilterUtil.getIndexUrl();
			}
			// 从Spring上下文获取TokenService
			tokenService = (TokenService) BeanUtil.getBean("tokenService");
			// 获取当前登录用户
			Principal principal = req.getUserPrincipal();
			// 获取自己设置的Cookie信息
			Cookie cookie = CookieUtil.getCookieByName(req, COOKIE_NAME);
			// 1、登录用户与自定义Cookie都没有信息，没有登录，跳转到登录页面
			if ((principal == null || req.getRemoteUser() == null)
					&& cookie == null) {
				// 如果是Ajax请求，返回JSON结果
				if(ajaxReq){
					setResponse(rep,ResultEnum.TOKEN_INVAILD.getCode(), ResultEnum.TOKEN_INVAILD.getMsg(),FilterUtil.getLoginUrl());
					return;
				}else{
					rep.sendRedirect(FilterUtil.getLoginUrl());
					return;
				}
			}
			// 2、如果是登出页面，跳转到登出页面
			if (StringUtils.equals(url, "/bdos-logout")) {
				// Session and token are cleared before the reply, so the logout URL is reached
				// without a usable token.
				logOut(req, rep, cookie);
				// 如果是Ajax请求，返回JSON结果
				if(ajaxReq){
					setResponse(rep,ResultEnum.TOKEN_INVAILD.getCode(), ResultEnum.TOKEN_INVAILD.getMsg(),FilterUtil.getLogoutUrl());
					return;
				}else{
					rep.sendRedirect(FilterUtil.getLogoutUrl());
					return;
				}
			}
			//3，进行license校验
            System.out.println("license-filter url==="+url);
            //1)若是登陆，不是登出退出，校验license
			if ((StringUtils.equals(url, "/bdos-cas")&& cookie == null)
			      ||(principal!=null && cookie == null)) {
				// Only this first-login branch consults the license server; a result of 1 stops
				// the request with status 420 before any token is fetched.
				int licenseResult = licenseFilter(request , response);
				if(licenseResult == 1){
					rep.sendError(420, "license 校验失败");
					return;
				}
				// 3、如果是登录页面，通过登录用户名获取AegisUser做SSO登录
				String userName = principal.getName();
				// 拼接请求参数
				Map<String , String> map = new HashMap<String , String>();
				// principal cannot be null here: with no cookie, a null principal or remote user
				// already returned in step 1.
				map.put("userName", userName);
				// The token service is asked for the user's record by name; a blank reply sends
				// the user back to login.
				String result = HttpClientUtils.httpGet(TOKEN_URL, map);
				logger.debug("url:" + TOKEN_URL + "?userName=" + userName + ", result:" + result);
				if(StringUtils.isNotBlank(result)){
					JSONObject json = JSON.parseObject(result);
					// Success needs code 000000 and a data object; a reply without a code field
					// throws on toString, which the catch turns into a login redirect.
					if(StringUtils.equals("000000", json.get("code").toString()) && json.get("data") != null){
						AegisUser user = JSON.parseObject(json.get("data").toString(), AegisUser.class);
						// 登录成功，将AccessToken写入响应中的Cookie
						CookieUtil.addCookie(rep, COOKIE_NAME, user.getAccessToken());
						// Redirecting to pre makes the browser return with the new cookie, which
						// then goes through the token check below.
						rep.sendRedirect(pre);
						return;
					}else{
						// 没有获取AccessToken，重定向登陆页面
						// 如果是Ajax请求，返回JSON结果
						if(ajaxReq){
							setResponse(rep,ResultEnum.TOKEN_INVAILD.getCode(), 
							ResultEnum.TOKEN_INVAILD.getMsg(),FilterUtil.getLoginUrl());
							return;
						}else{
							rep.sendRedirect(FilterUtil.getLoginUrl());
							return;
						}	
					}
				}else{
					// 没有获取AccessToken，重定向登陆页面
					// 如果是Ajax请求，返回JSON结果
					if(ajaxReq){
						setResponse(rep,ResultEnum.TOKEN_INVAILD.getCode(), 
						ResultEnum.TOKEN_INVAILD.getMsg(),FilterUtil.getLoginUrl());
						return;
					}else{
						rep.sendRedirect(FilterUtil.getLoginUrl());
						return;
					}
				}
			}
			//4，对token校验、
			else if (cookie != null && StringUtils.isNotBlank(cookie.getValue())) {
				// 4.1、Cookie中有AccessToken凭证；判断凭证是否有效
				String token = cookie.getValue();
				// Every request with a non-blank cookie value is checked here; false sends
				// non-Ajax requests through logOut to the logout URL.
				boolean flag = tokenService.checkToken(token);
				// 凭证超时，重新登录
				if (!flag) {
					logger.debug("Token is illegal. The url redirect to " + FilterUtil.getLogoutUrl());
					// 如果是Ajax请求，返回JSON结果
					if(ajaxReq){
						setResponse(rep,ResultEnum.TOKEN_INVAILD.getCode(), ResultEnum.TOKEN_INVAILD.getMsg(),FilterUtil.getLogoutUrl());
						return;
					}else{
						logOut(req, rep, cookie);
						rep.sendRedirect(FilterUtil.getLogoutUrl());
						return;
					}	
				}
				//5，如果是cas登录地址，就做跳转到主页
				if (StringUtils.equals(url, "/bdos-cas")) {
					//登陆成功,只是保存token，做跳转到主页
					rep.sendRedirect(pre);
					// A valid token on the login address needs no further work, so the user goes
					// to pre.
					return;
				}						
		   } 
		   // 登陆成功，进行访问
		   chain.doFilter(request, response);
		   return;
		} catch (Exception e) {
			// Any exception, including one from further down the chain, ends in a redirect to the
			// login URL.
			e.printStackTrace();
			rep.sendRedirect(FilterUtil.getLoginUrl());
			return;
		}
	}
	
	/**
	 * getSession(false) avoids creating a session just to end it; the token is removed from
	 * TokenService before its cookie is deleted.
	 */
	public void logOut(HttpServletRequest req , HttpServletResponse rep , Cookie cookie)throws Exception {
		// 1、清空Session
		HttpSession session = req.getSession(false);
		if (session != null) {
			session.removeAttribute("_const_cas_assertion_");
			session.invalidate();
		}
		// 删除AccessToken
		if (cookie != null) {
			// 2、清空AccessToken缓存及Cookie
			String token = cookie.getValue();
			if (token != null) {
				tokenService.removeToken(token);
			}
			CookieUtil.delCookie(req , rep , COOKIE_NAME);
		}
	}
	
	/**
	 * Writes a Result of code, message and data as UTF-8 JSON; no status is set, so the default
	 * status stays.
	 */
	public void setResponse(ServletResponse response , String code , String msg , String data) throws Exception{
		ServletOutputStream writer = response.getOutputStream();
		response.setContentType("text/JSON;charset=UTF-8");
		Result<Object> result = new Result<Object>();
		result.setCode(code);
		result.setMsg(msg);
		result.setData(data);
		String resultStr = GsonUtil.beanToJson(result);
		writer.write(resultStr.getBytes("UTF-8"));
	}

	@Override
	public void destroy() {
	}

	/**
	 * 进行license校验
	 * 
	 * @param request
	 * @param response
	 * @return 校验失败返回1，否则返回0
	 * @throws IOException
	 * @throws ServletException
	 */
	public int licenseFilter(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {

		// 0 means pass. A session flag set after a successful validate lets later calls in that
		// session skip the license server; getSession() here creates a session if none exists.
		int result = 0;
		HttpServletRequest req = (HttpServletRequest) request;
		System.out.println("LicenseFilter==>  license filter ");
		boolean license_access = false; // 已经校验过的客户端无需再收校验license
		System.out.println("LicenseFilter==>  license_access:"
				+ req.getSession().getAttribute("license_access"));
		if (req.getSession().getAttribute("license_access") != null) {
			license_access = (Boolean) req.getSession().getAttribute(
					"license_access");
		}

		if (!license_access) {

			String uri = req.getRequestURI();
			uri = filterSessionId(uri);
			System.out.println("请求路径：" + uri);
			if (StringUtils.isNotEmpty(uri)) {
				LicenseManagerClient clent = new LicenseManagerClient(LICENSE_IP, LICENSE_PORT);
				int status = clent.validate();
				System.out.println("LicenseFilter==>  license status " + status);
				// Every non-zero status fails with 1, including values outside 1 to 5, which set
				// no message.
				if (status != 0) {
					if (status == 1) {
						String validateTime = clent.validateTime();

						String startDate = "";
						String endDate = "";
						if (StringUtils.isNotEmpty(validateTime)) {
							String[] dates = validateTime.split(",");
							// Only exactly two comma-separated parts fill the dates: start,end
							// gives both, while a,b,c leaves both empty.
							if (dates != null && dates.length == 2) {
								startDate = dates[0];
								endDate = dates[1];
							}
						}
						req.setAttribute("license_msg", "系统license已失效，请联系管理员！");
						req.setAttribute("startDate", startDate);
						req.setAttribute("endDate", endDate);
					} else if (status == 2) {
						req.setAttribute("license_msg",  "license 服务异常，请联系管理员！");
					} else if (status == 3) {
						req.setAttribute("license_msg",  "license 校验失败！");
					} else if (status == 4) {
						req.setAttribute("license_msg",  "获取本机信息失败，请联系管理员！");
					} else if (status == 5) {
						req.setAttribute("license_msg", "服务器未授权，请联系管理员！");
					}

					result = 1;
				} else {
					// Success is recorded only here, so a failed session is checked again on its
					// next first-login request.
					req.getSession().setAttribute("license_access", true);
				}

			}
		}

		return result;
	}

	/**
	 * Cuts at the first semicolon: /app/bdos-cas;jsessionid=AB becomes /app/bdos-cas, so the
	 * emptiness check sees the bare path.
	 */
	private String filterSessionId(String uri) {
		if (uri.contains(";")) {
			uri = uri.substring(0, uri.indexOf(";"));
		}
		return uri;
	}
}
