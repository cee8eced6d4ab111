package com.minezo.joelibutil.pojo;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 待办事项, 以 SQL_TODO_HASH:用户id 存在 redis
 */
@Data
@Accessors(chain = true)
public class TODO<T> {
    private String id;

    private String title;

    private T content;

    /**
     * 0 未完成, 其余由前端约定
     */
    private Integer status;

    /**
     * 创建人id
     */
    private String provider;
}
