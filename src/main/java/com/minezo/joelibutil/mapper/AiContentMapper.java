/*
 * MyBatis mapper for AiContent that adds three custom statements to BaseMapper's generic CRUD.
 * Each argument reaches its mapped statement under the name given in @Param.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.entity.AiContent;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@SQL
public interface AiContentMapper extends BaseMapper<AiContent> {
    void saveOne(@Param("aiContent") AiContent aiContent);

    List<AiContent> searchHistory(@Param("userId") String userId);

    boolean deleteQA(@Param("relation") String relation);
}
