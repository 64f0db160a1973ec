/*
 * Tests the preset dialog's controller in bus mode. Each test seeds three template keys under
 * bus/reportdata in the Config singleton, loads CommentWrite.fxml, calls setList and shows the
 * dialog. It then presses buttons or fires mouse events on the JavaFX thread and checks the lists,
 * the message label and the keys written back. Templates are stored as items joined by "//".
 * setList drops empty and repeated items, and saving writes each item followed by "//". The stage
 * is closed after each test.
 */
package elbelor.ctr;

import static elbelor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;

/**
 * The preset dialog loaded from CommentWrite.fxml for the bus plug-in, on Config's config.json.
 */
class CommentWriteControllerTest {
    static final String KEY = "bus/reportdata/";

    CommentWriteController ctr;
    Stage stage;

    @BeforeEach
    void openDialog() throws Exception {
        // Each value holds a repeat or an empty item at either end, giving the expected lists [A,
        // B], [R1, R2] and [X].
        Config.getInstance().setString(KEY + "commenttemplete", "A//B//A//");
        Config.getInstance().setString(KEY + "breasttemplete", "//R1//R2");
        Config.getInstance().setString(KEY + "axillatemplete", "X//");
        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(CommentWriteController.class.getResource("CommentWrite.fxml"));
            Parent root = loader.load();
            ctr = loader.getController();
            ctr.busOrAbus = CommentWriteController.BusOrAbus.bus;
            ctr.setList();
            stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return null;
        });
    }

    @AfterEach
    void closeDialog() throws Exception {
        onFx(stage::close);
    }

    Button button(String id) {
        return (Button) stage.getScene().lookup("#" + id);
    }

    static MouseEvent mouse(EventType<MouseEvent> type, double sceneX, double sceneY, double screenX, double screenY) {
        // The arguments give a primary-button event with click count 1, the primary-button-down
        // flag set, and synthesized true.
        return new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    static void click(Node node) {
        // The tests press delete, edit, submit and cancel with this MOUSE_CLICKED event, and add
        // with fire.
        node.fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0));
    }

    @Test
    void setListLoadsTheThreeListsWithoutDuplicatesOrBlanks() throws Exception {
        assertEquals(List.of("A", "B"), ctr.comment_listView.getItems());
        assertEquals(List.of("R1", "R2"), ctr.breast_listView.getItems());
        assertEquals(List.of("X"), ctr.axilla_listView.getItems());
        assertFalse(ctr.duplicate_value_check());
        ctr.arrayListAxillaItems.add("X");
        // A second X in the axilla list makes the duplicate check true.
        assertTrue(ctr.duplicate_value_check());
    }

    @Test
    void addPutsOnePlaceholderAfterTheSelectedRow() throws Exception {
        List<String> items = ctr.arrayListCommentItems;
        onFx(() -> {
            // With row 0 selected, the first add puts a placeholder at index 1 between A and B.
            // The second add is refused with a message, so the size stays 3.
            ctr.comment_listView.getSelectionModel().select(0);
            button("add_comment_btn").fire();
            button("add_comment_btn").fire();
        });
        assertEquals(3, items.size());
        assertEquals("A", items.get(0));
        assertEquals("B", items.get(2));
        assertFalse(ctr.systemMessage.getText().isEmpty(), "the second add is refused");

        // an empty comment list: add, delete the added row, add again
        onFx(() -> {
            // On an empty list add works without a selection. Deleting that row and clearing the
            // message lets a later add succeed, leaving one row and no message.
            items.clear();
            button("add_comment_btn").fire();
            ctr.comment_listView.getSelectionModel().select(0);
            click(button("delete_comment_btn"));
            ctr.system_message_clear();
            button("add_comment_btn").fire();
        });
        assertEquals(1, items.size());
        assertTrue(ctr.systemMessage.getText().isEmpty());
    }

    @Test
    void deleteSavesTheListAndKeepsItWhenNothingIsSelected() throws Exception {
        onFx(() -> {
            // focusedNode picks the list that delete acts on. With no row selected, the list is
            // unchanged but still saved, turning //R1//R2 into R1//R2//.
            ctr.focusedNode = "breast";
            click(button("delete_comment_btn"));
        });
        assertEquals(List.of("R1", "R2"), ctr.breast_listView.getItems());
        assertEquals("R1//R2//", Config.getInstance().getString(KEY + "breasttemplete"));

        onFx(() -> {
            ctr.focusedNode = "breast";
            ctr.breast_listView.getSelectionModel().select("R1");
            click(button("delete_comment_btn"));
        });
        assertEquals(List.of("R2"), ctr.breast_listView.getItems());
        assertEquals("R2//", Config.getInstance().getString(KEY + "breasttemplete"));
    }

    @Test
    void editStartsEditingTheSelectedRow() throws Exception {
        onFx(() -> {
            ctr.comment_listView.getSelectionModel().select(1);
            click(button("edit_comment_btn"));
        });
        assertEquals(1, ctr.comment_listView.getEditingIndex());
    }

    @Test
    void submitSavesTheListsAndClosesWhileCancelOnlyCloses() throws Exception {
        onFx(() -> {
            ctr.arrayListCommentItems.add("C");
            click(button("submit_btn"));
        });
        assertFalse(stage.isShowing());
        assertEquals("A//B//C//", Config.getInstance().getString(KEY + "commenttemplete"));
        assertEquals("R1//R2//", Config.getInstance().getString(KEY + "breasttemplete"));
        assertEquals("X//", Config.getInstance().getString(KEY + "axillatemplete"));

        // The stage was closed by submit, so the dialog is opened again by hand; the after-each
        // step then closes this second stage.
        openDialog();
        onFx(() -> {
            ctr.arrayListAxillaItems.add("Y");
            click(button("cancel_btn"));
        });
        assertFalse(stage.isShowing());
        // Cancel closes without saving, so Y never reaches the key.
        assertEquals("X//", Config.getInstance().getString(KEY + "axillatemplete"));
    }

    @Test
    void dragMovesTheWindow() throws Exception {
        onFx(() -> {
            stage.setX(100);
            stage.setY(100);
            Node pane = stage.getScene().getRoot();
            // The expected 150,120 is the drag point 155,125 less the 5,5 scene offset, which
            // equals 100,100 plus the 50,20 the pointer moved.
            pane.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 5, 5, 105, 105));
            pane.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 5, 5, 155, 125));
        });
        assertEquals(150, stage.getX());
        assertEquals(120, stage.getY());
    }

    @Test
    void templeteUpdateAndWindowPointWriteTheirKeys() throws Exception {
        // templete_update writes "//" before each item rather than after it, so [A, B] becomes
        // //A//B and [X] becomes //X.
        ctr.templete_update();
        assertEquals("//A//B", Config.getInstance().getString(KEY + "commenttemplete"));
        assertEquals("//X", Config.getInstance().getString(KEY + "axillatemplete"));

        // The mode argument picks the key: bus writes under bus/position, abus under
        // abus3d/position.
        ctr.commentWindowPoint("10,20", CommentWriteController.BusOrAbus.bus);
        ctr.commentWindowPoint("30,40", CommentWriteController.BusOrAbus.abus);
        assertEquals("10,20", Config.getInstance().getString("bus/position/commentdialogposition"));
        assertEquals("30,40", Config.getInstance().getString("abus3d/position/commentdialogposition"));
    }
}
