/*
 * Creates appointment-removal affairs bills from AppRemAffairs data and saves each one through the
 * save operation. It can later load them by filter and submit them through the submit operation.
 * saveBills fills every field and takes a bill number from the code rule before saving. The bills
 * it returns can be passed to submitCrossValidAffair.
 */
package kd.sihc.soecadm.business.domain.personnelaffairs;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.personnelaffairs.dto.AppRemAffairs;

/**
 * 任免人事事务单：生成、查询和提交
 */
public class AppRemAffairsService {

    private static final String AFFAIRS_ENTITY = "soecadm_appremaffairs";

    private static final HRBaseServiceHelper AFFAIRS_HELPER = new HRBaseServiceHelper(AFFAIRS_ENTITY);

    /**
     * 按事务生成事务单并逐张保存（单据编号按编码规则取下一个）
     *
     * @param appRemAffairsList 事务
     * @return 保存后的事务单
     */
    public DynamicObject[] saveBills(List<AppRemAffairs> appRemAffairsList) {
        // The result keeps the input order, with one bill per affair.
        DynamicObject[] bills = new DynamicObject[appRemAffairsList.size()];
        for (int i = 0; i < bills.length; i++) {
            AppRemAffairs appRemAffairs = appRemAffairsList.get(i);
            DynamicObject bill = AFFAIRS_HELPER.generateEmptyDynamicObject();
            bill.set("appremregid", appRemAffairs.getAppRemRegId());
            bill.set("employee", appRemAffairs.getEmployeeId());
            bill.set("affairstype", appRemAffairs.getAffairsType());
            bill.set("adminorg", appRemAffairs.getAdminOrgId());
            bill.set("position", appRemAffairs.getPositionId());
            bill.set("job", appRemAffairs.getJobId());
            bill.set("billstatus", "A");
            // The number is requested after all fields are set, so a code rule that reads bill
            // fields sees their values.
            bill.set("billno", CodeRuleServiceHelper.getNumber(AFFAIRS_ENTITY, bill, null));
            OperationServiceHelper.executeOperate("save", AFFAIRS_ENTITY, new DynamicObject[]{bill}, OperateOption.create());
            bills[i] = bill;
        }
        return bills;
    }

    /**
     * 查询事务单
     *
     * @param filters 过滤条件
     * @return 事务单
     */
    public DynamicObject[] queryBills(QFilter[] filters) {
        return AFFAIRS_HELPER.loadDynamicObjectArray(filters);
    }

    /**
     * 提交事务单
     *
     * @param bills 事务单
     */
    public void submitCrossValidAffair(DynamicObject[] bills) {
        // An empty array returns without calling the submit operation.
        if (bills.length == 0) {
            return;
        }
        OperationServiceHelper.executeOperate("submit", AFFAIRS_ENTITY, bills, OperateOption.create());
    }
}
