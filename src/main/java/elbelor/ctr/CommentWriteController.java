/*
 * A JavaFX dialog controller for editing three lists of preset text (comment, breast and axilla)
 * stored in the shared Config under a "bus" or "abus3d" prefix picked by busOrAbus. setList reads
 * each "//"-separated setting into an ObservableList, shows it in its ListView and drops
 * duplicates and blanks. Buttons then add a placeholder line, start an in-place edit, or delete
 * the selected line in whichever list last gained focus, tracked in focusedNode. save_properties
 * joins each list back into a "//"-separated string and saves Config; delete and submit both call
 * it. busOrAbus must be set before setList or either save method runs, because it chooses the
 * Config keys.
 */
package elbelor.ctr;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.mod.ReportArchiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentWriteController implements Initializable{
	
	/**
	 * Selects which area an insertion targets; setInsertText stores it in insertMenu.
	 */
	public enum Target {
		rightBreast, leftBreast, rightAxilla, leftAxilla, comment, rowComment
	}
	/**
	 * Chooses the Config key prefix: bus maps to "bus" and abus maps to "abus3d".
	 */
	public enum BusOrAbus{
		bus, abus
	}

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@FXML
	protected ListView<String> comment_listView;
	@FXML
	protected ListView<String> breast_listView;
	@FXML
	protected ListView<String> axilla_listView;

	@FXML
	private Button add_comment_btn;
	@FXML
	private Button delete_comment_btn;
	@FXML
	private Button edit_comment_btn;

	@FXML
	private Button submit_btn;
	@FXML
	private Button cancel_btn;
	@FXML
	private AnchorPane comment_allpane;

	@FXML
	Label systemMessage;

	@FXML
	private VBox commentVbox;

	/**
	 * Backing data for the three ListViews; setList fills them, the buttons edit them and the save
	 * methods serialise them in order.
	 */
	protected ObservableList<String> arrayListCommentItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListBreastItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListAxillaItems = FXCollections.observableArrayList();
	private TextArea txtAddItem = new TextArea();
	/**
	 * The add handler and setList push one new TextArea here for each item they add; delete does
	 * not touch these lists.
	 */
	protected List<TextArea> commentTextareaList = new ArrayList<TextArea>();
	protected List<TextArea> breastTextareaList = new ArrayList<TextArea>();
	protected List<TextArea> axillaTextareaList = new ArrayList<TextArea>();
	/**
	 * Index of the line last located by the add, edit or delete handler; add sets it to the
	 * position where the placeholder goes.
	 */
	protected Integer selectedIdx;
	protected Integer editIdx = 0;
	/**
	 * Add-button state: 0 means a new placeholder may be inserted, 1 means a placeholder is still
	 * in the focused list, so the user is asked to edit it first.
	 */
	protected Integer insertIdx = 0;
	private Node editNode;
	/**
	 * Holds only the literals "comment", "breast" or "axilla" assigned in this class, so the ==
	 * comparisons in the handlers match those same literals.
	 */
	protected String focusedNode ="comment";
	protected Target insertMenu;
	// Drag for window
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage stage = null;
	
	public ReportArchiver reportArchiver = null;
	protected  BusOrAbus busOrAbus;

	// Node 가져오기
	public void setTextAreaNode(Node node) {
		// Stores a node for other code to read back through getTextAreaNode; nothing in this class
		// reads editNode itself.
		editNode = node;
	}
	public Node getTextAreaNode() {
		return editNode;
	}
	public void setInsertText(Target menu) {
		insertMenu = menu;
	}

	/**
	 * Lets the undecorated-style pane move its window: the press records where inside the scene
	 * the pointer grabbed, and each drag places the window so that point stays under the cursor.
	 */
	private void stageDragableMoveWindow()
    {
        comment_allpane.setOnMousePressed(event ->{
            // Scene coordinates are the grab offset from the scene origin, later subtracted from
            // screen coordinates.
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        comment_allpane.setOnMouseDragged(event ->{
            stage = (Stage)comment_allpane.getScene().getWindow();
            // Example: grabbed at scene (40,10) and dragged to screen (500,300), the window moves
            // to (460,290); it also turns 80% opaque while moving.
            stage.setX(event.getScreenX() - xOffset);
            stage.setY(event.getScreenY() - yOffset);
            stage.setOpacity(.8f);
        });
        comment_allpane.setOnDragDone(event -> {
            stage = (Stage)comment_allpane.getScene().getWindow();
            stage.setOpacity(1.0f);
        });
        // Release restores full opacity; the drag-done handler does the same for drag-and-drop
        // gestures.
        comment_allpane.setOnMouseReleased(event -> {
            stage = (Stage)comment_allpane.getScene().getWindow();
            stage.setOpacity(1.0f);
        });
    }

	/**
	 * Writes each item followed by "//", so [A,B] becomes "A//B//"; String.split in setList drops
	 * the trailing empty piece when reading it back.
	 */
	public void save_properties() {
		log.trace("save properties excute");
		String comment_tmp = "";
		String breast_tmp = "";
		String axilla_tmp = "";
		for(int i = 0;i< arrayListCommentItems.size(); i++) {
			String text = arrayListCommentItems.get(i);
			comment_tmp = comment_tmp+text+"//";
		}
		for(int i = 0;i< arrayListBreastItems.size(); i++) {
			String text = arrayListBreastItems.get(i);
			breast_tmp = breast_tmp+text+"//";
		}
		for(int i = 0;i< arrayListAxillaItems.size(); i++) {
			String text = arrayListAxillaItems.get(i);
			axilla_tmp = axilla_tmp+text+"//";
		}
		String pluginName = null;
		// With busOrAbus unset this method logs and returns before touching Config, so nothing is
		// saved.
		if(busOrAbus == BusOrAbus.bus) {
			pluginName = "bus";
		}else if(busOrAbus == BusOrAbus.abus) {
			pluginName = "abus3d";
		}else {
			log.error("busOrAbus null");
			return;
		}
		// Newlines are stripped so a multi-line edit is saved as one line; the "//" separator is
		// not escaped, so an item containing "//" reloads as two items.
		Config.getInstance().setString(pluginName+"/reportdata/commenttemplete",comment_tmp.replaceAll(("\n"),""));
		Config.getInstance().setString(pluginName+"/reportdata/breasttemplete", breast_tmp.replaceAll(("\n"),""));
		Config.getInstance().setString(pluginName+"/reportdata/axillatemplete",axilla_tmp.replaceAll(("\n"),""));
		// Persists all three keys at once after they are set.
		Config.getInstance().Save(null);
	}

	/**
	 * Runs once when the FXML is loaded; it wires dragging, focus tracking and the button
	 * handlers, but loads no data, which setList does later.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		stageDragableMoveWindow();

		txtAddItem.setEditable(true);

		//Comment Listview Focused 시 focusedNode값 변경하기
		comment_listView.focusedProperty().addListener((ObservableValue<? extends Boolean>ov, Boolean onHidden, Boolean onShown)-> {
			// Updates focusedNode only when a list gains focus, never on loss, so pressing a
			// button that takes focus still acts on the list focused last.
			if(comment_listView.isFocused()) {
				focusedNode = "comment";

			}
		});

		//Breast Listview Focused 시 focusedNode값 변경하기
		breast_listView.focusedProperty().addListener((ObservableValue<? extends Boolean> ov, Boolean onHidden, Boolean onShown)-> {
			if(breast_listView.isFocused()) {
				focusedNode = "breast";

			}
		});

		//Axilla Listview Focused 시 focusedNode값 변경하기
		axilla_listView.focusedProperty().addListener((ObservableValue<? extends Boolean> ov, Boolean onHidden, Boolean onShown)-> {
			if(axilla_listView.isFocused()) {
				focusedNode = "axilla";

			}
		});

		// ADD COMMENT
		add_comment_btn.setOnAction(e -> {
			// Each list is first scanned for the placeholder text, which sets insertIdx to 1 if
			// found and 0 otherwise; an empty list leaves it at 0.
			String placeHolder = "comment preset을 입력해 주세요.";
			log.trace("focusedNode: "+focusedNode);
			if(focusedNode =="comment") {
				String item;
				// The size test runs first, so the null test after it only matters if size() did
				// not already throw.
				if (arrayListCommentItems.size()<1||arrayListCommentItems==null) {
					insertIdx = 0;
				}
				for (int i=0; i <arrayListCommentItems.size();i++) {
					item=arrayListCommentItems.get(i);
					if(item.equals(placeHolder)) {
						insertIdx = 1;
						break;
					}else {
						insertIdx = 0;
					}
				}
			}else if(focusedNode =="breast"){
				String item;
				if (arrayListBreastItems.size()<1||arrayListBreastItems==null) {
					insertIdx = 0;
				}
				for (int i=0; i <arrayListBreastItems.size();i++) {
					item=arrayListBreastItems.get(i);
					if(item.equals(placeHolder)) {
						insertIdx = 1;
						break;
					}else {
						insertIdx = 0;
					}
				}
			}else if(focusedNode =="axilla") {
				String item;
				if (arrayListAxillaItems.size()<1||arrayListAxillaItems==null) {
					insertIdx = 0;
				}
				for (int i=0; i <arrayListAxillaItems.size();i++) {
					item=arrayListAxillaItems.get(i);
					if(item.equals(placeHolder)) {
						insertIdx = 1;
						break;
					}else {
						insertIdx = 0;
					}
				}
			}
			// Inserts the placeholder directly after the selected line, or at the end when nothing
			// is selected.
			if(insertIdx ==0) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss");
				Date currentTime = new Date();
				String dTime = formatter.format(currentTime);
				if(focusedNode=="comment") {
					if(comment_listView.getSelectionModel().getSelectedItem()!=null) {
						String removeStr = comment_listView.getSelectionModel().getSelectedItem();
						// Example: items [A,B,C] with B selected gives index 1+1=2, so the list
						// becomes [A,B,placeholder,C] and row 2 is selected.
						selectedIdx = arrayListCommentItems.indexOf(removeStr)+1;
						// Clearing and resetting the items makes the ListView rebuild its cells
						// around the inserted row.
						comment_listView.setItems(null);
						TextArea textarea = new TextArea();
						commentTextareaList.add(textarea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
						//선택한 라인으로 이동시킴
						comment_listView.getSelectionModel().select(selectedIdx);
					}else {
						// With no selection the size is the insert position, which appends; for an
						// empty list that is index 0.
						selectedIdx = arrayListCommentItems.size();
						comment_listView.setItems(null);
						TextArea textarea = new TextArea();
						commentTextareaList.add(textarea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
					}
				}else if(focusedNode=="breast") {
					if(breast_listView.getSelectionModel().getSelectedItem()!=null) {
						String removeStr = breast_listView.getSelectionModel().getSelectedItem();
						selectedIdx = arrayListBreastItems.indexOf(removeStr)+1;
						breast_listView.setItems(null);
						TextArea textarea = new TextArea();
						breastTextareaList.add(textarea);
						arrayListBreastItems.add(selectedIdx, placeHolder);
						breast_listView.setItems(arrayListBreastItems);
						//선택한 라인으로 이동시킴
						breast_listView.getSelectionModel().select(selectedIdx);
					}else {
						selectedIdx = arrayListBreastItems.size();
						breast_listView.setItems(null);
						TextArea textarea = new TextArea();
						breastTextareaList.add(textarea);
						arrayListBreastItems.add(selectedIdx, placeHolder);
						breast_listView.setItems(arrayListBreastItems);
					}
				}else if(focusedNode=="axilla") {
					if(axilla_listView.getSelectionModel().getSelectedItem()!=null) {
						String removeStr = axilla_listView.getSelectionModel().getSelectedItem();
						selectedIdx = arrayListAxillaItems.indexOf(removeStr)+1;
						axilla_listView.setItems(null);
						TextArea textarea = new TextArea();
						axillaTextareaList.add(textarea);
						arrayListAxillaItems.add(selectedIdx, placeHolder);
						axilla_listView.setItems(arrayListAxillaItems);
						//선택한 라인으로 이동시킴
						axilla_listView.getSelectionModel().select(selectedIdx);
					}else {
						selectedIdx = arrayListAxillaItems.size();
						axilla_listView.setItems(null);
						TextArea textarea = new TextArea();
						axillaTextareaList.add(textarea);
						arrayListAxillaItems.add(selectedIdx, placeHolder);
						axilla_listView.setItems(arrayListAxillaItems);
					}
				}else {
					if(comment_listView.getSelectionModel().getSelectedItem()!=null) {
						String removeStr = comment_listView.getSelectionModel().getSelectedItem();
						selectedIdx = arrayListCommentItems.indexOf(removeStr);
						axilla_listView.setItems(null);
						TextArea textarea = new TextArea();
						commentTextareaList.add(textarea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
						//선택한 라인으로 이동시킴
						comment_listView.getSelectionModel().select(selectedIdx);
					}else {
						selectedIdx = arrayListCommentItems.size();
						comment_listView.setItems(null);
						TextArea textarea = new TextArea();
						commentTextareaList.add(textarea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
					}
				}
				editIdx = 0;
				// Marks a placeholder as pending; the next click rescans and stays blocked until
				// the placeholder text is edited away or deleted.
				insertIdx = 1;
			}else if(insertIdx ==1) {
				// Shows a red warning telling the user to edit the comment that was added but not
				// yet edited.
				systemMessage.setText( "기존에 추가하고 편집되지 않은 comment를 편집해 주세요");
				systemMessage.setStyle("-fx-text-fill: red;");
				Runnable r = new Runnable(){
					public void run(){
						try {
							Platform.runLater(() -> {
								systemMessage.setText("");
								systemMessage.setStyle("");
							});
						} catch (Exception e) {
							log.trace("systemMessage : " + e.getMessage());
							e.printStackTrace();
						}
					};
				};
				// Clears the warning after 3 seconds; the clearing runs through Platform.runLater
				// because JavaFX controls may only change on the FX thread, and shutdown still
				// lets this already scheduled delayed task run under the default executor policy.
				ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
				service.schedule(r, 3000, TimeUnit.MILLISECONDS);
				service.shutdown(); 
			} else if(insertIdx ==2) {

			}
		});
		// 해당 Listview ITEM DELETE
		delete_comment_btn.setOnMouseClicked(e -> {
			// Deletes the selected row of the focused list; with no selection getSelectedIndex is
			// -1, remove throws, and the exception is only logged.
			log.trace("selectedIdx: "+selectedIdx);
			if(focusedNode=="comment") {
				//선택된 item이 없으면 선택안됨
				try {
					String removeStr = comment_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListCommentItems.indexOf(removeStr);
					// Removal is by selected index, not by the looked-up string, so only the row
					// the user picked is removed even when duplicates exist.
					arrayListCommentItems.remove(comment_listView.getSelectionModel().getSelectedIndex());
					comment_listView.setItems(null);
					comment_listView.setItems(arrayListCommentItems);
					comment_listView.getSelectionModel().select(comment_listView.getSelectionModel().getSelectedIndex());
				}catch(Exception e1){
					log.trace("Not selected comment list : " + e1.getMessage());
					e1.printStackTrace();
				}
			}else if(focusedNode=="breast") {
				try {
					String removeStr = breast_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListBreastItems.indexOf(removeStr);
					arrayListBreastItems.remove(breast_listView.getSelectionModel().getSelectedIndex());
					breast_listView.setItems(null);
					breast_listView.setItems(arrayListBreastItems);
					breast_listView.getSelectionModel().select(breast_listView.getSelectionModel().getSelectedIndex());
				}catch(Exception e1){
					log.trace("breast list : " + e1.getMessage());
					e1.printStackTrace();
				}
			}else if(focusedNode=="axilla") {
				try {
					String removeStr = axilla_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListAxillaItems.indexOf(removeStr);
					arrayListAxillaItems.remove(axilla_listView.getSelectionModel().getSelectedIndex());
					axilla_listView.setItems(null);
					axilla_listView.setItems(arrayListAxillaItems);
					axilla_listView.getSelectionModel().select(axilla_listView.getSelectionModel().getSelectedIndex());
				}catch(Exception e1){
					log.trace("axilla list : " + e1.getMessage());
					e1.printStackTrace();
				}
			}
			// A delete is saved at once, but only while no list holds two equal entries; otherwise
			// the change stays in memory until submit.
			if(!duplicate_value_check()) {
				save_properties();
			}
		});

		//해당 LISTVIEW ITEM EDIT
		edit_comment_btn.setOnMouseClicked(e ->{
			// Starts in-cell editing of the selected row in the focused list.
			if(focusedNode=="comment") {
				String  removeStr = comment_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListCommentItems.indexOf(removeStr);
				// With no selection indexOf gives -1; a one-item list then falls back to row 0 so
				// its only line can still be edited.
				if(selectedIdx==-1&& arrayListCommentItems.size()==1) {
					selectedIdx=0;
				}
				editIdx = 0;
				comment_listView.setItems(null);
				comment_listView.setItems(arrayListCommentItems);	
				//선택한 라인으로 이동시킴
				comment_listView.getSelectionModel().select(selectedIdx);
				// edit only opens an editor if the ListView is editable with an editing cell
				// factory, neither of which this class configures.
				comment_listView.edit(selectedIdx);
			}else if(focusedNode=="breast") {
				String  removeStr = breast_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListBreastItems.indexOf(removeStr);
				if(selectedIdx==-1&& arrayListBreastItems.size()==1) {
					selectedIdx=0;
				}
				editIdx = 0;
				breast_listView.setItems(null);
				breast_listView.setItems(arrayListBreastItems);
				//선택한 라인으로 이동시킴
				breast_listView.getSelectionModel().select(selectedIdx);
				breast_listView.edit(selectedIdx);
			}else if(focusedNode=="axilla") {
				String  removeStr = axilla_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListAxillaItems.indexOf(removeStr);
				if(selectedIdx==-1&& arrayListAxillaItems.size()==1) {
					selectedIdx=0;
				}
				editIdx = 0;
				axilla_listView.setItems(null);
				axilla_listView.setItems(arrayListAxillaItems);
				//선택한 라인으로 이동시킴
				axilla_listView.getSelectionModel().select(selectedIdx);
				axilla_listView.edit(selectedIdx);
			}else {
				String  removeStr = comment_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListCommentItems.indexOf(removeStr);
				if(selectedIdx==-1&& arrayListCommentItems.size()==1) {
					selectedIdx=0;
				}
				editIdx = 0;
				comment_listView.setItems(null);
				comment_listView.setItems(arrayListCommentItems);
				//선택한 라인으로 이동시킴
				comment_listView.getSelectionModel().select(selectedIdx);
				comment_listView.edit(selectedIdx);
			}
		});
		

		// Saves all three lists and closes the window; if busOrAbus is unset, save_properties
		// saves nothing but the window still closes.
		submit_btn.setOnMouseClicked( event ->{
			try {
				save_properties();
				Stage stage;
				stage = (Stage)submit_btn.getScene().getWindow();
				stage.close();
			}catch(Exception e) {
				log.trace("submit : " + e.getMessage());
				e.printStackTrace();
			}
		});

		// Closes without saving, so edits since the last save are dropped, though deletes saved
		// earlier remain in Config.
		cancel_btn.setOnMouseClicked(event -> {
			try {
				Stage stage;
				stage = (Stage)cancel_btn.getScene().getWindow();
				stage.close();
			}catch(Exception e) {
				log.trace("cancel : " + e.getMessage());
				e.printStackTrace();
			}	
		});

	}
	/**
	 * Clears the status label right away, unlike the delayed clear after the add warning.
	 */
	public void system_message_clear() {
		systemMessage.setText("");
		systemMessage.setStyle("");
	}
	/**
	 * Writes the lists with "//" before each item, so [A,B] becomes "//A//B"; setList turns the
	 * leading empty piece into a blank item that duplicate_value_delete removes.
	 */
	public void templete_update() {
		String commentTmp = "";
		String breastTmp = "";
		String axillaTmp = "";

		for(int i = 0;i< arrayListCommentItems.size(); i++) {
			// Newlines are kept here, unlike save_properties.
			commentTmp = commentTmp + "//"+ arrayListCommentItems.get(i);
		}
		for(int i = 0;i< arrayListBreastItems.size(); i++) {
			breastTmp = breastTmp + "//"+ arrayListBreastItems.get(i);
		}
		for(int i = 0;i< arrayListAxillaItems.size(); i++) {
			axillaTmp = axillaTmp + "//"+ arrayListAxillaItems.get(i);
		}
		String pluginName = null;
		if(busOrAbus == BusOrAbus.bus) {
			pluginName = "bus";
		}else if(busOrAbus == BusOrAbus.abus) {
			pluginName = "abus3d";
		}else {
			// Unlike save_properties this only logs and carries on, so the keys are built with the
			// text "null" as prefix.
			log.error("busOrAbus null");
		}
		Config.getInstance().setString(pluginName+"/reportdata/commenttemplete",commentTmp);
		Config.getInstance().setString(pluginName+"/reportdata/breasttemplete", breastTmp);
		Config.getInstance().setString(pluginName+"/reportdata/axillatemplete",axillaTmp);
		Config.getInstance().Save(null);
	}

	/**
	 * Loads saved presets and appends them to whatever the lists already hold, then binds the
	 * lists to the views and drops duplicates and blanks.
	 */
	public void setList(){
	// add arraltList
		try {
			String pluginName = null;
			if(busOrAbus == BusOrAbus.bus) {
				pluginName = "bus";
			}else if(busOrAbus == BusOrAbus.abus) {
				pluginName = "abus3d";
			}else {
				log.error("busOrAbus null");
			}
			// Example: "A//B//" splits to [A,B]; an empty or missing setting splits to [""], a
			// single blank item later removed.
			String[] commentArr = Config.getInstance().getString(pluginName+"/reportdata/commenttemplete","").split("//");
			String[] breastArr = Config.getInstance().getString(pluginName+"/reportdata/breasttemplete","").split("//");
			String[] axillaArr = Config.getInstance().getString(pluginName+"/reportdata/axillatemplete","").split("//");
			ArrayList<String> commentTemplete = new ArrayList<String>(Arrays.asList(commentArr));
			ArrayList<String> breastTemplete = new ArrayList<String>(Arrays.asList(breastArr));
			ArrayList<String> axillaTemplete = new ArrayList<String>(Arrays.asList(axillaArr));
			// Each loaded item also gets a TextArea in the matching list, in step with the add
			// handler.
			for(int i =0; i <commentTemplete.size();i++) {
				TextArea commentTextarea = new TextArea();
				arrayListCommentItems.add(commentTemplete.get(i));
				commentTextareaList.add(commentTextarea);
				log.trace("commentTemplete : " + commentTemplete.get(i));
			}
			for(int i =0; i <breastTemplete.size();i++) {
				TextArea breastTextarea = new TextArea();
				arrayListBreastItems.add(breastTemplete.get(i));
				breastTextareaList.add(breastTextarea);
				log.trace("breastTemplete : " + breastTemplete.get(i));
			}
			for(int i =0; i <axillaTemplete.size();i++) {
				TextArea axillaTextarea = new TextArea();
				arrayListAxillaItems.add(axillaTemplete.get(i));
				axillaTextareaList.add(axillaTextarea);
				log.trace("axillaTemplete : " + axillaTemplete.get(i));
			}
			comment_listView.setItems(arrayListCommentItems);
			breast_listView.setItems(arrayListBreastItems);
			axilla_listView.setItems(arrayListAxillaItems);
			// Runs after setItems; the views stay bound to the same lists and so reflect the
			// removals.
			duplicate_value_delete();
		} catch(Exception io) { 
			log.trace("cancel : " + io.getMessage());
			io.printStackTrace();
		}
	}
	
	// list에 동일한 값이 들어가 있으면 삭제처리
	public void duplicate_value_delete() {
		// For each list, removes every entry that is blank or equals another entry, keeping the
		// first occurrence.
		boolean result = false;
		// Walking from the end removes later copies first; by the time the first copy is checked
		// it has no match left. Example: [A,"",A] goes to [A,""] and then to [A].
		for (int i = arrayListCommentItems.size()-1;i>= 0; i--) {
			result = false;
			String baseText = arrayListCommentItems.get(i);
			for(int j=0;j < arrayListCommentItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String checkText = arrayListCommentItems.get(j);
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			// isBlank also catches whitespace-only entries, such as the empty pieces left by
			// splitting.
			if(result==true||baseText.isBlank()) {
				arrayListCommentItems.remove(i);
			}
		}

		for (int i = arrayListBreastItems.size()-1;i>= 0; i--) {
			result = false;
			String baseText = arrayListBreastItems.get(i);
			for(int j=0;j < arrayListBreastItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String checkText = arrayListBreastItems.get(j);
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if(result==true||baseText.isBlank()) {
				arrayListBreastItems.remove(i);
			}
		}
		for (int i = arrayListAxillaItems.size()-1;i>= 0; i--) {
			result = false;
			String baseText = arrayListAxillaItems.get(i);
			for(int j=0;j < arrayListAxillaItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String checkText = arrayListAxillaItems.get(j);
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if(result==true||baseText.isBlank()) {
				arrayListAxillaItems.remove(i);
			}
		}
	}
	/**
	 * Returns true if any single list contains two equal entries; matches between different lists
	 * are not checked.
	 */
	public boolean duplicate_value_check() {
		// result is never reset between lists, so a duplicate found in the comment list keeps the
		// answer true through the later loops.
		boolean result = false;
		for (int i = 0;i< arrayListCommentItems.size(); i++) {
			for(int j=0;j < arrayListCommentItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String baseText = arrayListCommentItems.get(i);
					String checkText = arrayListCommentItems.get(j);
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if(result==true) {
				break;
			}else {
				continue;
			}
		}
		for (int i = 0;i< arrayListBreastItems.size(); i++) {
			for(int j=0;j < arrayListBreastItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String baseText = arrayListBreastItems.get(i);
					String checkText = arrayListBreastItems.get(j);
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if(result==true) {
				break;
			}else {
				continue;
			}
		}
		for (int i = 0;i< arrayListAxillaItems.size(); i++) {
			for(int j=0;j < arrayListAxillaItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String baseText = arrayListAxillaItems.get(i);
					String checkText = arrayListAxillaItems.get(j);
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if(result==true) {
				break;
			}
		}
		return result;
	}
	protected int stageOnChk = 0;
	/**
	 * Saves the dialog position string under the bus or abus3d key chosen by the busOrAbus
	 * argument, not the field.
	 */
	public void commentWindowPoint(String point, BusOrAbus busOrAbus) {
		try {
			if(busOrAbus == BusOrAbus.bus) {
				Config.getInstance().setString("bus/position/commentdialogposition", point);
			}else if(busOrAbus == BusOrAbus.abus) {
				Config.getInstance().setString("abus3d/position/commentdialogposition", point);
			}else {
				log.error("busOrAbus null");
			}
			// Config is saved even when busOrAbus is null and nothing was set; exceptions are only
			// logged.
			Config.getInstance().Save(null);
		}catch(Exception e) {
			log.trace("comment : " + e.getMessage());
			e.printStackTrace();
		}			

	}

}
