// Stand-in for the platform's report column sort and filter settings.
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String columnName;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
