// Stand-in for the platform's inline style of a shown form.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private String height;

    public void setHeight(String height) {
        this.height = height;
    }
}
