// Stand-in for the platform's card entry: an entry shown as cards, whose child controls show per card.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** Shows or hides a child control of one card; a hidden one is kept on the view as key#row. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            getView().setVisible(visible, k + "#" + row);
        }
    }
}
