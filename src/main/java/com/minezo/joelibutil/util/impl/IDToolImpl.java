/*
 * Spring bean named idTool whose three no-argument methods return String identifiers from IDUtils:
 * two snowflake variants and one UUID-based.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.IDTool;
import com.minezo.joelibutil.util.orign.IDUtils;

import org.springframework.stereotype.Component;

@Component("idTool")
public class IDToolImpl implements IDTool {
    @Logging
    public String getIdFromSnowFlakeBaseOnSingle() {
        return IDUtils.getIdFromSnowFlakeBaseOnSingle();
    }

    /**
     * Single and Multi call different IDUtils methods, and this class does not choose between
     * them.
     */
    @Logging
    public String getIdFromSnowFlakeBaseOnMulti() {
        return IDUtils.getIdFromSnowFlakeBaseOnMulti();
    }

    @Logging
    public String getIdFromUUID() {
        return IDUtils.getIdFromUUID();
    }
}
