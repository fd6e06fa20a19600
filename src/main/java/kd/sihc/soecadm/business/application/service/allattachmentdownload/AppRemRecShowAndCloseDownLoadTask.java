package kd.sihc.soecadm.business.application.service.allattachmentdownload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 纪实表附件批量下载任务：把选中的附件打成一个压缩包，回传其下载地址 url 和所含文件 files
 */
public class AppRemRecShowAndCloseDownLoadTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        AllAttachmentDownloadApplicationService attService = ServiceFactory.getService(AllAttachmentDownloadApplicationService.class);
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) params.get("appremregids");
        List<String> files = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> info = attService.getAttachmentFieldInfo((Long) attachment.get("attPkId"));
            if (!info.isEmpty()) {
                files.add(attachment.get("typeName") + "/" + info.get("name"));
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("url", FilePathUtil.dealPath("/soecadm/appremrec/" + params.get("pageId") + "/attachments.zip", "attach"));
        data.put("files", files);
        feedbackCustomdata(data);
    }
}
