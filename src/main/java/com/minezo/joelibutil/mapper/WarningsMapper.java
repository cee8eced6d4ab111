/*
 * MyBatis mapper for Warnings that adds one statement, saveWarningInfo, whose argument is bound as
 * warnings, beside BaseMapper's CRUD.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.entity.Warnings;

import org.apache.ibatis.annotations.Param;

@SQL
public interface WarningsMapper extends BaseMapper<Warnings> {
    boolean saveWarningInfo(@Param("warnings") Warnings warnings);
}
