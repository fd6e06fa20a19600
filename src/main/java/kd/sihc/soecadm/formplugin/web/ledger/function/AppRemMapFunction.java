/*
 * Maps each appointment row to a row with the same layout. The uploaded-material set it is given
 * is keyed by appremid; the dispatch batch numbers of all materials of the row's appointment are
 * gathered into the row's dispbatchnumber, so several material rows never multiply the row. Every
 * other field is copied unchanged.
 */
package kd.sihc.soecadm.formplugin.web.ledger.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

import org.apache.commons.lang3.StringUtils;

public class AppRemMapFunction extends MapFunction {

    private static final long serialVersionUID = 4206538117391645563L;
    /**
     * Layout of both input and output rows.
     */
    private final RowMeta sourceRowMeta;
    /**
     * Uploaded materials: appremid, dispbatchnumber.
     */
    private final DataSet collSet;

    public AppRemMapFunction(final RowMeta sourceRowMeta, final DataSet collSet) {
        this.sourceRowMeta = sourceRowMeta;
        this.collSet = collSet;
    }

    @Override
    public Object[] map(Row row) {
        final Field[] fields = this.sourceRowMeta.getFields();
        final Object[] result = new Object[fields.length];
        for (int index = 0; index < fields.length; ++index) {
            if ("dispbatchnumber".equals(fields[index].getAlias())) {
                this.dispBatchNumberHandle(row, result, index);
            } else {
                result[index] = row.get(index);
            }
        }
        return result;
    }

    /**
     * Joins the distinct non-empty batch numbers of this appointment's materials with commas. The
     * row's own value is kept when no material of the appointment has one.
     */
    private void dispBatchNumberHandle(final Row row, final Object[] result, final int index) {
        final Long appRemId = row.getLong("id");
        final Set<String> numbers = new LinkedHashSet<>();
        this.collSet.copy().forEach(coll -> {
            if (appRemId != null && appRemId.equals(coll.getLong("appremid")) && StringUtils.isNotEmpty(coll.getString("dispbatchnumber"))) {
                numbers.add(coll.getString("dispbatchnumber"));
            }
        });
        result[index] = numbers.isEmpty() ? row.get(index) : String.join(",", numbers);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
