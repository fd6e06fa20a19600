/*
 * Exports the anonymous-account entry rows of a democratic evaluation with three hooks that the
 * export framework calls in turn. After context setup it builds the file name; before the header
 * is built it renumbers the anonentry column captions; before rows are written it copies passwords
 * into the rows. The last hook reads the form's anonentry rows into an account-to-password map and
 * writes each matched password into the row's passwordanon cell.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;
import kd.sihc.soecadm.common.utils.DateUtils;

/**
 * 匿名账号导出
 */
public class AnonEntryExportPlugin implements HREntryExportPlugin {

    /**
     * 初始化拼接文件名
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // 民主测评名称
        OrmLocaleValue demEvalName = (OrmLocaleValue) args.getDataModel().getValue("name");
        // 当前日期
        String dateToday = DateUtils.getLocalDateStr(DateUtils.getLocalDate(),"yyyyMMdd");
        // The localized template has two placeholders, filled with the evaluation name's value for
        // the current locale and today's date as yyyyMMdd, giving a name such as
        // "<name>_匿名账号_<yyyyMMdd>".
        args.setFileName(ResManager.loadKDString("%s_匿名账号_%s","AnonEntryExportPlugin_0", "sihc-soecadm-formplugin", demEvalName.getLocaleValue(), dateToday ));
    }

    /**
     * 移除匿名分录的id列并重新设置列序号
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {

        // Captions are grouped by entry key, and only the anonentry group is edited; the break
        // ends the loop once that group is handled.
        LinkedHashMap<String, List<KeyValue>> filedCaption = args.getFieldCaptions();
        for (Map.Entry<String,List<KeyValue>> listEntry : filedCaption.entrySet()
                ) {
            if (listEntry.getKey().equals("anonentry")){
                List<KeyValue> listValue = listEntry.getValue();

                if (listValue!=null && listValue.size()>0){
                    Iterator<KeyValue> iterator = listValue.iterator();
                    while (iterator.hasNext()){
                        KeyValue keyValue = iterator.next();
                        // 删除id列
                        if (keyValue.getKey().equals("anonentry_id")){
                            iterator.remove();
                        }
                    }
                }

                if (listValue!=null && listValue.size()>0){
                    // Each remaining caption gets its list position as its sequence, numbering the
                    // columns 0..n-1 with no gaps in current order.
                    for (int i=0;i<listValue.size();i++){
                        KeyValue keyValue = listValue.get(i);
                        keyValue.setSeq(i);
                    }
                }
                break;
            }
        }
    }

    /**
     * 根据匿名账号查找匿名密码，覆盖数据
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {

        List<Map<String, Object>> rows = args.getRows();
        DynamicObjectCollection entryEntityCol = args.getDataModel().getEntryEntity("anonentry");
        // With no anonentry rows there is nothing to look up, so the export rows are left as they
        // are.
        if (entryEntityCol==null || entryEntityCol.size()==0){
            return;
        }
        // 收集匿名账号 - 匿名密码的对应关系
        Map<String, String> anonMap = entryEntityCol.stream().collect(Collectors.toMap(dy->dy.getString("accountanon"), dy->dy.getString("passwordanon"),(key1,key2)->key1));

        // The map built just above comes from the form's anonentry rows, and a duplicate account
        // keeps the first password seen. Every row is expected to carry both an accountanon and a
        // passwordanon cell, each a map holding the cell value under "val".
        rows.forEach(item->{
            Map<String,Object> cells = (Map<String, Object>) item.get("cells");
            // 匿名账号
            Map<String,Object> anonaccount = (Map<String, Object>) cells.get("accountanon");
            // 匿名密码
            Map<String,Object> anonpassword = (Map<String, Object>) cells.get("passwordanon");
            String val = (String) anonaccount.get("val");
            String pwd = anonMap.get(val);
            // A row whose account is not in the map keeps whatever password value it already had.
            if (pwd!=null){
                anonpassword.put("val",pwd);
            }
        });
     }
}
