/*
 * Stores each AI exchange as two AiContent rows, one for the user's question and one for the AI's
 * answer, linked by a shared relationship UUID. Both rows are written in one transaction.
 * getHistoryContent and deleteQA pass straight to the mapper, and deleteQA takes that relationship
 * value.
 */
package com.minezo.joelibutil.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.minezo.joelibutil.entity.AiContent;
import com.minezo.joelibutil.enums.AIRole;
import com.minezo.joelibutil.mapper.AiContentMapper;
import com.minezo.joelibutil.service.AiContentService;
import com.minezo.joelibutil.util.orign.IDUtils;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AiContentServiceImpl extends ServiceImpl<AiContentMapper, AiContent>
implements AiContentService{

    private final AiContentMapper aiContentMapper;

    public AiContentServiceImpl(AiContentMapper aiContentMapper) {
        this.aiContentMapper = aiContentMapper;
    }

    @Override
    @Transactional
    public List<String> saveQA(String userId, String newestContent, String result) {
        // Both row ids come from the snowflake generator and the link from a UUID. All three are
        // returned in the order peopleId, aiId, relationship, so the caller can refer to either
        // row or pass the relationship to deleteQA.
        String peopleId = IDUtils.getIdFromSnowFlakeBaseOnMulti();
        String aiId = IDUtils.getIdFromSnowFlakeBaseOnMulti();
        String relationship = IDUtils.getIdFromUUID();
        aiContentMapper.saveOne(
                new AiContent()
                        .setId(peopleId)
                        .setRole(AIRole.PEOPLE.getCode())
                        .setContent(newestContent)
                        .setUserId(userId)
                        .setRelationship(relationship)
        );
        aiContentMapper.saveOne(
                new AiContent()
                        .setId(aiId)
                        .setRole(AIRole.AI.getCode())
                        .setContent(result)
                        .setUserId(userId)
                        .setRelationship(relationship)
        );
        return Arrays.asList(peopleId,aiId,relationship);
    }

    @Override
    public List<AiContent> getHistoryContent(String userId) {
        return aiContentMapper.searchHistory(userId);
    }

    @Override
    public boolean deleteQA(String relation) {
        return aiContentMapper.deleteQA(relation);
    }
}
