/*
 * Registers an empty Spring bean named assertTool that implements AssertTool and adds no members.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.util.AssertTool;

import org.springframework.stereotype.Component;

@Component("assertTool")
public class AssertToolImpl implements AssertTool {
}
