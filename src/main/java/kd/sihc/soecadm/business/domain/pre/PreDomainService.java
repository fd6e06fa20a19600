/*
 * Moves person attachments on a preparation bill from temporary storage to the file service. It
 * walks each soecadm_motionpjcard row and its person sub-rows and rewrites the attachtext JSON
 * with the new urls. The bill is written back only when something changed and it already has a
 * key.
 */
package kd.sihc.soecadm.business.domain.pre;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 准备阶段（动议准备等）的领域服务
 */
public final class PreDomainService {

    /**
     * 动议卡片分录及其人选子分录
     */
    private static final String CARD_ENTRY = "soecadm_motionpjcard";
    private static final String PERSON_ENTRY = "mpsubentry";

    /**
     * 临时文件地址的标识：上传后未保存的附件
     */
    private static final String TEMP_URL = "tempfile";

    private PreDomainService() {
    }

    /**
     * 处理人选附件：人选行附件（attachtext）中的临时文件转存到文件服务器，并写回附件地址；单据已保存时一并更新单据
     *
     * @param bill 单据
     */
    public static void attachHandle(DynamicObject bill) {
        String entityName = bill.getDynamicObjectType().getName();
        boolean changed = false;
        for (DynamicObject card : bill.getDynamicObjectCollection(CARD_ENTRY)) {
            for (DynamicObject person : card.getDynamicObjectCollection(PERSON_ENTRY)) {
                String attachText = person.getString("attachtext");
                // Rows whose text has no temporary url are left untouched and do not count as a
                // change.
                if (HRStringUtils.isEmpty(attachText) || !attachText.contains(TEMP_URL)) {
                    continue;
                }
                // attachtext holds a JSON array of objects with at least url and name.
                List<Map<String, Object>> attachments = (List<Map<String, Object>>) JSON.parseObject(attachText, List.class);
                for (Map<String, Object> attachment : attachments) {
                    // A missing url becomes the string "null", which has no temporary marker and
                    // is kept as is.
                    String url = String.valueOf(attachment.get("url"));
                    if (url.contains(TEMP_URL)) {
                        attachment.put("url", AttachmentServiceHelper.saveTempToFileService(url, "soecadm", entityName,
                                bill.getPkValue(), String.valueOf(attachment.get("name"))));
                    }
                }
                person.set("attachtext", JSON.toJSONString(attachments));
                changed = true;
            }
        }
        Object billId = bill.getPkValue();
        // An unsaved bill, with a null or 0 key, is changed only in memory, so its later save
        // stores the new urls.
        if (changed && billId != null && !Long.valueOf(0L).equals(billId)) {
            new HRBaseServiceHelper(entityName).updateOne(bill);
        }
    }
}
