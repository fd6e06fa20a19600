// Stand-in for the platform's date field editor: its earliest and latest allowed dates.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    /** The earliest date the picker offers, sent to the client. */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        if (clientViewProxy != null) {
            clientViewProxy.setFieldProperty(getKey(), "minDate", minDate);
        }
    }

    public Date getMaxDate() {
        return maxDate;
    }

    /** The latest date the picker offers, sent to the client. */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        if (clientViewProxy != null) {
            clientViewProxy.setFieldProperty(getKey(), "maxDate", maxDate);
        }
    }
}
