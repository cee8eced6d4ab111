/*
 * Chainable Lombok data holder for one alert: id, cause, integer level, timestamp, and strings for
 * system, log link, contact, suggested resolution, source IP and metadata.
 */
package com.minezo.joelibutil.entity;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Warnings {
	private String id;

	/**
	 * 警告原因
	 */
	private String cause;

	/**
	 * 报警级别
	 */
	private Integer level;

	/**
	 * 时间
	 */
	private Date timestamp;

	/**
	 * 系统名
	 */
	private String systemName;

	/**
	 * 日志链接
	 */
	private String logLink;

	/**
	 * 责任联系人
	 */
	private String contactInfo;

	/**
	 * 解决方案建议。
	 */
	private String resolutionSuggestion;

	/**
	 * 来源IP
	 */
	private String sourceIp;

	/**
	 * 告警对象的真实信息
	 */
	private String metadata;
}
