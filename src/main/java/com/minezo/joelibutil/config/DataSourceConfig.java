/*
 * Makes MyBatis register every mapper interface in com.minezo.joelibutil.mapper as a bean.
 */
package com.minezo.joelibutil.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

@Configuration // 扫描接口
@MapperScan(basePackages = "com.minezo.joelibutil.mapper")
public class DataSourceConfig {
}
