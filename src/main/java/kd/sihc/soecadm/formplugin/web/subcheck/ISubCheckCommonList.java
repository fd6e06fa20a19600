/*
 * Shared list behaviour for the check lists. Implementers supply the entry operation key, the
 * popup title, the list view and the entity number, and they call the three default methods from
 * the matching list events. The conclusion column is built from a conclusion code and an
 * explanation. After an operation, either the batch-entry popup opens or the result messages are
 * rewritten and the list refreshes. Each bill opens in its own tab.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.sihc.soecadm.common.utils.StringJoinUtils;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 核查（档案审核、信访举报核查、征求意见）列表的公共处理：核查结论列、操作之后、打开单据
 */
public interface ISubCheckCommonList {

    /**
     * 录入核查结果的弹窗
     */
    String POP_FORM_ID = "soecadm_subcheckbatch";

    /**
     * 领域的录入操作标识
     */
    String getOpKey();

    /**
     * 领域名称，作录入弹窗的标题
     */
    String getPopName();

    /**
     * This is the list the popup opens over and the list that gets refreshed, and its page id is
     * used to build the bill tab ids.
     */
    IListView getListView();

    /**
     * 核查单据实体编码
     */
    String getEntityNum();

    /**
     * 核查结论列：由结论（A 不影响任免，B 影响任免）与核查情况说明拼接
     *
     * @param e 数据行打包事件参数
     */
    default void setConobssplice(PackageDataEvent e) {
        if (!(e.getSource() instanceof AbstractColumnDesc)
            || !"conobssplice".equals(((AbstractColumnDesc) e.getSource()).getKey())) {
            return;
        }
        DynamicObject rowData = e.getRowData();
        String conobs = rowData.getString("conobs");
        // Codes other than A and B, including null, pass through unchanged, and the joiner drops a
        // blank one: code A with the explanation 无问题 gives 不影响任免；无问题.
        if ("A".equals(conobs)) {
            conobs = ResManager.loadKDString("不影响任免", "ISubCheckCommonOp_0", "sihc-soecadm-opplugin");
        } else if ("B".equals(conobs)) {
            conobs = ResManager.loadKDString("影响任免", "ISubCheckCommonOp_1", "sihc-soecadm-opplugin");
        }
        e.setFormatValue(StringJoinUtils.getInstance().getJoinStr(new String[]{conobs, rowData.getString("versitexplan")}));
    }

    /**
     * 操作之后：领域的录入操作成功时打开录入弹窗（关闭后回到列表插件），其他操作的结果以姓名代替单据编号提示并刷新列表
     *
     * @param args 操作后事件参数
     * @param plugin 列表插件
     */
    default void doAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin plugin) {
        OperationResult operationResult = args.getOperationResult();
        // Refresh is skipped so that the refresh invoked at the end of this method does not come
        // back here and refresh again.
        if (operationResult == null || "refresh".equals(args.getOperateKey())) {
            return;
        }
        // If the entry operation succeeded for no bill, control falls through to message handling
        // and a refresh.
        if (getOpKey().equals(args.getOperateKey()) && CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
            // The platform's own result message is hidden because the popup takes over.
            operationResult.setShowMessage(false);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(POP_FORM_ID);
            showParameter.setCaption(getPopName());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("entitynum", getEntityNum());
            // The successful ids are sent as one comma-separated string, e.g. [101, 102] becomes
            // "101,102".
            showParameter.setCustomParam("subcheck_id", operationResult.getSuccessPkIds().stream()
                .map(String::valueOf).collect(Collectors.joining(",")));
            // The operation key serves as the action id, so the plugin's close handler can tell
            // this popup's close apart from others.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, getOpKey()));
            getListView().showForm(showParameter);
            // Returning here skips the message rewrite and the refresh below.
            return;
        }
        OperateResultNumberConvertName.processOperateInfoMessage(args, getEntityNum());
        getListView().invokeOperation("refresh");
    }

    /**
     * 打开单据：核查单据在新页签中打开，同一列表中的同一单据只占一个页签
     *
     * @param e 打开单据前事件参数
     */
    default void doBeforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        parameter.setFormId(getEntityNum());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // For example, list page P1, entity soecadm_x and key 7 give P1soecadm_x7, so reopening
        // that bill from that list hits the same page id.
        parameter.setPageId(getListView().getPageId() + getEntityNum() + parameter.getPkId());
    }
}
