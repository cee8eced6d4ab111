/*
 * Email and bound id carried by a request to cancel a binding.
 */
package com.minezo.joelibutil.vo;

import lombok.Data;

@Data
public class CancelBoundVO {
    private String email;

    /**
     * 绑定密码
     */
    private String boundId;
}
