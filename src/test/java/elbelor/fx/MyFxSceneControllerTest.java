/*
 * Tests a scene controller and two size trackers. Stages and nodes are built and changed on the FX
 * thread through onFx, while the test thread waits on latches and queues with timeouts. Recorder
 * turns the controller's resize and aspect callbacks into those latches and queue entries, so each
 * assertion shows whether a callback came.
 */
package elbelor.fx;

import static elbelor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

public class MyFxSceneControllerTest {

    /** Keeps the base afterInit and records the resize callbacks. */
    public static class Recorder extends MyFxSceneController {
        /**
         * Each latch opens on the first call of its callback. Later calls change nothing.
         */
        final CountDownLatch resizing = new CountDownLatch(1);
        final CountDownLatch resized = new CountDownLatch(1);
        final BlockingQueue<Boolean> aspects = new LinkedBlockingQueue<>();

        /**
         * Left empty, so loading the FXML runs no setup of its own.
         */
        @Override
        public void initialize(URL location, ResourceBundle resources) {
        }

        @Override
        protected void onScnResizing() {
            resizing.countDown();
        }

        @Override
        protected void onScnResized() {
            // Runs the base handling before counting down.
            super.onScnResized();
            resized.countDown();
        }

        @Override
        protected void onScnAspectChanged(boolean b) {
            aspects.add(b);
        }
    }

    @Test
    void createdSceneReportsResizesAndTheTurnFromWideToTall() throws Exception {
        Stage stage = onFx(() -> new Stage());
        // The cast holds only if create returns the Recorder controller named by Recorder.fxml.
        Recorder ctr = (Recorder) onFx(() -> {
            MyFxSceneController created = MyFxSceneController.create(getClass().getResource("Recorder.fxml"), stage, 400, 300, null, true);
            created.afterInit();
            stage.show();
            return created;
        });
        // Widening from 400 to 420 keeps the width above the 300 height, so both resize callbacks
        // fire but no aspect change is recorded.
        onFx(() -> stage.setWidth(420));
        assertTrue(ctr.resizing.await(5, TimeUnit.SECONDS));
        assertTrue(ctr.resized.await(5, TimeUnit.SECONDS));
        assertTrue(ctr.aspects.isEmpty());

        // At 200 by 500 the height exceeds the width, and the aspect callback receives true.
        onFx(() -> {
            stage.setWidth(200);
            stage.setHeight(500);
        });
        assertEquals(Boolean.TRUE, ctr.aspects.poll(5, TimeUnit.SECONDS));
        onFx(() -> {
            ctr.sizeRefresh();
            assertEquals(ctr.getScene().getWidth(), stage.getWidth());
            stage.close();
        });
    }

    @Test
    void resizedTrackerCallsBackOnceTheSizeStopsChanging() throws Exception {
        Pane pane = new Pane();
        BlockingQueue<String> sizes = new LinkedBlockingQueue<>();
        // The callback gets the width and height cut to whole numbers, for example "300x200".
        new MyFxResizedTracker(pane).tracking((w, h) -> sizes.add((int) w + "x" + (int) h));
        onFx(() -> pane.resize(300, 200));
        assertEquals("300x200", sizes.poll(5, TimeUnit.SECONDS));
        // No second callback within 300 ms shows that one resize gives a single report.
        assertEquals(null, sizes.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void resizingTrackerCallsBackWhenBothSizesChangeAndResizeSetsTheSize() throws Exception {
        Pane pane = new Pane();
        // The preferred size gives the pane 300 by 200 once it is laid out in the shown stage.
        // That is the first size reported.
        pane.setPrefSize(300, 200);
        BlockingQueue<String> sizes = new LinkedBlockingQueue<>();
        MyFxResizingTracker tracker = new MyFxResizingTracker(pane);
        tracker.tracking((w, h) -> sizes.add((int) w + "x" + (int) h));
        Stage stage = onFx(() -> {
            Stage shown = new Stage();
            shown.setScene(new Scene(new Group(pane), 600, 400));
            shown.show();
            return shown;
        });
        assertEquals("300x200", sizes.poll(5, TimeUnit.SECONDS));

        // Each resize sets the pane's size and is reported with the new width and height.
        onFx(() -> tracker.resize(400, 250));
        assertEquals("400x250", sizes.poll(5, TimeUnit.SECONDS));
        onFx(() -> tracker.resize(500, 250));
        assertEquals("500x250", sizes.poll(5, TimeUnit.SECONDS));
        onFx(stage::close);
    }
}
