package com.minezo.joelibutil.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @description : 初始化系统常量
 */
@ConfigurationProperties("common.register")
@Data
public class RegisterProperties {

    /**
     * 默认的注册邀请码
     */
    private String defaultInvitedCode = "$23nn";


    /**
     * 默认给予的角色
     */
    private String defaultRoleId = "-1";


    /**
     * 默认的邀请人
     */
    private String defaultCreatedId = "1792822890089938944";

}
