/*
 * Reads the current user's id from Spring Security's thread-bound context, answering null when
 * there is no authentication or its principal is not a LoginUser.
 */
package com.minezo.joelibutil.util.orign;

import com.minezo.joelibutil.entity.LoginUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 当前登录用户
 */
public class UserUtil {
    private UserUtil() {
    }

    /**
     * @return 当前登录用户的id, 未登录时为 null
     */
    public static String getUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The instanceof test also turns away anonymous or other principal types before the cast
        // below.
        if (authentication == null || !(authentication.getPrincipal() instanceof LoginUser)) {
            return null;
        }
        return ((LoginUser) authentication.getPrincipal()).getSysUser().getId();
    }
}
