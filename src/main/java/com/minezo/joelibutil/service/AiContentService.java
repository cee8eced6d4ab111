/*
 * Service contract for AI conversation records: saving a question-answer pair, reading a user's
 * history, and deleting a pair by its relation key.
 */
package com.minezo.joelibutil.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.minezo.joelibutil.entity.AiContent;

import java.util.List;

/**
* @description 针对表【t_ai_content(AI交互内容表)】的数据库操作Service
*/
public interface AiContentService extends IService<AiContent> {

    List<String> saveQA(String userId, String newestContent, String result);

    List<AiContent> getHistoryContent(String userId);

    boolean deleteQA(String relation);
}
