// Stand-in for the platform's custom control: the data pushed to the client is kept and printed.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import standin.Transcript;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Transcript.add("data to " + getKey() + ": " + Transcript.show(data));
    }
}
