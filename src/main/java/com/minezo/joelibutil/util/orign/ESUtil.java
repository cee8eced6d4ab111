package com.minezo.joelibutil.util.orign;

import com.minezo.joelibutil.entity.Log;

import java.util.List;

/**
 * 日志存入 ES 前的处理
 */
public class ESUtil {
    private ESUtil() {
    }

    /**
     * LogAop 写入的 source 形如 "类名: .. 方法名: .. 参数列表: ..",
     * 拆分后 source 只保留类名与方法名, 参数列表放入 param
     */
    private static final String PARAM_SPLIT = " 参数列表: ";

    public static void handleLogsSource(List<Log> logs) {
        for (Log log : logs) {
            String source = log.getSource();
            int index = source == null ? -1 : source.indexOf(PARAM_SPLIT);
            if (index >= 0) {
                log.setParam(source.substring(index + PARAM_SPLIT.length()))
                        .setSource(source.substring(0, index));
            }
        }
    }
}
