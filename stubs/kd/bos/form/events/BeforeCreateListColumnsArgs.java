// Stand-in for the platform's event before a list creates its columns: the columns of the list
// view's bill list control.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public List<IListColumn> getListColumns() {
        BillList billList = ((IFormView) getSource()).getControl("billlistap");
        List<IListColumn> out = new ArrayList<>();
        for (Map<String, Object> column : billList.getListFieldsControlColumns()) {
            out.add(new ListColumn(column));
        }
        return out;
    }
}
