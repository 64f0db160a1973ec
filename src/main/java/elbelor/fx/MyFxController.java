package elbelor.fx;

import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.stage.Stage;

/**
 * Base of the FXML controllers: FXMLLoader calls initialize, the creator hands in the root and the
 * stage and calls afterInit once the scene is set.
 */
public abstract class MyFxController implements Initializable {

    private Parent root = null;
    private Stage stage = null;

    public void setRoot(Parent root) {
        this.root = root;
    }

    public Parent getRoot() {
        return root;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public abstract void afterInit();
}
