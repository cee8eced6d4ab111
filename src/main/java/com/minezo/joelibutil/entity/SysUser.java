/*
 * A user row. It is Serializable, so it can be stored as Java serialized bytes. status, userType
 * and delFlag are string codes rather than booleans or enums: status 0 is normal and 1 disabled,
 * userType 0 is admin and 1 ordinary user, and delFlag 1 marks a logically deleted row.
 */
package com.minezo.joelibutil.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 用户表 t_sys_user
 */
@Data
@Accessors(chain = true)
public class SysUser implements Serializable {
    /**
     * Fixed serialVersionUID; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 602L;

    private String id;

    private String userName;

    private String nickName;

    private String password;

    private Date passwordExpireTime;

    /**
     * 0 正常 1 停用
     */
    private String status;

    private String email;

    private String phone;

    private String avatar;

    /**
     * 0 管理员 1 普通用户
     */
    private String userType;

    private String roleId;

    private Date lastLoginTime;

    private String createBy;

    private Date createTime;

    private String updateBy;

    private Date updateTime;

    /**
     * 0 存在 1 删除
     */
    private String delFlag;
}
