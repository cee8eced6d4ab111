/*
 * Serializable, chainable Lombok data holder pairing a thread id with its CPU time and user time.
 */
package com.minezo.joelibutil.entity;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CustomThreadInfo implements Serializable {
	private static final long serialVersionUID = 1013L;

	private long threadId;

	private long cpuTime;

	private long userTime;
}
