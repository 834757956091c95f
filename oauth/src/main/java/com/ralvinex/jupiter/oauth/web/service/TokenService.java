package com.ralvinex.jupiter.oauth.web.service;

import com.ralvinex.jupiter.oauth.web.model.AegisUser;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * 用户凭证服务类
 *
 */
public interface TokenService {

    /**
     * 检查用户凭证是否有效
     * 
     * @param accessToken 凭证
     * @return 有效返回true,无效返回false
     */
    boolean checkToken(String accessToken);

    /**
     * 删除用户凭证
     * 
     * @param accessToken 凭证
     */
    void removeToken(String accessToken);
    
    /**
     * 通过AccessToken获取AegisUser
     * 
     * @param accessToken 凭证
     * @return 用户信息
     */
    AegisUser getUserByToken(String accessToken);
    
    /**
     * 通过request获取AegisUser
     * 
     * @param request 请求
     * @return 用户信息
     */
    AegisUser getUser(HttpServletRequest request);


}
