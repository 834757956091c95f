/*
 * Resolves access tokens against Redis, where each token key holds an AegisUser as JSON. A token
 * counts as valid while its key has a value, and each successful check resets the key's expiry to
 * tokenExpireTime seconds. Users are read by token or from a request, and every exception is
 * caught and printed, so callers only see false or null.
 */
package com.ralvinex.jupiter.oauth.web.service.impl;

import com.ralvinex.commons.utils.GsonUtil;
import com.ralvinex.commons.utils.PropertiesUtil;
import com.ralvinex.commons.utils.RedisUtils;
import com.ralvinex.jupiter.oauth.utils.CookieUtil;
import com.ralvinex.jupiter.oauth.web.model.AegisUser;
import com.ralvinex.jupiter.oauth.web.service.TokenService;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("tokenService")
@Transactional
public class TokenServiceImpl implements TokenService {

    // get Logger
    private final Log logger = LogFactory.getLog(TokenServiceImpl.class);
    public static  int tokenExpireTime = 1800;//过期缓存时间
    private static String COOKIE_NAME = "BDOS_ACCESSTOKEN";
    static {
       // The 1800-second default stays when the property is blank or the literal text "null".
       String times = PropertiesUtil.getString("token.expire.time");
        if(StringUtils.isNotBlank(times) && !StringUtils.equals("null",times)){
            tokenExpireTime = Integer.parseInt(times);
        }
    }
    
	@Override
	public boolean checkToken(String token) {
		try {
		    String value = RedisUtils.get(token);
		    // the token and the cached user data are kept out of the log
		    logger.debug("[token found:"+(value!=null)+",redis host:"+PropertiesUtil.getString("log.redis.host"));
			// An empty token or a missing key gives false; otherwise the expiry refresh below
			// means a token lapses only after tokenExpireTime seconds without a successful check.
			if(StringUtils.isEmpty(token) || RedisUtils.get(token)==null){
				return false;
			}
			// 成功 更新时间
            RedisUtils.setExpireTime(token, tokenExpireTime);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void removeToken(String token) {
		try {
			
			// Once the key is deleted, checkToken and the user lookups treat the token as absent.
			RedisUtils.delKey(token);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike checkToken, this lookup leaves the key's expiry unchanged.
	 */
	public AegisUser getUserByToken(String token){
		try {
			String userStr = RedisUtils.get(token);
			if(StringUtils.isEmpty(userStr)){
				return null;
			}
			return GsonUtil.jsonToBean(userStr, AegisUser.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public AegisUser getUser(HttpServletRequest request) {
		try {
				String accessToken;
				// A non-blank "token" request parameter wins over the BDOS_ACCESSTOKEN cookie.
				if(StringUtils.isNotBlank(request.getParameter("token"))){
					accessToken = request.getParameter("token");
				}else{
					accessToken = CookieUtil.getTokenByCookie(request, COOKIE_NAME);
				}
	    	if(StringUtils.isEmpty(accessToken)){
	    		return null;
	    	}
			String userStr = RedisUtils.get(accessToken);
			if(StringUtils.isEmpty(userStr)){
				return null;
			}
			return GsonUtil.jsonToBean(userStr, AegisUser.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
