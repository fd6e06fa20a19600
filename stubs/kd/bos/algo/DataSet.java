// Stand-in for the platform's data set: an in-memory row set with the operations the report uses.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.orm.query.QFilter;
import standin.Db;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> data;

    public DataSet(RowMeta meta, List<Object[]> data) {
        this.meta = meta;
        this.data = data;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Row> rows() {
        List<Row> out = new ArrayList<>();
        for (Object[] values : data) {
            out.add(new Row(meta, values));
        }
        return out;
    }

    /**
     * Each iteration rebuilds the rows, so this stub can be read any number of times. The
     * platform's data set is read once and needs copy to be read again.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows().iterator();
    }

    public DataSet copy() {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] values : data) {
            rows.add(values.clone());
        }
        return new DataSet(meta, rows);
    }

    /**
     * close does nothing in this stub, whereas the platform's data set releases its underlying
     * result when closed.
     */
    @Override
    public void close() {
    }

    public DataSet map(MapFunction function) {
        List<Object[]> rows = new ArrayList<>();
        for (Row r : rows()) {
            rows.add(function.map(r));
        }
        return new DataSet(function.getResultRowMeta(), rows);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true, false);
    }

    public JoinDataSet rightJoin(DataSet right) {
        return new JoinDataSet(this, right, false, true);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    /** Orders by "field" or "field desc" specs, the first spec first. */
    public DataSet orderBy(String[] specs) {
        List<Object[]> rows = new ArrayList<>(data);
        Comparator<Object[]> cmp = Db.order(specs, (row, field) -> row[meta.getFieldIndex(field)]);
        if (cmp != null) {
            rows.sort(cmp);
        }
        return new DataSet(meta, rows);
    }

    /** Keeps the rows meeting an expression such as "a = 'x' and (b in (1,2) or c is null)". */
    public DataSet filter(String expression) {
        Predicate<Row> test = new Parser(expression).parse();
        List<Object[]> rows = new ArrayList<>();
        for (Row r : rows()) {
            if (test.test(r)) {
                rows.add(r.values());
            }
        }
        return new DataSet(meta, rows);
    }

    /** A recursive-descent reader of filter expressions, as QFilter.toString writes them. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < text.length()) {
                        if (text.charAt(i) == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                        } else if (text.charAt(i) == '\'') {
                            i++;
                            break;
                        } else {
                            sb.append(text.charAt(i++));
                        }
                    }
                    tokens.add(sb.toString());
                } else if ("(),".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=!<>".indexOf(c) >= 0) {
                    int j = i + 1;
                    while (j < text.length() && "=<>".indexOf(text.charAt(j)) >= 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),'=!<>".indexOf(text.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        Predicate<Row> parse() {
            Predicate<Row> p = or();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("filter not understood at " + peek());
            }
            return p;
        }

        private Predicate<Row> or() {
            Predicate<Row> p = and();
            while (accept("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<Row> and() {
            Predicate<Row> p = atom();
            while (accept("and")) {
                p = p.and(atom());
            }
            return p;
        }

        private Predicate<Row> atom() {
            if (accept("(")) {
                Predicate<Row> p = or();
                accept(")");
                return p;
            }
            String field = tokens.get(pos++);
            String op;
            if (accept("is")) {
                op = accept("not") ? "is not null" : "is null";
                accept("null");
            } else if (accept("not")) {
                op = "not " + tokens.get(pos++).toLowerCase();
            } else {
                op = tokens.get(pos++).toLowerCase();
            }
            Object value = op.startsWith("is") ? null : literal();
            QFilter condition = new QFilter(field, op, value);
            return row -> condition.test(path -> Collections.singletonList(row.get(path)));
        }

        private Object literal() {
            if (accept("(")) {
                List<Object> items = new ArrayList<>();
                while (!accept(")")) {
                    if (!accept(",")) {
                        items.add(literal());
                    }
                }
                return items;
            }
            String t = tokens.get(pos++);
            if (t.startsWith("'")) {
                Object date = Db.date(t.substring(1));
                return date == null ? t.substring(1) : date;
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            return t.contains(".") ? (Object) new java.math.BigDecimal(t) : (Object) Long.valueOf(t);
        }
    }
}
