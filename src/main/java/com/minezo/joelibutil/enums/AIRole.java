/*
 * Tags a party as an ordinary user (code 0) or the AI (code 1), read through getCode.
 */
package com.minezo.joelibutil.enums;

public enum AIRole {
    //普通用户
    PEOPLE(0),
    //AI角色
    AI(1),
    ;
    AIRole(int code){
        this.code = code;
    }
    private int code;

    public int getCode() {
        return code;
    }
}
