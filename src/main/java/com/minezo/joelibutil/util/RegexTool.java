package com.minezo.joelibutil.util;

/**
 * 正则规则验证器
 */
public interface RegexTool {

    /**
     * 自定义正则校验 验证并获得结果
     * @return true 成功 false 失败
     */
    Boolean customMatch(String regex, String context);

    /**
     * 校验Email 结果
     * @return true 成功 false 失败
     */
    Boolean matchEmail(String context);

    /**
     * 校验URL 结果
     * @return true 成功 false 失败
     */
    Boolean matchURL(String context);

    /**
     * 校验username 结果
     * @return true 成功 false 失败
     */
    Boolean matchUsername(String context);

    /**
     * 校验password 结果
     * @return true 成功 false 失败
     */
    Boolean matchPassword(String context);

    /**
     * 校验Datetime 结果
     * @return true 成功 false 失败
     */
    Boolean matchDatetime(String context);

    /**
     * 校验Int 结果
     * @return true 成功 false 失败
     */
    Boolean matchInt(String context);

    /**
     * 校验Double 结果
     * @return true 成功 false 失败
     */
    Boolean matchDouble(String context);

    /**
     * 校验IdCard 结果
     * @return true 成功 false 失败
     */
    Boolean matchIdCard(String context);

    /**
     * 校验Ip 结果
     * @return true 成功 false 失败
     */
    Boolean matchIp(String context);
}
