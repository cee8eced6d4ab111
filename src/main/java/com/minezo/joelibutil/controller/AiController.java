/*
 * Offers @PreAuthorize-guarded endpoints that send prompts to yiYanBaidu and manage stored
 * exchanges through aiContentService. One builds a prompt from a method's source and stack trace
 * and fits it to a length limit, another asks a question with earlier turns as context and saves
 * the answer, and two more delete or list saved records. The controller keeps no state between
 * requests.
 */
package com.minezo.joelibutil.controller;

import com.minezo.joelibutil.ai.YiYanBaidu;
import com.minezo.joelibutil.entity.AiContent;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.service.AiContentService;
import com.minezo.joelibutil.util.ZipTool;
import com.minezo.joelibutil.util.orign.ClazzUtil;
import com.minezo.joelibutil.vo.AIMethodParamVO;
import com.minezo.joelibutil.vo.AiqAVO;
import com.minezo.joelibutil.vo.AskRespVO;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description : ai 为系统提供方便
 */
@RestController
@RequestMapping("/ai")
public class AiController {

    private final YiYanBaidu yiYanBaidu;
    private final ZipTool zipTool;
    private final AiContentService aiContentService;

    public AiController(YiYanBaidu yiYanBaidu, ZipTool zipTool, AiContentService aiContentService) {
        this.yiYanBaidu = yiYanBaidu;
        this.zipTool = zipTool;
        this.aiContentService = aiContentService;
    }


    /**
     * 源码与堆栈信息合计的字数限制
     */
    private static final int MAX_CONTENT_LENGTH = 11160;

    /**
     * The limit is checked on lengths after compression, so raw input longer than the limit can
     * still fit. A combined length of exactly 11160 goes to the truncation branch, where nothing
     * is cut. autoDel is optional: only an explicit false rejects long input, while null or true
     * truncates.
     */
    @PostMapping("/suggestion/error/{autoDel}")
    @PreAuthorize("hasAnyAuthority('**', 'POSTgiveSuggestionForError', 'POST*')")
    public AjaxResult giveSuggestionForError(@RequestBody AIMethodParamVO aiMethodParamVO, @PathVariable(required = false) Boolean autoDel) {
        // 源码无法查看时不需要分析
        if (aiMethodParamVO.getMethodSource().equals(ClazzUtil.OLD_SOURCE)) {
            // Returned before any compression, so a source equal to ClazzUtil.OLD_SOURCE never
            // reaches yiYanBaidu.
            return AjaxResult.markSuccess("# 废旧源码不需要分析");
        }

        // 将原文进行压缩
        aiMethodParamVO.setStackTrace(zipTool.compressString(aiMethodParamVO.getStackTrace()));
        // Both fields are overwritten in place, and every later length check and the prompt use
        // these compressed values.
        aiMethodParamVO.setMethodSource(zipTool.compressString(aiMethodParamVO.getMethodSource()));

        // 字数限制
        if (aiMethodParamVO.getStackTrace().length() + aiMethodParamVO.getMethodSource().length() < MAX_CONTENT_LENGTH) {

            // The prompt embeds the source first and the stack trace second, and only getResult()
            // of the reply is returned.
            return AjaxResult.markSuccess(
                    yiYanBaidu.askStandAlone(String.format("方法的源码是%s\n错误的堆栈信息是%s,给我结合代码详细分析出现该错误的原因以及解决方案",
                            aiMethodParamVO.getMethodSource(), aiMethodParamVO.getStackTrace()))
                            .getResult());
        } else {
            // 超长情况自动截取, 或者直接退出(现在由前端决定)
            if (autoDel != null && !autoDel) {
                return AjaxResult.markError("字符超长, 请减少字符");
            }
            // 优先保留源码
            aiMethodParamVO.setMethodSource(aiMethodParamVO.getMethodSource().substring(0,
                    Math.min(aiMethodParamVO.getMethodSource().length(), MAX_CONTENT_LENGTH))
            );
            // 保留堆栈中距离发生错误的前 x个堆栈信息 x 由剩余空间决定
            aiMethodParamVO.setStackTrace(aiMethodParamVO.getStackTrace().substring(0,
                    Math.min(aiMethodParamVO.getStackTrace().length(), MAX_CONTENT_LENGTH - aiMethodParamVO.getMethodSource().length()))
            );

            // The source keeps up to the whole limit and the trace gets what is left: source 9000
            // and trace 5000 characters total 14000, so the source stays 9000 and the trace is cut
            // to its first 2160; a 12000-character source is cut to 11160 and the trace becomes
            // empty.
            return AjaxResult.markSuccess(
                    yiYanBaidu.askStandAlone(String.format("方法的源码是%s\n错误的堆栈信息是%s,给我结合代码详细分析出现该错误的原因以及解决方案",
                            aiMethodParamVO.getMethodSource(), aiMethodParamVO.getStackTrace()))
                            .getResult());
        }
    }

    @PostMapping("/getAnswer/byQuestion")
    @PreAuthorize("hasAnyAuthority('**', 'POSTaskQuestionBaseOnText', 'POST*')")
    public AjaxResult askQuestionBaseOnText(@RequestBody AiqAVO avo) {
        // contents and answers carry earlier turns beside the newest question; the three middle
        // arguments of askBaseOnText are passed as null here.
        YiYanBaidu.YiYanResp resp = yiYanBaidu.askBaseOnText(avo.getNewestContent(), avo.getContents(), avo.getAnswers(),
                null, null, null, avo.getUserId());
        String result = resp.getResult();
        // 保存聊天记录
        List<String> res = aiContentService.saveQA(avo.getUserId(), avo.getNewestContent(), result);

        // saveQA must return at least three entries: the first two become ids and the third
        // becomes relationship, otherwise subList or get throws.
        return AjaxResult.markSuccess(new AskRespVO().
                setResult(result).setIds(res.subList(0, 2)).setRelationship(res.get(2)));
    }

    /**
     * 根据 关系character 删除保存的内容
     *
     * @param relation 关系character
     */
    @GetMapping("/del/{relation}")
    @PreAuthorize("hasAnyAuthority('**', 'GETdeleteQA', 'GET*')")
    public AjaxResult deleteQA(@PathVariable String relation) {
        boolean isDel = aiContentService.deleteQA(relation);
        // The service's boolean maps straight to success or error, so no reason for a failed
        // deletion is passed back.
        return isDel ? AjaxResult.markSuccess() : AjaxResult.markError();
    }

    /**
     * 获得聊天的历史记录
     *
     * @param userId 查询的人的id
     * @return 聊天历史
     */
    @GetMapping("/history/{userId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetHistoryContent', 'GET*')")
    public AjaxResult getHistoryContent(@PathVariable String userId) {
        // Any exception from the lookup becomes a plain error result, so the caller never sees its
        // cause.
        try {
            List<AiContent> aiContentList = aiContentService.getHistoryContent(userId);
            return AjaxResult.markSuccess(aiContentList);
        } catch (Exception e) {
            return AjaxResult.markError();
        }
    }
}
