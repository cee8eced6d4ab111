/*
 * Id and names of one user who may approve registrations.
 */
package com.minezo.joelibutil.vo;

import lombok.Data;

/**
 * 可以审核注册的人
 */
@Data
public class CheckPeopleVO {
    private String id;

    private String userName;

    private String nickName;
}
