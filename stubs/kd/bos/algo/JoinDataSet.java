// Stand-in for the platform's data-set join: keys, the columns kept from each side, then finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pairs each left row with every matching right row, comparing numbers as long values and never
 * matching on a null key. Unmatched rows are kept, with nulls on the other side, only when
 * keepLeft or keepRight is set. select must be called before finish.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final boolean keepRight;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft, boolean keepRight) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
        this.keepRight = keepRight;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    private boolean matches(Row l, Row r) {
        for (String[] k : keys) {
            Object a = l.get(k[0]);
            Object b = r.get(k[1]);
            if (a == null || b == null || !Objects.equals(a instanceof Number ? ((Number) a).longValue() : a,
                    b instanceof Number ? ((Number) b).longValue() : b)) {
                return false;
            }
        }
        return true;
    }

    private Object[] combine(Row l, Row r) {
        Object[] out = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            out[i] = l == null ? null : l.get(leftFields[i]);
        }
        for (int i = 0; i < rightFields.length; i++) {
            out[leftFields.length + i] = r == null ? null : r.get(rightFields[i]);
        }
        return out;
    }

    public DataSet finish() {
        String[] names = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, names, 0, leftFields.length);
        System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
        List<Object[]> rows = new ArrayList<>();
        List<Row> rightRows = right.rows();
        List<Row> matchedRight = new ArrayList<>();
        for (Row l : left.rows()) {
            boolean any = false;
            for (Row r : rightRows) {
                if (matches(l, r)) {
                    rows.add(combine(l, r));
                    matchedRight.add(r);
                    any = true;
                }
            }
            if (!any && keepLeft) {
                rows.add(combine(l, null));
            }
        }
        if (keepRight) {
            for (Row r : rightRows) {
                if (!matchedRight.contains(r)) {
                    rows.add(combine(null, r));
                }
            }
        }
        return new DataSet(new RowMeta(names), rows);
    }
}
