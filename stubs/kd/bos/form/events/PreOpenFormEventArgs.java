// Stand-in for the platform's before-open event.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventObject {
    private final FormShowParameter formShowParameter;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /**
     * This stub has no setter, so this always gives null; the platform's event takes a message
     * through setCancelMessage.
     */
    public String getCancelMessage() {
        return cancelMessage;
    }
}
