/*
 * Maps each source row to a row with the same layout, taking birthday and education from a second
 * data set for the same employee and copying every other field unchanged. The isPerson flag picks
 * the join keys. When it is true, the source row's id is matched against the right set's
 * employeeid; otherwise the source row's employeeid is matched against the right set's id. Each
 * lookup scans the whole right set for every row, and the result row meta is simply the source
 * meta.
 */
package kd.sihc.soecadm.formplugin.web.ledger.function;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

import org.apache.commons.lang3.StringUtils;

public class PersonMapFunction extends MapFunction {

    private static final long serialVersionUID = -5259936180063375008L;
    /**
     * Layout of both input and output rows; each field's position here is used directly as the
     * row's column index.
     */
    private final RowMeta sourceRowMeta;
    private final DataSet rightSet;
    /**
     * Selects which pair of columns joins source rows to rightSet rows.
     */
    private final Boolean isPerson;

    public PersonMapFunction(final RowMeta sourceRowMeta,
                             final DataSet rightSet,
                             final Boolean isPerson) {
        this.sourceRowMeta = sourceRowMeta;
        this.rightSet = rightSet;
        this.isPerson = isPerson;
    }

    @Override
    public Object[] map(Row row) {

        final Field[] fields = this.sourceRowMeta.getFields();
        final int length = fields.length;
        final Object[] result = new Object[length];
        // Fields are dispatched by alias, so a birthday or education column at any position gets
        // the lookup; all other fields are copied by index.
        for (int index = 0; index < length; ++index) {
            final Field field = fields[index];
            if ("birthday".equals(field.getAlias())) {
                this.birthdayHandle(row, result, index);
            } else if ("education".equals(field.getAlias())) {
                this.educationHandle(row, result, index);
            } else {
                result[index] = row.get(index);
            }
        }
        return result;
    }

    /**
     * Looks up the education text for this row's employee in rightSet. When several right rows
     * match with non-empty education, the last one scanned wins.
     */
    private void educationHandle(final Row row, final Object[] result, final int index) {
        final Long employeeId;
        if (this.isPerson) {
            employeeId = row.getLong("id");
        } else {
            employeeId = row.getLong("employeeid");
        }
        final AtomicReference<String> education = new AtomicReference<>();
        // Iterates a fresh copy of rightSet on every call, so each row scans the full right set.
        // The AtomicReference is only a mutable holder the lambda can write to.
        this.rightSet.copy().forEach(right -> {
            if (employeeId.equals(right.getLong(this.isPerson ? "employeeid" : "id")) && StringUtils.isNotEmpty(right.getString("education"))) {
                education.set(right.getString("education"));
            }
        });
        // Without a non-empty match the source row's own value is kept, so an unmatched employee
        // never has the column blanked.
        if (StringUtils.isEmpty(education.get())) {
            result[index] = row.get(index);
        } else {
            result[index] = education.get();
        }
    }

    /**
     * Same lookup as educationHandle but for the birthday date. The source value is kept when no
     * matching right row has a non-null birthday.
     */
    private void birthdayHandle(final Row row, final Object[] result, final int index) {
        final Long employeeId;
        if (this.isPerson) {
            employeeId = row.getLong("id");
        } else {
            employeeId = row.getLong("employeeid");
        }
        final AtomicReference<Date> birthday = new AtomicReference<>();
        this.rightSet.copy().forEach(right -> {
            if (employeeId.equals(right.getLong(this.isPerson ? "employeeid" : "id")) && Objects.nonNull(right.getDate("birthday"))) {
                birthday.set(right.getDate("birthday"));
            }
        });
        if (Objects.isNull(birthday.get())) {
            result[index] = row.get(index);
        } else {
            result[index] = birthday.get();
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
