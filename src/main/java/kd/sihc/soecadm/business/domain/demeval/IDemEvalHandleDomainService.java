package kd.sihc.soecadm.business.domain.demeval;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;

/**
 * 民主测评处理领域服务
 */
public interface IDemEvalHandleDomainService {

    /**
     * 匿名评价配置
     *
     * @return 成功时为匿名评价配置
     */
    ResponseDTO<DynamicObject> getAnonConfig();

    /**
     * 按参数生成匿名账号
     *
     * @param accountParams 账号参数：accountsize 账号个数，accountletter 账号字母前缀，accountnumdigit 账号数字位数，
     *                      pwdnumdigit 密码位数，pwdletter 密码含字母，pwdspecialsymbol 密码含特殊符号
     * @return 成功时为账号（account）和密码（accountPwd）
     */
    ResponseDTO<List<Map<String, Object>>> generateAnonAccount(Map<String, Object> accountParams);

    /**
     * 删除评价者前校验评价者是否已有评价信息
     *
     * @param delEvalPerVerifyParam 每个评价者：businessId 评价者，businessType 1内部 2外部，businessName 名称，
     *                              evalTaskId 测评任务，evalContentId 测评内容
     * @return 已有评价信息时失败，消息为这些评价者的名称；结果为已有评价信息的评价者个数
     */
    ResponseDTO<Long> delEvalPerVerify(List<Map<String, Object>> delEvalPerVerifyParam);
}
