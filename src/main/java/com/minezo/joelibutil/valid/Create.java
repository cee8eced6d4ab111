/*
 * Declares an empty marker interface that has no methods and carries only its type.
 */
package com.minezo.joelibutil.valid;

public interface Create {
}
