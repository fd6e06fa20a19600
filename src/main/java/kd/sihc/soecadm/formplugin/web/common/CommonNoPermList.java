/*
 * Shows no records when opened as a normal list, because it adds id = 0 to the filters. When
 * opened as a lookup (F7) list, it adds nothing.
 */
package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 无数据权限单据列表插件
 */
public final class CommonNoPermList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 非F7查找打开时添加id=0条件，列表不显示数据
        boolean lookUp = ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
        if (!lookUp) {
            setFilterEvent.getQFilters().add(new QFilter("id", "=", 0L));
        }
    }
}
