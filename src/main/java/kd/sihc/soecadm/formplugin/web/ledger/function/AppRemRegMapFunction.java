/*
 * Maps each joined registration row to a row with the same layout. The publicity start and the
 * decision meeting are shown as days in the ledger, so pubstartdate and meettime are cut to the
 * start of their day; every other field is copied unchanged.
 */
package kd.sihc.soecadm.formplugin.web.ledger.function;

import java.util.Date;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

import org.apache.commons.lang3.time.DateUtils;

public class AppRemRegMapFunction extends MapFunction {

    private static final long serialVersionUID = -2874437829146523510L;
    /**
     * Layout of both input and output rows, after the person, publicity and decision joins.
     */
    private final RowMeta sourceRowMeta;

    public AppRemRegMapFunction(final RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        final Field[] fields = this.sourceRowMeta.getFields();
        final Object[] result = new Object[fields.length];
        for (int index = 0; index < fields.length; ++index) {
            final String alias = fields[index].getAlias();
            final Object value = row.get(index);
            if (("pubstartdate".equals(alias) || "meettime".equals(alias)) && value instanceof Date) {
                result[index] = DateUtils.truncate((Date) value, java.util.Calendar.DAY_OF_MONTH);
            } else {
                result[index] = value;
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
