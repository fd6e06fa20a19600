/*
 * Rewrites an operation result so its messages and bill numbers show record names instead of
 * numbers. The public entry points lead to one method that fetches data objects for every primary
 * key in the result through a supplier. It builds id-to-(number, name) and number-to-name maps
 * with NumberNameConvertUtils, rewrites each error or validation message, then replaces the
 * bill-number map. The default supplier asks ActivityBillDomainService for the given entity
 * number.
 */
package kd.sihc.soecadm.formplugin.web.common;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.sihc.soecadm.business.domain.activity.ActivityBillDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.NumberNameConvertUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 公共的将编码转换为名称的方式.
 * 如果定制的统一的获取是数据的 方式
 */
public class OperateResultNumberConvertName {


    /**
     *
     *
     * @param args 操作返回结果详情中的单号可设置成名称
     */
    public static void processOperateInfoMessage(AfterDoOperationEventArgs args, String entityNumber) {
        OperationResult operationResult = args.getOperationResult();
        processOperateInfoMessage(operationResult, entityNumber);
    }

    /**
     *
     *
     * @param operationResult 操作返回结果详情中的单号可设置成名称
     */
    public static void processOperateInfoMessage(OperationResult operationResult, String entityNumber) {
        processOperateInfoMessage(operationResult, ids -> ServiceFactory.getService(ActivityBillDomainService.class).findNameNumberData(ids, entityNumber));
    }

    /**
     *
     *
     * @param operationResult 操作返回结果详情中的单号可设置成名称
     */
    public static void processOperateInfoMessage(OperationResult operationResult, Function<List<Long>, DynamicObject[]> objsSupplier) {
        if(operationResult == null) {
            return;
        }


        int size = operationResult.getAllErrorOrValidateInfo().size() + operationResult.getSuccessPkIds().size();
        // Nothing is rewritten when the operation fully succeeded, or when the result has neither
        // error entries nor success ids.
        if(operationResult.isSuccess() || size < 1) {
            return;
        }

        List<Long> pkIds = getOperateResultPks(operationResult);
        DynamicObject[] dynamicObjects = objsSupplier.apply(pkIds);

        Map<Long, Pair<String, String>> idBllNoNameMap = NumberNameConvertUtils.getIdBllNoNameMap(dynamicObjects);
        changeOperateInfoMessage(operationResult, idBllNoNameMap);


        Map<Object, String> billNos = operationResult.getBillNos();
        Map<String, String> numberNameMap = NumberNameConvertUtils.getNumberNameMap(dynamicObjects);
        // A new map replaces the old one, and a bill number with no name match keeps its own
        // value. For example, a number absent from numberNameMap maps to itself.
        Map<Object, String> newBillNos = Maps.newHashMapWithExpectedSize(billNos.size());
        billNos.forEach((id, billNo) -> {
            newBillNos.put(id, numberNameMap.getOrDefault(billNo, billNo));
        });
        operationResult.setBillNos(newBillNos);

    }

    private static void changeOperateInfoMessage(OperationResult operationResult, Map<Long, Pair<String, String>> idBllNoNameMap) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            OperateInfo operateInfo = (OperateInfo) iOperateInfo;

            Object curInfoPkVal = operateInfo.getPkValue();
            // Entries keyed by null or an empty string have no record to look up and are skipped.
            // Any other key is parsed as a long, so it must be numeric.
            if(curInfoPkVal == null || curInfoPkVal instanceof String && "".equals(curInfoPkVal)) {
                continue;
            }

            Pair<String, String> numberName = idBllNoNameMap.get(Long.parseLong(String.valueOf(curInfoPkVal)));
            if(numberName == null) {
                continue;
            }

            String message = operateInfo.getMessage();
            // Only the first occurrence of the pair's key text in the message is replaced with the
            // pair's value, both taken literally.
            String replace = message.replaceFirst(Pattern.quote(numberName.getKey()), Matcher.quoteReplacement(numberName.getValue()));
            operateInfo.setMessage(replace);
        }
    }

    private static List<Long> getOperateResultPks(OperationResult operationResult){
        List<Object> successPkIds = operationResult.getSuccessPkIds();

        // Each success id is cast to Long, so it must already be a Long. Error entries add only
        // their Long keys, and duplicates between the two lists are kept.
        List<Long> successPkIdsLong = successPkIds.stream().map(pk -> (Long)pk).collect(Collectors.toList());

        List<Long> operateInfoPks = operationResult.getAllErrorOrValidateInfo().stream().filter(operateInfo -> operateInfo.getPkValue() instanceof Long).map(operateInfo -> (Long) operateInfo.getPkValue()).collect(Collectors.toList());

        successPkIdsLong.addAll(operateInfoPks);
        return successPkIdsLong;
    }

}
