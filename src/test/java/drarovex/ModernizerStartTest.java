/*
 * Tests the start of the Modernizer window, running JavaFX work through FxTestSupport.onFx. One
 * test checks that create builds the controller from the FXML with every @FXML field injected and
 * one stylesheet. Another checks that a stage position saved to config.json through Config is read
 * back and applied to a new stage. The last checks that a second launched process is refused by
 * SingleInstanceChecker while the first is notified.
 */
package drarovex;

import static elbelor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.stage.Stage;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import elbelor.FxTestSupport;
import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.util.ScreenPositionUtil;
import elbelor.util.SingleInstanceChecker;

class ModernizerStartTest {

    @Test
    void windowIsBuiltFromFxmlWithEveryControl() throws Exception {
        MyFxSceneController ctr = onFx(() -> MyFxSceneController.create(getClass().getResource("/drarovex/Modernizer.fxml"),
                new Stage(), 800, 280, getClass().getResource("/res/modernizer.css"), true));
        assertTrue(ctr instanceof ModernizerController);
        for (Field field : ModernizerController.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(FXML.class)) {
                field.setAccessible(true);
                // The failure message names the field the FXML did not inject.
                assertNotNull(field.get(ctr), field.getName());
            }
        }
        assertEquals(1, ctr.getScene().getStylesheets().size());
    }

    @Test
    void positionSavedOnCloseComesBackOnNextStart() throws Exception {
        String saved = onFx(() -> {
            Stage stage = new Stage();
            stage.setX(120);
            stage.setY(80);
            stage.setWidth(640);
            stage.setHeight(300);
            stage.show();
            String position = ScreenPositionUtil.getStagePosition(stage);
            stage.close();
            // The key becomes nested objects modernizer, geometry, position, which the raw JSON
            // read below walks with path.
            Config.getInstance().setString("modernizer/geometry/position", position);
            Config.getInstance().Save(null);
            return position;
        });
        assertEquals("120,80,640,300", saved);
        String inFile = new ObjectMapper().readTree(Path.of("config.json").toFile())
                .path("modernizer").path("geometry").path("position").asText();
        assertEquals(saved, inFile);

        String restored = onFx(() -> {
            Stage stage = new Stage();
            ScreenPositionUtil.setStagePosition(Config.getInstance().getString("modernizer/geometry/position"), stage);
            // The malformed and blank positions that follow are ignored, so the stage keeps
            // 120,80,640,300.
            ScreenPositionUtil.setStagePosition("1,2,three,4", stage);
            ScreenPositionUtil.setStagePosition("", stage);
            stage.show();
            String position = ScreenPositionUtil.getStagePosition(stage);
            stage.close();
            return position;
        });
        assertEquals(saved, restored);
        // A stage that is not showing gives the empty string.
        assertEquals("", onFx(() -> ScreenPositionUtil.getStagePosition(new Stage())));
    }

    @Test
    void secondInstanceIsRefusedAndTheFirstIsTold() throws Exception {
        CountDownLatch told = new CountDownLatch(1);
        // This JVM takes the lock first, so the launched process must find the port file and
        // connect; that connection counts the latch down.
        assertTrue(SingleInstanceChecker.INSTANCE.isOnlyInstance(told::countDown, false));

        Path work = Files.createDirectories(Path.of("second-instance"));
        // The child shares this temp directory, and so the same lock and port file, but has its
        // own working directory. Exit code 0 and no config.json there show it ended without
        // writing settings.
        Process second = FxTestSupport.launchModernizer(work, Path.of(System.getProperty("java.io.tmpdir")));
        assertTrue(told.await(30, TimeUnit.SECONDS));
        assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second instance ends by itself");
        assertEquals(0, second.exitValue());
        assertTrue(Files.notExists(work.resolve("config.json")));
    }
}
