/*
 * Edit plugin for the staging attachment form. When a new record is created, it fills billid,
 * billnumber, attachmentkey and pageid from a JSON string held in the form's custom parameter
 * info. After a save, it suppresses the success message.
 */
package kd.sihc.soecadm.formplugin.web.attach;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 表单编辑插件 - 单据设置页签为attachmentpanelap
 */
public final class SoeCadmAttachBaseEdit extends HRCoreBaseBillEdit implements SoeCadmAttachConstants {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        SoeCadmAttachInfo soeCadmAttachInfo = getSoeCadmAttachInfo();
        // These four fields are the keys SoeCadmMaintainAttachUtils filters on to find a staging
        // row, so they must carry the source bill's values.
        getModel().setValue("billid", soeCadmAttachInfo.getId());
        getModel().setValue("billnumber", soeCadmAttachInfo.getEntityNumber());
        getModel().setValue("attachmentkey", soeCadmAttachInfo.getAttachKey());
        getModel().setValue("pageid", soeCadmAttachInfo.getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 取消保存成功提示
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        }
    }

    private SoeCadmAttachInfo getSoeCadmAttachInfo() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The parameter is expected to hold the JSON form of SoeCadmAttachInfo; fastjson maps its
        // keys onto that class's properties.
        String info = (String) showParameter.getCustomParam("info");
        return JSONObject.parseObject(info, SoeCadmAttachInfo.class);
    }
}
