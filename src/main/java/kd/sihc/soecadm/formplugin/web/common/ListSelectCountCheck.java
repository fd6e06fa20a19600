/*
 * Mixin interface for list plugins that caps how many rows an operation may act on. The overloads
 * adapt a click event, an operation event or a plain Runnable to one core check. That check
 * compares the count with getMaxCount() and, when the cap is exceeded, shows a tip and runs the
 * cancel action. clearFailRow narrows the list selection to the rows the operation succeeded on.
 */
package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;

public interface ListSelectCountCheck {

    /**
     * Implementers can override getMaxCount to use a cap other than this default.
     */
    int MAX_SELECT_COUNT = 200;

    /**
     * 最大勾选行数
     *
     * @return 行数
     */
    default int getMaxCount(){
        return MAX_SELECT_COUNT;
    }

    /**
     * 校验勾选行数
     *
     * @param view 单据view
     * @param args before点击事件
     * @return true 勾选行数超过限制
     */
    default boolean listSelectCountCheck(IFormView view, BeforeItemClickEvent args, ListSelectedRowCollection selectedRows){
        return this.listSelectCountCheck(view,selectedRows,() -> args.setCancel(true) );
    }

    /**
     * 校验勾选行数
     *
     * @param view 单据view
     * @param args before界面操作事件
     * @return true 勾选行数超过限制
     */
    default boolean listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args,ListSelectedRowCollection selectedRows){
        return this.listSelectCountCheck(view,selectedRows,() -> args.setCancel(true));
    }

    /**
     * 校验勾选行数
     *
     * @param view 单据view
     * @param selectedRows 勾选的行
     * @param cancelRun 终止动作
     * @return true 勾选行数超过限制
     */
    default boolean listSelectCountCheck(IFormView view, ListSelectedRowCollection selectedRows, Runnable cancelRun){
        return this.listSelectCountCheck(view,selectedRows.size(),cancelRun);
    }

    /**
     * 校验勾选行数
     *
     * @param view 单据view
     * @param selectRow 勾选行数
     * @param cancelRun 终止动作
     * @return true 勾选行数超过限制
     */
    default boolean listSelectCountCheck(IFormView view, int selectRow, Runnable cancelRun){
        int count = getMaxCount();
        // The cap itself is allowed: with the default 200, 200 rows pass, while 201 rows cancel
        // and return true.
        if (selectRow > count){
            // The localized text carries a %s placeholder, which String.format fills with the cap.
            view.showTipNotification(String.format(ResManager.loadKDString("最多可选择%s条数据执行。", "ActivityListCommon_0", "sihc-soecadm-formplugin", new Object[] {}), count));
            cancelRun.run();
            return true;
        }
        return false;
    }



    /**
     * 清理操作失败的行
     *
     * @param view 单据view
     * @param selectedRows 点击操作之前勾选的行
     * @param operationResult 操作结果
     */
    default void clearFailRow(IFormView view, ListSelectedRowCollection selectedRows, OperationResult operationResult){
        // The list control is looked up by the fixed key "billlistap".
        BillList billList = view.getControl("billlistap");
        // Rows whose primary key is not among the success ids are dropped, and only the remaining
        // row keys are passed to selectRows.
        int[] sucRowKey = selectedRows.stream().filter(row -> operationResult.getSuccessPkIds().contains(row.getPrimaryKeyValue()))
                .map(ListSelectedRow::getRowKey).mapToInt(o -> o).toArray();
        billList.selectRows(sucRowKey);
    }
}
