/*
 * Base controller that loads an FXML scene onto a Stage and can report scene resizes through
 * overridable hooks. create loads the FXML, gives the controller its root, stage and scene, and
 * forwards the stage's shown and hidden events to onShown. When the tracker is enabled, afterInit
 * listens to the scene size. The first change calls onScnResizing and starts a polling thread;
 * once two samples ten ms apart match, that thread runs onScnResized on the FX thread.
 * onScnResized recomputes whether the scene is taller than it is wide, and a flip of that flag
 * calls onScnAspectChanged. afterInit needs the scene that create sets.
 */
package elbelor.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxSceneController extends MyFxController {

    protected static Logger log = LoggerFactory.getLogger(MyFxSceneController.class);

    /**
     * Returns null if the FXML cannot be read. The FXML's controller must be a
     * MyFxSceneController. Positive w and h fix the initial scene size; otherwise the root's
     * preferred size is used. css is optional.
     */
    public static MyFxSceneController create(URL fxml, Stage stg, double w, double h, URL css, boolean useResizeTracker) {
        MyFxSceneController ctr = null;
        Parent root = null;
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(fxml);
        loader.setBuilderFactory(new JavaFXBuilderFactory());

        try (InputStream in = fxml.openStream()) {
            root = loader.load(in);
        } catch (IOException e) {
            log.trace("create : " + e.getMessage());
            e.printStackTrace();
        }

        // Only a loaded root gets wired up; on a load failure the method still logs and returns
        // null.
        if (root != null && loader != null) {
            ctr = loader.getController();
            ctr.setRoot(root);

            ctr.setStage(stg);

            Scene scn = null;
            if (w > 0 && h > 0)
                scn = new Scene(root, w, h);
            else
                scn = new Scene(root);
            if (css != null)
                scn.getStylesheets().add(css.toExternalForm());
            stg.setScene(scn);
            ctr.setScene(scn);

            ctr.setUseResizeTracker(useResizeTracker);

            // Effectively final copy, so the anonymous handlers below can capture it.
            MyFxSceneController finalctrl = ctr;
            // Replaces any shown or hidden handler already set on the stage.
            stg.setOnShown(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    finalctrl.onShown(true);
                }
            });
            stg.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    finalctrl.onShown(false);
                }
            });
        }

        log.trace("fxml: " + fxml.getPath());
        return ctr;
    }

    private Scene scn = null;

    public void setScene(Scene scn) {
        this.scn = scn;
    }

    public Scene getScene() {
        return this.scn;
    }

    /**
     * Latest scene size, written by the FX listeners and read by the polling thread.
     */
    protected volatile double scn_w = 0;
    protected volatile double scn_h = 0;
    private volatile double oldScnW = 0;
    private volatile double oldScnH = 0;
    /**
     * True from the first size change until the polling thread finishes, so only one thread is
     * started per resize burst.
     */
    private volatile boolean scnResizing = false;

    //各个是否使用resize tracker
    private boolean bUseResizeTracker = false;

    public void setUseResizeTracker(boolean b) {
        this.bUseResizeTracker = b;
    }

    //==== Resize Tracker ============
    private DoubleProperty scnSizeChangeProp = new SimpleDoubleProperty(0);
    private BooleanProperty scnAspectChangeProp = new SimpleBooleanProperty(false);//false=HorizontalLike，true=VerticalLike

    public boolean getScnResizing() {
        return scnResizing;
    }

    /**
     * 由 FXML 加载时调用
     *
     * @param location
     * @param resources
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        log.warn("MyFxSceneController.initialize(): This function is not implemented.");
    }

    /**
     * 记录初始宽高，若启用了 resize tracker 则开始跟踪 scene 的宽高变化
     */
    @Override
    public void afterInit() {
        // Seeds both the current size and the snapshot, so polling starts from the scene's size at
        // init.
        scn_w = oldScnW = scn.getWidth();
        scn_h = oldScnH = scn.getHeight();

        if (bUseResizeTracker) {

            scn.widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    scn_w = (Double) newValue;

                    // Packs both dimensions into one value, e.g. 1280x720 gives 12800720, so one
                    // listener notices either change.
                    scnSizeChangeProp.set(scn_w * 10000 + scn_h);
                }
            });

            scn.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    scn_h = (Double) newValue;

                    scnSizeChangeProp.set(scn_w * 10000 + scn_h);
                }
            });

            scnSizeChangeProp.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    if (!scnResizing) {
                        // The flag is set before the thread starts, so further changes during a
                        // drag do not start another one.
                        scnResizing = true;
                        onScnResizing();
                        beginSizeTracking();
                    }
                }
            });

            // Seeds the aspect flag so the listener fires only on a real flip: 800x600 stores
            // false, and a later 600x800 calls onScnAspectChanged(true).
            scnAspectChangeProp.set(scn_w < scn_h);
            scnAspectChangeProp.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    onScnAspectChanged(newValue);
                }
            });
        }
    }

    /**
     * 当前界面是否可见
     */
    public void onShown(boolean bShow) {
        log.trace("@Overridable function : {} onShown {}", this.getClass(), bShow);
    }

    /**
     * Polling period in milliseconds between scene size samples.
     */
    protected final int RESIZE_TIME_INTERVAL = 10;

    private void beginSizeTracking() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (chkScnResizingEnd()) {
                        break;
                    }
                    // Taken before sleeping, so the next check compares against the size one
                    // interval earlier.
                    oldScnW = scn_w;
                    oldScnH = scn_h;
                    try {
                        Thread.sleep(RESIZE_TIME_INTERVAL);
                    } catch (InterruptedException e) {
                        log.trace("create : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                // Queued to the FX thread; the snapshot and flag are reset right after on this
                // thread.
                Platform.runLater(() -> onScnResized());
                oldScnW = scn_w;
                oldScnH = scn_h;
                scnResizing = false;
            }
        }).start();
    }

    /**
     * 宽高不再变化时返回 true，随后回调 onScnResized
     *
     * @return
     */
    synchronized private boolean chkScnResizingEnd() {
        if (scn_w != oldScnW)
            return false;
        if (scn_h != oldScnH)
            return false;
        return true;
    }

    /**
     * 开始resize宽高改变;
     * 调用 onScnResized 时resizing 已结束;
     */
    protected void onScnResizing() {
        // Runs on the FX thread inside the size listener, before polling starts; subclasses
        // override it.
        log.warn("MyFxSceneController.onScnResizing(): This function is not implemented.");
    }

    /**
     * 结束resize，更新长宽比例
     */
    protected void onScnResized() {
        scnAspectChangeProp.set(scn_w < scn_h);
    }

    protected void onScnAspectChanged(boolean b) {
        log.trace("MyFxSceneController.onScnAspectChanged(" + b + ")");
    }

    /**
     * 以 scene 当前宽度重设 stage 宽度
     */
    protected void sizeRefresh() {
        // Reads the scene through the root and assumes its window is a Stage.
        Scene scn = getRoot().getScene();
        Stage stg = (Stage) scn.getWindow();

        double width = scn.getWidth();

        stg.setWidth(width);
    }
}
