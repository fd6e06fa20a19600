package kd.sdk.sihc.soecadm.business.extpoint;

import java.util.List;
import java.util.Map;

/**
 * 附件下载扩展：纪实表附件页加载时追加其他业务的附件
 */
public interface IAttachmentDownloadExtPlugin {

    /**
     * 加载附件页前取其他业务的附件
     *
     * @param appRemRegIds 任免登记主键
     * @return 附件，每个含附件主键 attPkId 和附件类型名称 typeName
     */
    List<Map<String, Object>> beforeLoadPageGetExtraAttachments(List<Long> appRemRegIds);
}
