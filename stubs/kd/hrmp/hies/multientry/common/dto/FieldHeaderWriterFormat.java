// Stand-in for the multi-entry import framework's header cell format: mandatory mark and hint.
package kd.hrmp.hies.multientry.common.dto;

public class FieldHeaderWriterFormat {
    private boolean mustInput;
    private String comment;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
