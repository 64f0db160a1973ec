/*
 * Starts a JavaFX application that loads the preset dialog from CommentWrite.fxml and sets its
 * controller to bus mode before setList, so the lists come from the bus keys. It then shows the
 * dialog in an undecorated stage, which has no title bar.
 */
package elbelor.ctr;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Example: opens the preset dialog as the bus plug-in does, on config.json of the working directory.
 */
public class CommentWriteExample extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(CommentWriteController.class.getResource("CommentWrite.fxml"));
        Parent root = loader.load();
        CommentWriteController ctr = loader.getController();
        ctr.busOrAbus = CommentWriteController.BusOrAbus.bus;
        ctr.setList();

        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(new Scene(root));
        stage.show();
    }
}
