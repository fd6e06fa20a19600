package kd.sihc.soecadm.business.application.service.validate;

import java.util.List;

import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;

/**
 * 日期校验服务
 */
public interface IDateValidateApplicationService {

    /**
     * 二次确认的日期校验：生效日期早于比较日期的单据校验不通过，需用户确认后继续
     *
     * @param dateValidateDTOList 日期比较参数
     * @return 每张单据一条结果，结果值为单据主键
     */
    List<ResponseDTO<?>> secondFormHandle(List<DateValidateDTO> dateValidateDTOList);
}
