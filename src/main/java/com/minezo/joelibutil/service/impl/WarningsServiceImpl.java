/*
 * Stores warning records by handing each Warnings entity to WarningsMapper.saveWarningInfo.
 */
package com.minezo.joelibutil.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.minezo.joelibutil.entity.Warnings;
import com.minezo.joelibutil.mapper.WarningsMapper;
import com.minezo.joelibutil.service.WarningsService;

import org.springframework.stereotype.Service;

/*
 * @Description 警告服务
 */

@Service
public class WarningsServiceImpl extends ServiceImpl<WarningsMapper, Warnings> implements WarningsService
{
    private final WarningsMapper warningsMapper;

    public WarningsServiceImpl(WarningsMapper warningsMapper)
    {
        this.warningsMapper = warningsMapper;
    }

    @Override
    public boolean saveWarningInfo(Warnings warnings)
    {
        // Returns the mapper's boolean as is, without further checks.
        return warningsMapper.saveWarningInfo(warnings);
    }
}
