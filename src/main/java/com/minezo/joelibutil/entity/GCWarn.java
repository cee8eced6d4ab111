/*
 * Chainable Lombok data holder for a warning's reason, phenomenon and dump result, plus two lists
 * of image strings.
 */
package com.minezo.joelibutil.entity;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GCWarn {
	private String reason; //原因

	private String phenomenon;

	private String result; //dump日志结果

	private List<String> images;

	private List<String> fileImages; //文件
}
