// Stand-in for the platform's advanced panel container: its tips listeners and the tips it shows.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TipsListener;
import standin.Transcript;

public class AdvContainer extends Control {
    private final List<TipsListener> tipsListeners = new ArrayList<>();
    private final List<Tips> tips = new ArrayList<>();

    public void addTipsListener(TipsListener listener) {
        tipsListeners.add(listener);
    }

    public List<TipsListener> getTipsListeners() {
        return tipsListeners;
    }

    public void addTips(Tips tips) {
        this.tips.add(tips);
        Transcript.add("tips on " + getKey() + ": " + tips.getContent());
    }

    public void hideTips() {
        tips.clear();
    }

    /** The tips the container shows now. */
    public List<Tips> getTips() {
        return tips;
    }
}
