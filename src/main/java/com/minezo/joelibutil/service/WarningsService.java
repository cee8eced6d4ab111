package com.minezo.joelibutil.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.minezo.joelibutil.entity.Warnings;

/**
* @description 针对表【t_warnings(预警表)】的数据库操作Service
*/
public interface WarningsService extends IService<Warnings> {

    /** 保存预警信息并使用websocket和邮件提示 */
    boolean saveWarningInfo(Warnings warnings);
}
