// Stand-in for the platform's listener of a control's tips.
package kd.bos.form.control.events;

public interface TipsListener {
    void beforeShowTips(BeforeShowTipsEvent e);

    void afterShowTips(AfterShowTipsEvent e);
}
