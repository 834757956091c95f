/*
 * Holds the login, logout and index URLs as shared static state, read once from properties when
 * the class loads; the request filter uses them as redirect targets and as the data of its JSON
 * replies.
 */
package com.ralvinex.jupiter.oauth.utils;

import com.ralvinex.commons.utils.PropertiesUtil;

import org.apache.commons.lang.StringUtils;

public class FilterUtil{

	private static String loginUrl;
	private static String logoutUrl;
	private static String indexUrl;
	
	static{
		//登录URL
		if(StringUtils.isEmpty(loginUrl)){
			loginUrl = PropertiesUtil.getString("login.url");
		}
		
		//登出URL
		if(StringUtils.isEmpty(logoutUrl)){
			logoutUrl = PropertiesUtil.getString("logout.url");
		}
		
		//首页URL
		if(StringUtils.isEmpty(indexUrl)){
			indexUrl = PropertiesUtil.getString("index.url");
		}
		
	}
	
	public static String getLoginUrl() {
		return loginUrl;
	}
	/**
	 * The fields are static, so each setter changes the value every later caller of the getter
	 * sees.
	 */
	public static void setLoginUrl(String loginUrl) {
		FilterUtil.loginUrl = loginUrl;
	}
	public static String getLogoutUrl() {
		return logoutUrl;
	}
	public static void setLogoutUrl(String logoutUrl) {
		FilterUtil.logoutUrl = logoutUrl;
	}
	public static String getIndexUrl() {
		return indexUrl;
	}
	public static void setIndexUrl(String indexUrl) {
		FilterUtil.indexUrl = indexUrl;
	}
	
	
}
