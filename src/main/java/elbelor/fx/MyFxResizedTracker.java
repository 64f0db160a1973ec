/*
 * Watches a Region's width and height and reports the final size once, after the size stops
 * changing. The width and height listeners store the latest values and fold them into one combined
 * number property. The first change of that property while no tracking is running starts a
 * background thread. That thread compares the current size to a snapshot every
 * RESIZE_TIME_INTERVAL ms; when two samples match, it posts onResized to the FX application thread
 * and clears the resizing flag. tracking must be given the listener before any callback can fire.
 */
package elbelor.fx;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 跟踪 Region 的宽高变化，变化停止后回调 onResized
 */
public class MyFxResizedTracker {

    protected Logger log = LoggerFactory.getLogger(getClass());


    private Region rgn = null;
    /**
     * Latest size, written by the FX listeners and read by the polling thread, hence volatile.
     */
    private volatile double pw = 0;
    private volatile double ph = 0;
    /**
     * Snapshot from the previous poll; the size counts as settled when it equals pw and ph.
     */
    private volatile double pwOld = 0;
    private volatile double phOld = 0;

    /**
     * True from beginTracking until the polling thread finishes, so at most one thread is started
     * per resize burst.
     */
    private volatile boolean bResizing = false;
    /**
     * Packs both sizes into one value, e.g. 800x600 gives 8000600, so a single listener sees a
     * change in either dimension.
     */
    private DoubleProperty sizeChangeProp = new SimpleDoubleProperty(0);

    private IResizedTracker listener = null;

    /**
     * Polling period in milliseconds between size samples.
     */
    protected final int RESIZE_TIME_INTERVAL = 1;

    private boolean bDebug = false;
    public void setDebug(boolean b){
        bDebug = b;
    }

    public MyFxResizedTracker(Region rgn) {
        this.rgn = rgn;
    }

    public void tracking(IResizedTracker listener) {
        this.listener = listener;

        if (rgn != null) {
            rgn.widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        log.trace("MyFxResizedTracker.tracking : " + e.getMessage());
                    }
                    pw = (Double) newValue;
                    // Uses the last known height, so a width change alone still changes the
                    // combined value.
                    sizeChangeProp.set(pw * 10000 + ph);

                    if (bDebug)
                        log.trace("MyFxResizedTracker.tracking() : w_prop(" + (int) pw + "," + (int) ph + ")");
                }
            });

            rgn.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        log.trace("MyFxResizedTracker.tracking : " + e.getMessage());
                        e.printStackTrace();
                    }
                    ph = (Double) newValue;
                    sizeChangeProp.set(pw * 10000 + ph);

                    if (bDebug)
                        log.trace("MyFxResizedTracker.tracking() : h_prop(" + (int) pw + "," + (int) ph + ")");
                }
            });

            sizeChangeProp.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    // Ignores changes while a polling thread is already running; that thread will
                    // see the new size on its next sample.
                    if (!bResizing) {
                        beginTracking();
                    }
                }
            });
        }
    }

    private void beginTracking() {
        bResizing = true;
        if (bDebug)
            log.trace("MyFxResizedTracker.beginTracking() tracking beg...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Exits once neither dimension changed during the last interval.
                    if (chkResizingEnd()) {
                        break;
                    }
                    if (bDebug)
                        log.trace("MyFxResizedTracker.beginTracking() : tracking (" + (int) pw + "," + (int) ph + ")");
                    // Taken before sleeping, so the next check compares against the size one
                    // interval earlier.
                    pwOld = pw;
                    phOld = ph;
                    try {
                        Thread.sleep(RESIZE_TIME_INTERVAL);
                    } catch (InterruptedException e) {
                        log.trace("MyFxResizedTracker.tracking : " + e.getMessage());
                    }
                }
                if (bDebug)
                    log.trace("MyFxResizedTracker.beginTracking() tracking end...");
                // Runs the callback on the FX thread with the size at the moment it is queued.
                Platform.runLater(() -> listener.onResized(pw, ph));
                pwOld = pw;
                phOld = ph;
                // Cleared last, so the next size change starts a new polling thread.
                bResizing = false;
            }
        }).start();
    }

    /**
     * 宽高不再变化时返回 true，随后回调 onResized
     *
     * @return
     */
    private boolean chkResizingEnd() {
        if (pw != pwOld)
            return false;
        if (ph != phOld)
            return false;
        return true;
    }

    /**
     * 按当前记录的宽高重设 Region 大小
     */
    public void refresh() {
        // Uses the last size seen by the listeners; before any change both are zero.
        rgn.resize(pw, ph);
    }

    public interface IResizedTracker {
        void onResized(double w, double h);
    }

}
