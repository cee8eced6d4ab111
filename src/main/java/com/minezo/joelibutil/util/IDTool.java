/*
 * Declares three String id generators: two snowflake-based variants and one based on UUID.
 */
package com.minezo.joelibutil.util;

public interface IDTool {

    String getIdFromSnowFlakeBaseOnSingle();

    String getIdFromSnowFlakeBaseOnMulti();

    String getIdFromUUID();

}
