/*
 * Shows JavaFX alerts that block until they are closed. Each alert is owned by the focused showing
 * window when there is one. The information and warning boxes also close themselves after a given
 * number of milliseconds: a pause sets OK as the result and closes the box.
 */
package elbelor.fx;

import javafx.animation.PauseTransition;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.util.Duration;

import elbelor.util.EtcUtil;

/**
 * Message boxes. Each returns when its box is closed.
 */
public class MyFxAlert {

    /**
     * Milliseconds a message box stays before it closes itself.
     */
    public static final int NORMAL_WAIT = 3000;

    public static void showMsgBox(String msg, int wait) {
        showTimedBox(Alert.AlertType.INFORMATION, msg, wait);
    }

    public static void showWarningBox(String msg, int wait) {
        showTimedBox(Alert.AlertType.WARNING, msg, wait);
    }

    public static void showErrBox(String msg) {
        create(Alert.AlertType.ERROR, msg).showAndWait();
    }

    /**
     * @return true when OK is pressed
     */
    public static boolean showConfirmBox(String title, String msg) {
        Alert alert = create(Alert.AlertType.CONFIRMATION, msg);
        alert.setTitle(title);
        // A box closed any way other than OK has no OK result, so it counts as false.
        return alert.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
    }

    private static Alert create(Alert.AlertType type, String msg) {
        Alert alert = new Alert(type, msg);
        alert.setResizable(true);
        if (EtcUtil.getOwner() != null)
            alert.initOwner(EtcUtil.getOwner());
        return alert;
    }

    private static void showTimedBox(Alert.AlertType type, String msg, int wait) {
        Alert alert = create(type, msg);
        // The pause must be started before showAndWait blocks, since it runs on the JavaFX
        // timeline meanwhile. Stopping it afterwards keeps its handler from running on a box the
        // user already closed.
        PauseTransition pause = new PauseTransition(Duration.millis(wait));
        pause.setOnFinished(e -> {
            alert.setResult(ButtonType.OK);
            alert.close();
        });
        pause.play();
        alert.showAndWait();
        pause.stop();
    }
}
