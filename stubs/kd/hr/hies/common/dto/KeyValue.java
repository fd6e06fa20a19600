// Stand-in for the HR import/export framework's header column: key, caption, extra formats and order.
package kd.hr.hies.common.dto;

public class KeyValue {
    private final String key;
    private final String name;
    private final Object[] extend;
    private Integer seq;

    public KeyValue(String key, String name, Object[] extend, Integer seq) {
        this.key = key;
        this.name = name;
        this.extend = extend;
        this.seq = seq;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Object[] getExtend() {
        return extend;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
