/*
 * Chainable Lombok data holder of string ids and names for a thread, a lock, and that lock's
 * owner.
 */
package com.minezo.joelibutil.entity;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DeadLockWarn {
	private String threadId;

	private String threadName;

	private String lockName;

	private String lockOwnerId;

	private String lockOwnerName;
}
