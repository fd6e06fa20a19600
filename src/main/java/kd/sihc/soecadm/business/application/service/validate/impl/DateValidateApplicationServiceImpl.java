/*
 * Checks each bill's effect date against a comparison date and returns one ResponseDTO per input
 * DTO, in input order, each carrying the bill id. A bill whose effect date falls on an earlier
 * calendar day than its comparison date gets a fail response with a localized prompt. Every other
 * bill succeeds, including one missing either date.
 */
package kd.sihc.soecadm.business.application.service.validate.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.validate.IDateValidateApplicationService;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期校验服务实现
 */
public class DateValidateApplicationServiceImpl implements IDateValidateApplicationService {

    @Override
    public List<ResponseDTO<?>> secondFormHandle(List<DateValidateDTO> dateValidateDTOList) {
        // Sized to the input because the result list lines up one-to-one with dateValidateDTOList.
        List<ResponseDTO<?>> responseDTOList = new ArrayList<>(dateValidateDTOList.size());
        for (DateValidateDTO dto : dateValidateDTOList) {
            // 按天比较：生效日期早于比较日期则需确认
            if (dto.getEffectDate() != null && dto.getCompareDate() != null
                    && DateUtils.truncatedCompareTo(dto.getEffectDate(), dto.getCompareDate(), java.util.Calendar.DATE) < 0) {
                // The prompt is filled with the person's name and the comparison date as
                // year-month-day. Because of the day truncation above, an effect time later on the
                // same day as the comparison date compares equal and does not reach here.
                String message = ResManager.loadKDString("“%s”的生效日期早于其已完成任免协作的生效日期%s，继续完成将终止其任免登记，是否继续？",
                        "DateValidateApplicationServiceImpl_0", "sihc-soecadm-business",
                        dto.getName(), new SimpleDateFormat("yyyy-MM-dd").format(dto.getCompareDate()));
                // A fail result does not stop the loop, so every bill still gets its own entry.
                responseDTOList.add(ResponseDTO.fail(dto.getBillId(), message));
            } else {
                responseDTOList.add(ResponseDTO.success(dto.getBillId()));
            }
        }
        return responseDTOList;
    }
}
