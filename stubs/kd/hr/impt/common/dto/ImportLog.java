// Stand-in for the HR import framework's log: one message per bill's sheet rows, empty when it passed.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

import standin.Transcript;

public class ImportLog {
    private final List<String[]> rows = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rows.add(new String[] {sheetName + "#" + startIndex + "-" + endIndex, message == null ? "" : message});
        Transcript.add("import log " + sheetName + " rows " + startIndex + "-" + endIndex + ": "
                + (message == null || message.isEmpty() ? "passed" : message.replace("\n", " ")));
    }

    /** Whether the sheet rows of a bill have an error logged. */
    public boolean hasError(String sheetName, int startIndex, int endIndex) {
        for (String[] row : rows) {
            if (row[0].equals(sheetName + "#" + startIndex + "-" + endIndex) && !row[1].isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
