/*
 * Pairs a Region's width and height changes so that a listener is called once per two-dimension
 * change. The bw and bh flags mark which dimension changed since the last report; the callback
 * fires and the flags clear once both are set. resize pre-sets the flag of a dimension it leaves
 * unchanged, so a change to the other dimension alone still fires. No thread is used; callbacks
 * run wherever the size properties change.
 */
package elbelor.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

public class MyFxResizingTracker {

    private Region rgn = null;
    private double pw = 0;
    private double ph = 0;
    /**
     * Set when width or height has changed since the last onResizing call.
     */
    private boolean bw = false;
    private boolean bh = false;

    public MyFxResizingTracker(Region rgn) {
        this.rgn = rgn;
    }

    public void tracking(IResizingTracker listener) {
        if (rgn != null) {
            rgn.widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    pw = (Double) newValue;
                    bw = true;
                    // Both dimensions are updated, so report them together and start a new pair.
                    if (bw && bh) {
                        listener.onResizing(pw, ph);
                        bw = false;
                        bh = false;
                    }
                }
            });

            rgn.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    ph = (Double) newValue;
                    bh = true;
                    if (bw && bh) {
                        listener.onResizing(pw, ph);
                        bw = false;
                        bh = false;
                    }
                }
            });
        }
    }

    public void resize(double w, double h) {
        bw = false;
        bh = false;

        // Rounding makes fractional layout sizes compare as whole pixels, e.g. 799.6 and 800.4
        // both become 800.
        pw = Math.round(pw);
        ph = Math.round(ph);
        w = Math.round(w);
        h = Math.round(h);

        // Both flags stay false here, so only the second of the two size events triggers the
        // callback.
        if (pw != w && ph != h) {
            rgn.setPrefWidth(w);
            rgn.setPrefHeight(h);
        } else if (pw != w && ph == h) { //pw==w && ph==h 已经同步了
            bh = true;
            rgn.setPrefWidth(w);
        } else if (pw == w && ph != h) {
            bw = true;
            rgn.setPrefHeight(h);
        }
    }

    /**
     * 微调 Preferred 宽高并重设大小，以重新触发宽高变化
     */
    public void refresh() {
        bw = false;
        bh = false;
        // Nudging the preferred sizes up and then resizing down changes both dimensions, so the
        // size listeners fire again; the flags are cleared after each step.
        rgn.setPrefWidth(pw + 1);
        bw = false;
        rgn.setPrefHeight(ph + 1);
        bh = false;
        rgn.resize(pw - 1, ph - 1);
    }

    public interface IResizingTracker {
        void onResizing(double w, double h);
    }

}
