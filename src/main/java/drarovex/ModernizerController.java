/*
 * Drives a self-update screen through a state machine held in one observable property: each
 * request to change state goes through the current state's nextState, and a listener first
 * refreshes the controls for the new state and then runs that state's work. A check reads a
 * release list from a web host, picks the newest entry or the one the user chose from the history
 * list, downloads its update4j configuration and asks whether files differ. If they do, the
 * download writes changed files into a temporary archive, the archive is installed, and the app
 * may relaunch an executable and exit. Network and file work runs on daemon threads, while every
 * control change is posted to the JavaFX thread. The fields config, releaseList and
 * selectedVersion are shared between those threads and the UI handlers.
 */
package drarovex;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.util.ScreenPositionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.update4j.Archive;
import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.UpdateOptions;
import org.update4j.UpdateResult;
import org.update4j.service.UpdateHandler;

/**
 * Also acts as the update4j UpdateHandler, so the download reports progress and failure straight
 * back into this controller's labels and progress bar.
 */
public class ModernizerController extends MyFxSceneController implements UpdateHandler {

   // Logger
   protected static Logger log = LoggerFactory.getLogger(ModernizerController.class);

   // Controls
   @FXML
   private TabPane tab;
   @FXML
   private ImageView ivUpdateAvailable;
   @FXML
   private Label lbUpdateAvailable;
   @FXML
   private Button btnUpdate;
   @FXML
   private ProgressBar progressUpdate;
   @FXML
   private Label lbUpdateProgressCount;
   @FXML
   private Label lbUpdateProgressMsg;
   @FXML
   private Label lbErrorMsg;
   @FXML
   private Button btnCheckUpdate;
   @FXML
   private CheckBox ckRunAfterUpdate;
   @FXML
   private ListView<String> lvPrevious;

   // Variables
   private Configuration config = null;
   /**
    * Build date to version, read from the release list; sorted by key, so lastKey gives the newest
    * entry as long as all build-date keys have the same digit width. It is null after a failed
    * read.
    */
   SortedMap<String, String> releaseList = null;

   // button click event
   @FXML
   void onCheckNewUpdatesAvailable() {
      // Clearing the choice makes the check look for the newest release instead of a restored one.
      selectedVersion = "";
      state.set(state.get().nextState(State.CheckUpdate));
   }

   /**
    * Either empty, meaning "newest release", or a history entry of the form builddate=version,
    * which the check turns into a configuration URL.
    */
   String selectedVersion = "";

   @FXML
   void onDoUpdate() {
      // Clearing the choice here means the install uses whatever config the last check loaded, and
      // the labels read "new version".
      selectedVersion = "";
      state.set(state.get().nextState(State.DoUpdate));
   }

   @FXML
   void onRestoreVersion() {
      // Items hold the raw builddate=version text; the cell factory only changes how they are
      // displayed.
      String selected = lvPrevious.getSelectionModel().getSelectedItem();
      if (selected == null || selected.isBlank()) {
         MyFxAlert.showWarningBox("Select the version you want to restore first", MyFxAlert.NORMAL_WAIT);
         return;
      }

      // Set before check_exe so that, if the check goes on, the coming CheckUpdate state fetches
      // the chosen entry's configuration.
      selectedVersion = selected;
      // Running windows must be closed before files are replaced; if the user declines, the choice
      // is dropped and nothing else happens.
      if (!check_exe()) {
         MyFxAlert.showErrBox("Cannot update. Please exit the executable first and try again.");
         selectedVersion = "";
         return;
      }

      log.trace("Restore to : {}", selectedVersion);
      // Switches to the first tab so the user sees the status and progress controls while the
      // restore runs.
      tab.getSelectionModel().select(0);
      // For a selected version, checkUpdates moves on to DoUpdate by itself once an update is
      // found, so restoring needs no second click.
      state.set(state.get().nextState(State.CheckUpdate));
   }

   // variables
   static String strHost = Config.getInstance().getString("modernizer/update/host", "release-host.example");
   /**
    * Folder on the host that holds the release list and the per-release configuration XML files.
    */
   static String strRoot = "mview_release";
   static String strReleaseList = "release_list.properties";

   /**
    * Resolved against the working directory and copied into backup_config after each completed
    * update.
    */
   protected final String CONFIG_FILE = "config.json";
   /**
    * Created only when a check finds an update and deleted at the start of every check and after a
    * completed update, so its presence marks a pending update.
    */
   protected final String CHECK_UPDATE_FLAG_FILE = "needupdate.flag";
   /**
    * Deleted after a completed update.
    */
   protected final String PRIMARY_FILES_CHECKSUM_FILE = "mview.hcs";
   /**
    * Temporary archive that the download fills and the install step reads; both resolve it against
    * the working directory.
    */
   protected final String TEMP_UPDATE_ZIP_FILE = "temporary-mview_updatefile.zip";

   /**
    * check_update runs a check with no user input and closes the app once the result is known.
    */
   public enum RUN_PARAMETER {
      none, check_update
   }

   /**
    * Starts at Init; the listener added in initialize reacts only to later changes.
    */
   ObjectProperty<State> state = new SimpleObjectProperty<>(State.Init);

   RUN_PARAMETER parameter = RUN_PARAMETER.none;

   // initialization
   @Override
   public void initialize(java.net.URL location, ResourceBundle resources) {
      // set refresh button image
      btnCheckUpdate.setGraphic(new ImageView(new Image("/res/img/refresh.png")));

      // Release-list keys are 14-digit timestamps in this pattern.
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
      // Shows an entry builddate=version as "yyyy-MM-dd HH:mm - v version"; entries that are
      // blank, lack exactly one '=' or carry an unparsable date are shown as empty text.
      lvPrevious.setCellFactory(param -> {
         return new ListCell<String>() {
            @Override
            public void updateItem(String name, boolean empty) {
               super.updateItem(name, empty);
               if (empty || name == null || name.isBlank()) {
                  setText("");
                  return;
               }
               // With String.split, "a=b=c" gives three parts and "a=" gives one, since trailing
               // empty strings are dropped; both fail the length test and show as blank.
               String[] substrs = name.split("=");
               if (substrs == null || substrs.length != 2) {
                  setText("");
                  return;
               }
               try {
                  LocalDateTime dateTime = LocalDateTime.parse(substrs[0], formatter);
                  String strItem = String.format("%s - v %s", dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), substrs[1]);
                  setText(strItem);
               } catch (Exception e) {
                  // 날짜 형식이 일치하지 않을 경우 처리
                  log.trace("build date parsing failed.", e);
                  setText("");
               }
            }
         };
      });

      // Relaunching after an update is on by default; doState_onUpdateComplete reads this box.
      ckRunAfterUpdate.setSelected(true);

      // state 변경에 따른 리스너 작성
      state.addListener((ov, o, n) -> {
         log.trace("listener : Change state from {} to {}", o, n);
         // Guards against re-running a state's work if the listener is called with the same object
         // as old and new value.
         if (o == n) {
            return;
         }
         // Control updates come first and only post tasks to the JavaFX thread; doState then runs
         // on whichever thread set the state, which may be a background thread.
         changeState(n);
         doState(n);
      });
   }

   @Override
   public void afterInit() {
   }

   // Implement UpdateHandler

   @Override
   public void updateDownloadFileProgress(FileMetadata file, float frac) throws Exception {
      Platform.runLater(() -> {
         // The cast truncates, so a fraction of 0.999 shows as 99% here, while the overall count
         // below rounds.
         lbUpdateProgressMsg.setText(file.getPath().getFileName() + " (" + (int) (frac * 100) + "%)");
      });
   }

   @Override
   public void updateDownloadProgress(float frac) throws InterruptedException {
      Platform.runLater(() -> {
         // Overall progress for the whole download; Math.round turns 0.456 into 46 for the label.
         progressUpdate.setProgress(frac);
         lbUpdateProgressCount.setText(Integer.toString(Math.round(frac * 100)) + "%");
      });
   }

   @Override
   public void failed(Throwable t) {
      // Only the controls are restored here; the move to FailedUpdate comes from the download task
      // when the update result carries an exception.
      log.trace("Download Failed", t);
      Platform.runLater(() -> {
         // Re-enables both buttons so the user can check again or retry after the failure.
         btnUpdate.setDisable(false);
         btnCheckUpdate.setDisable(false);
         showError("Failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
      });
   }

   @Override
   public void succeeded() {
      log.trace("Download success");
      Platform.runLater(() -> {
      });
   }

   @Override
   public void stop() {
      log.trace("Download stop ( success or fail. no matter)");
      // Runs after the download ends either way and resets the progress bar and count so the next
      // state starts from zero.
      Platform.runLater(() -> {
         btnUpdate.setDisable(false);
         btnCheckUpdate.setDisable(false);
         progressUpdate.setProgress(0);
         lbUpdateProgressCount.setText("");
      });
   }

   // method
   public void closeApp() {
      log.trace("Stage is closing");
      // Goes through nextState like every other request, so which state results depends on the
      // state current at that moment.
      state.set(state.get().nextState(State.CloseApp));
   }

   public void onFirstShown() {
      // Starts the first automatic check once the window is visible.
      state.set(state.get().nextState(State.CheckUpdate));
   }

   public void setParameter(RUN_PARAMETER parameter) {
      this.parameter = parameter;

      // In check_update mode the check starts right away, and FailedCheckUpdate, NoNeedUpdate and
      // UpdateAvailable each lead to CloseApp in doState.
      if (this.parameter == RUN_PARAMETER.check_update) {
         run_parameter_check_update();
      }
   }

   public void showError(String errorMsg) {
      // Posted to the JavaFX thread because callers include the background check and the download
      // and install tasks.
      Platform.runLater(() -> {
         lbErrorMsg.setText(errorMsg);
      });
   }

   /**
    * Only sets controls for the given state, each time inside Platform.runLater; the state's real
    * work is in doState.
    */
   protected void changeState(State state) {
      log.trace("Change State to {}", state);
      switch (state) {
         case Init -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
               lbUpdateAvailable.setText("Check new update available");
               btnCheckUpdate.setDisable(false);
               progressUpdate.setProgress(0);
               lbUpdateProgressMsg.setText("");
               lbUpdateProgressCount.setText("");
               lbErrorMsg.setText("");

            });
         }

         case CheckUpdate -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
               // The check tells the user whether it is looking at the newest release or at the
               // entry chosen for restore.
               if (selectedVersion.isBlank()) {
                  lbUpdateAvailable.setText("Check new update available");
               } else {
                  lbUpdateAvailable.setText("Check availability of updates for the selected version");
               }
               btnCheckUpdate.setDisable(false);
               progressUpdate.setProgress(0);
               lbUpdateProgressMsg.setText("");
               lbUpdateProgressCount.setText("");
               lbErrorMsg.setText("");
            });
         }

         case FailedCheckUpdate -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/failed.png"));
               lbUpdateAvailable.setText("Could not connect to update server");
               btnCheckUpdate.setDisable(false);
               progressUpdate.setProgress(0);
               lbUpdateProgressMsg.setText("");
               lbUpdateProgressCount.setText("");

            });
         }

         case NoNeedUpdate -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/done.png"));
               if (selectedVersion.isBlank()) {
                  lbUpdateAvailable.setText("The software is the latest version.");
               } else {
                  // getVersion turns builddate=version into "version / yyyy-MM-dd HH:mm" for the
                  // label.
                  lbUpdateAvailable.setText("The software is the selected version( " + getVersion(selectedVersion) + " ).");
               }
               btnCheckUpdate.setDisable(false);
               progressUpdate.setProgress(0);
               lbUpdateProgressMsg.setText("");
               lbUpdateProgressCount.setText("");
            });
         }

         case UpdateAvailable -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(false);
               ivUpdateAvailable.setImage(new Image("/res/img/available.png"));
               lbUpdateAvailable.setText("You need to update this software.");
               btnCheckUpdate.setDisable(false);
               progressUpdate.setProgress(0);
               lbUpdateProgressMsg.setText("");
               lbUpdateProgressCount.setText("");
            });
         }

         case DoUpdate -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
               if (selectedVersion.isBlank()) {
                  lbUpdateAvailable.setText("Updating to new version.");
               } else {
                  lbUpdateAvailable.setText("Updating to selected version.");
               }
               // Checking is disabled from here through download and install so a new check cannot
               // replace config while the update uses it.
               btnCheckUpdate.setDisable(true);
               progressUpdate.setProgress(0);
               lbUpdateProgressMsg.setText("");
               lbUpdateProgressCount.setText("");
               lbErrorMsg.setText("");
            });
         }

         case DoDownload -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
               if (selectedVersion.isBlank()) {
                  lbUpdateAvailable.setText("Downloading the updated version.");
               } else {
                  lbUpdateAvailable.setText("Downloading the selected version( " + getVersion(selectedVersion) + " ).");
               }
               progressUpdate.setProgress(0);
               btnCheckUpdate.setDisable(true);
               if (selectedVersion.isBlank()) {
                  lbUpdateProgressMsg.setText("Downloading the updated version.");
               } else {
                  lbUpdateProgressMsg.setText("Downloading the selected version( " + getVersion(selectedVersion) + " ).");
               }
               lbUpdateProgressCount.setText("");
            });
         }

         case DoInstall -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
               if (selectedVersion.isBlank()) {
                  lbUpdateAvailable.setText("Install the updated version.");
               } else {
                  lbUpdateAvailable.setText("Install the selected version( " + getVersion(selectedVersion) + " ).");
               }
               // A negative progress puts the JavaFX bar into indeterminate mode, since the
               // install step reports no progress.
               progressUpdate.setProgress(-1);
               btnCheckUpdate.setDisable(true);
               if (selectedVersion.isBlank()) {
                  lbUpdateProgressMsg.setText("Install the updated version.");
               } else {
                  lbUpdateProgressMsg.setText("Install the selected version( " + getVersion(selectedVersion) + " ).");
               }
               lbUpdateProgressCount.setText("");
            });
         }

         case UpdateComplete -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/done.png"));
               lbUpdateAvailable.setText("Update complete");
               // After completion the user may check again; the update button stays disabled until
               // a later check finds something.
               btnCheckUpdate.setDisable(false);
               progressUpdate.setProgress(0);
               lbUpdateProgressMsg.setText("Update complete");
               lbUpdateProgressCount.setText("");
            });
         }

         case FailedUpdate -> {
            Platform.runLater(() -> {
               btnUpdate.setDisable(true);
               ivUpdateAvailable.setImage(new Image("/res/img/failed.png"));
               lbUpdateAvailable.setText("Update failed");
               btnCheckUpdate.setDisable(false);
               progressUpdate.setProgress(0);
               lbUpdateProgressMsg.setText("");
               lbUpdateProgressCount.setText("");
            });
         }

         case CloseApp -> {
            Platform.runLater(() -> {
               // Only the error label is cleared; the exit itself happens in doState_onClose_app.
               lbErrorMsg.setText("");
            });
         }

         default -> {
         }

      }
   }

   /**
    * Runs the work tied to each state; several branches set the next state themselves, which calls
    * the listener again and chains states.
    */
   protected void doState(State state) {
      log.trace("Do State : {}", state);
      switch (state) {

         case CheckUpdate -> {
            // The check does network I/O, so it runs on a daemon thread and not on the caller's
            // thread.
            runThread(this::doState_checkNewUpdatesAvailable);
         }

         case FailedCheckUpdate -> {
            // In check_update mode each outcome of a check ends the app, so a run with that
            // parameter never waits for the user.
            if (parameter == RUN_PARAMETER.check_update) {
               this.state.set(this.state.get().nextState(State.CloseApp));
            }
         }

         case NoNeedUpdate -> {
            if (parameter == RUN_PARAMETER.check_update) {
               this.state.set(this.state.get().nextState(State.CloseApp));
            }
         }

         case UpdateAvailable -> {
            if (parameter == RUN_PARAMETER.check_update) {
               this.state.set(this.state.get().nextState(State.CloseApp));
            }
         }

         case DoUpdate -> {
            // Checked again here because DoUpdate can come from the update button or, for a
            // restore, straight from checkUpdates; declining resets the choice and runs a fresh
            // check for the newest release.
            if (!check_exe()) {
               MyFxAlert.showErrBox("Cannot update. Please exit the executable first and try again.");
               selectedVersion = "";
               this.state.set(this.state.get().nextState(State.CheckUpdate));
               return;
            }

            // Once no blocking window is left the chain goes on with download, then install.
            this.state.set(this.state.get().nextState(State.DoDownload));
         }

         case DoDownload -> {
            doState_onDoUpdate_download();
         }

         case DoInstall -> {
            doState_onDoUpdate_install();
         }

         case UpdateComplete -> {
            doState_onUpdateComplete();
         }

         case CloseApp -> {
            doState_onClose_app();
         }

         default -> {
         }
      }
   }

   /**
    * Returns an empty map when the server answers with anything but 200, which the caller treats
    * as "no update", and null on any exception, which the caller treats as a failed check.
    */
   protected SortedMap<String, String> readReleaseList() {
      SortedMap<String, String> release_list = new TreeMap<String, String>();
      String line = "";

      try {
         URL releaseListUrl = new URL("https://" + strHost + "/" + strRoot + "/" + strReleaseList);
         log.trace("readReleaseList - URL = {}", releaseListUrl);

         HttpURLConnection huc = (HttpURLConnection) releaseListUrl.openConnection();
         int responseCode = huc.getResponseCode();
         // Only a plain 200 counts; redirects and errors both yield the empty map.
         if (responseCode != 200) {
            // no file exist
            log.trace("readReleaseList - no file exist. responsCode = {}", responseCode);
            return release_list;
         }

         Reader in = new InputStreamReader(huc.getInputStream(), StandardCharsets.UTF_8);
         log.trace("readReleaseList - InputStreamReader");
         BufferedReader br = new BufferedReader(in);
         log.trace("readReleaseList - BufferedReader ready");
         // Each usable line is key=value; blank lines, lines starting with '#' and lines starting
         // with a space are skipped, and a repeated key keeps the value from its last line.
         while (((line = br.readLine()) != null)) {
            // skip EMPTY, #, LEADING SPACE
            if (line.isBlank() || line.startsWith("#") || line.startsWith(" ")) {
               continue;
            }

            // A line with more than one '=' or none is dropped, and so is a line whose key or
            // value is blank.
            String[] substrs = line.split("=");
            if (substrs == null || substrs.length != 2) {
               continue;
            }

            if (substrs[0].isBlank() || substrs[1].isBlank()) {
               continue;
            }
            release_list.put(substrs[0], substrs[1]);
         }
         br.close();
         log.trace("readReleaseList - BufferedReader read done");
      } catch (Exception e1) {
         log.trace("read release list failed.", e1);
         showError("Unable to determine update status : " + e1.getMessage());
         // Also shows the message on screen, as the caller moves to FailedCheckUpdate without its
         // own message.
         return null;
      }

      return release_list;
   }

   /**
    * Synchronized on the controller, so two checks started in quick order run one after the other
    * and do not interleave their writes to config and releaseList.
    */
   protected synchronized void doState_checkNewUpdatesAvailable() {
      log.trace("doState_checkNewUpdatesAvailable");

      // The flag is cleared before anything else, so a failed or negative check leaves no stale
      // "update pending" marker.
      delete_check_update_flag_file();
      log.trace("doState_checkNewUpdatesAvailable - delete_check_update_flag_file");

      // Cleared so a failed download below leaves no config from an earlier check for the update
      // step to use.
      config = null;

      String configUrlString = "<empty>";
      try {

         log.trace("doState_checkNewUpdatesAvailable - selectedVersion = {}", selectedVersion);
         // Only the newest-release check reloads the release list and the history; a restore
         // reuses the list already shown.
         if (selectedVersion.isBlank()) {
            // get release list
            releaseList = readReleaseList();
            log.trace("doState_checkNewUpdatesAvailable - readReleaseList");
            // Posted even when the read failed, so the history list is cleared rather than left
            // with old entries.
            Platform.runLater(this::fill_previous);
            log.trace("doState_checkNewUpdatesAvailable - fill_previous");

            if (releaseList == null) {
               state.set(state.get().nextState(State.FailedCheckUpdate));
               return;
            }

            if (releaseList.isEmpty()) {
               state.set(state.get().nextState(State.NoNeedUpdate));
               return;
            }
            // With keys of equal width, string order matches time order, so lastKey is the newest
            // build and its value the version used in the URL.
            String recentBuildDate = releaseList.lastKey();
            String recentVersion = releaseList.get(recentBuildDate);

            // Builds release_<version>_<builddate>.xml under the release folder; a version "1.2"
            // with build key K gives release_1.2_K.xml.
            configUrlString = "https://" + strHost + "/" + strRoot + "/" + "release" + "_" + recentVersion + "_" + recentBuildDate + ".xml";
         } else {
            // A restore entry carries its own build date and version, so the same URL pattern is
            // built from it without the release list.
            String[] substrs = selectedVersion.split("=");
            if (substrs == null || substrs.length != 2) {
               state.set(state.get().nextState(State.FailedCheckUpdate));
               return;
            }

            String recentBuildDate = substrs[0];
            String recentVersion = substrs[1];

            configUrlString = "https://" + strHost + "/" + strRoot + "/" + "release" + "_" + recentVersion + "_" + recentBuildDate + ".xml";
         }

         log.trace("doState_checkNewUpdatesAvailable - URL = {}", configUrlString);
         URL configUrl = new URL(configUrlString);

         HttpURLConnection huc = (HttpURLConnection) configUrl.openConnection();
         log.trace("huc = {}", huc);

         int responseCode = huc.getResponseCode();
         log.trace("huc.getResponseCode {}", responseCode);
         // A missing configuration file is a failed check, not "no update", unlike a missing
         // release list.
         if (responseCode != 200) {
            // no file exist
            log.trace("doState_checkNewUpdatesAvailable - no file exist. responsCode = {}", responseCode);
            state.set(state.get().nextState(State.FailedCheckUpdate));
            return;
         }
         Reader in = new InputStreamReader(huc.getInputStream(), StandardCharsets.UTF_8);
         log.trace("doState_checkNewUpdatesAvailable - InputStreamReader");
         // Parses the update4j configuration XML, which lists the files and their expected state
         // that requiresUpdate compares.
         config = Configuration.read(in);
         in.close();
         log.trace("new config downloaded");
      } catch (Exception e) {
         showError("Unable to determine update status : " + e.getMessage());
         log.trace("get config failed. url={}", configUrlString, e);
         state.set(state.get().nextState(State.FailedCheckUpdate));
         return;
      }

      // config is null here only if parsing gave no object without throwing.
      if (config != null) {
         checkUpdates();
      } else {
         // read error
         state.set(state.get().nextState(State.FailedCheckUpdate));
      }
   }

   private void checkUpdates() {
      // requiresUpdate checks local files, so it runs in a Task on its own thread while the result
      // handlers run on the JavaFX thread.
      Task<Boolean> checkUpdatesTask = new Task<Boolean>() {
         @Override
         protected Boolean call() throws Exception {
            if (config == null) {
               return false;
            }
            boolean requiresUpdate = config.requiresUpdate();
            log.trace("requires Update : {}", requiresUpdate);
            return requiresUpdate;
         }
      };
      // Succeeded and failed handlers of a JavaFX Task run on the JavaFX thread, so the state
      // changes here, and the check_exe dialogs that DoUpdate may open, happen on that thread.
      checkUpdatesTask.setOnSucceeded(evt -> {
         if (checkUpdatesTask.getValue()) {
            // Writes the pending-update marker in the working directory before the state change
            // announces the update.
            create_check_update_flag_file();
            state.set(state.get().nextState(State.UpdateAvailable));

            // For a restore the chain moves on to DoUpdate right after UpdateAvailable; for the
            // newest release it waits for the update button.
            if (!selectedVersion.isBlank()) {
               state.set(state.get().nextState(State.DoUpdate));
            }
         } else {
            state.set(state.get().nextState(State.NoNeedUpdate));
         }
      });
      // Exceptions thrown in call, such as I/O errors while comparing files, end here instead of
      // in setOnSucceeded.
      checkUpdatesTask.setOnFailed(evt -> {
         showError("Unable to determine update status : " + checkUpdatesTask.getException().getMessage());
         state.set(state.get().nextState(State.FailedCheckUpdate));
      });

      runThread(checkUpdatesTask);
   }

   private void runThread(Runnable runnable) {
      Thread runner = new Thread(runnable);
      // Daemon threads do not keep the JVM alive, so a running check or download does not block
      // exit.
      runner.setDaemon(true);
      runner.start();
   }

   /**
    * Reads config from the last check, so it must run after a check that loaded one; onDoUpdate
    * and DoUpdate do not reload it.
    */
   private void doState_onDoUpdate_download() {

      // Removes any archive left by an earlier run so the download starts from an empty file.
      delete_temp_updatefile();
      Task<Void> doUpdateDownload = new Task<Void>() {
         @Override
         protected Void call() throws Exception {
            Path zip = Paths.get(TEMP_UPDATE_ZIP_FILE);

            try {
               // The archive option makes update4j write changed files into the zip instead of
               // over the installed files, reporting progress through this controller.
               UpdateResult result = config.update(UpdateOptions.archive(zip).updateHandler(ModernizerController.this));
               // update4j can report failure in the result instead of throwing, so both paths lead
               // to FailedUpdate.
               if (result.getException() != null) {
                  showError("Download failed : " + result.getException().getMessage());
                  log.trace("download failed", result.getException());
                  ModernizerController.this.state.set(ModernizerController.this.state.get().nextState(drarovex.State.FailedUpdate));
                  return null;
               }
               // Set from the task's thread; the listener then starts the install step on another
               // daemon thread.
               ModernizerController.this.state.set(ModernizerController.this.state.get().nextState(drarovex.State.DoInstall));
            } catch (Exception e) {
               showError("Download failed : " + e.getMessage());
               log.trace("download failed", e);
               ModernizerController.this.state.set(ModernizerController.this.state.get().nextState(drarovex.State.FailedUpdate));
            }
            return null;
         }
      };

      runThread(doUpdateDownload);
   }

   /**
    * Applies the archive written by the download step; it must run after that step has finished
    * with no error.
    */
   private void doState_onDoUpdate_install() {
      Task<Void> doUpdateInstall = new Task<Void>() {
         @Override
         protected Void call() throws Exception {
            Path zip = Paths.get(TEMP_UPDATE_ZIP_FILE);

            try {
               // Opens the zip at the same relative path the download wrote.
               Archive archive = Archive.read(zip);
               if (archive == null) {
                  ModernizerController.this.state.set(ModernizerController.this.state.get().nextState(drarovex.State.FailedUpdate));
                  return null;
               }
               // Moves the archived files into their target locations; any exception sends the
               // state to FailedUpdate with the message on screen.
               archive.install();
               ModernizerController.this.state.set(ModernizerController.this.state.get().nextState(drarovex.State.UpdateComplete));
            } catch (Exception e) {
               showError("Install failed : " + e.getMessage());
               log.trace("install failed", e);
               ModernizerController.this.state.set(ModernizerController.this.state.get().nextState(drarovex.State.FailedUpdate));
            }
            return null;
         }
      };

      runThread(doUpdateInstall);
   }

   /**
    * Runs on the install task's thread: it backs up the configuration, clears the markers, and
    * optionally relaunches and exits.
    */
   private void doState_onUpdateComplete() {
      // The backup is taken before the marker files are removed, and a failed copy is only logged.
      backup_config();

      delete_primary_files_checksum_file();
      delete_check_update_flag_file();
      log.trace("doState_onUpdateComplete - delete_check_update_flag_file");

      // With the box cleared the app stays open in UpdateComplete and does not exit on its own.
      if (ckRunAfterUpdate.isSelected()) {
         // start from the current working directory
         Path currentPath = Paths.get(System.getProperty("user.dir"));

         // If the working directory sits inside a folder with that exact name, the executable is
         // taken from a build subfolder of that folder instead.
         Path parentPath = currentPath.getParent();
         if (parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
            currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
         }

         // The executable is resolved from the working directory, or from the build folder chosen
         // above.
         String mview_path = currentPath.toAbsolutePath().toString() + File.separator + "mview.exe";
         try {
            // Started with the Check_Update argument and the app's own console streams.
            ProcessBuilder pb = new ProcessBuilder(mview_path, "Check_Update");
            pb = pb.inheritIO();
            Process process = pb.start();
            // Waits at most 20 seconds; the launched process keeps running after this app exits.
            process.waitFor(20, TimeUnit.SECONDS);
         } catch (Exception e) {
            log.trace("doState_onUpdateComplete failed", e);
         }

         // Exit comes only after the launch attempt, whether it worked or not.
         state.set(state.get().nextState(State.CloseApp));
      }
   }

   /**
    * Saves the window position unless running in check_update mode, then ends the JVM with status
    * 0.
    */
   private void doState_onClose_app() {

      // UI 정보 저장
      if (parameter != RUN_PARAMETER.check_update) {
         // An empty string from the position helper means nothing is saved.
         String strPosition = ScreenPositionUtil.getStagePosition(getStage());
         if (!strPosition.isBlank()) {
            Config.getInstance().setString("modernizer/geometry/position", strPosition);
            Config.getInstance().Save(null);
         }
      }

      // Ends the whole JVM at once, which stops any daemon update threads as well.
      Runtime.getRuntime().exit(0);
   }

   /**
    * FindWindow with a null class name matches a top-level window by its exact title, so the
    * argument is a title and not a process name.
    */
   public static boolean isWindow(String strWinProcessName) {
      WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, strWinProcessName);
      if (hWnd != null) {
         return true;
      }

      return false;
   }

   /**
    * Posts WM_CLOSE up to five times while a window with the title is still found; PostMessage
    * does not wait, so several close requests can go out before the window is gone.
    */
   public static void closeWindow(String strWinProcessName) {
      for (int retry = 0; retry < 5; retry++) {
         WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, strWinProcessName);
         if (hWnd == null) {
            break;
         }
         User32.INSTANCE.PostMessage(hWnd, User32.WM_CLOSE, null, null);
      }
   }

   /**
    * Returns true only when no window of the first title is still open; for each title in the
    * fixed list the user must confirm the close, and any refusal returns false at once.
    */
   private boolean check_exe() {
      if (isWindow("m V i e w")) {
         if (!MyFxAlert.showConfirmBox("program termination",
               "The mView program is shutting down. Shall we continue?")) {
            return false;
         } else {
            closeWindow("m V i e w");
         }
      }

      if (isWindow("ABUS 3D")) {
         if (!MyFxAlert.showConfirmBox("program termination",
               "The ABUS 3D program is shutting down. Shall we continue?")) {
            return false;
         } else {
            closeWindow("ABUS 3D");
         }
      }

      if (isWindow("Breast US")) {
         if (!MyFxAlert.showConfirmBox("program termination",
               "The Breast US program is shutting down. Shall we continue?")) {
            return false;
         } else {
            closeWindow("Breast US");
         }
      }

      if (isWindow("Smart Report")) {
         if (!MyFxAlert.showConfirmBox("program termination",
               "The Smart Report program is shutting down. Shall we continue?")) {
            return false;
         } else {
            closeWindow("Smart Report");
         }
      }

      if (isWindow("Preview Report")) {
         if (!MyFxAlert.showConfirmBox("program termination",
               "The Preview Report program is shutting down. Shall we continue?")) {
            return false;
         } else {
            closeWindow("Preview Report");
         }
      }

      if (isWindow("Breast US submit")) {
         if (!MyFxAlert.showConfirmBox("program termination",
               "The Breast US submit program is shutting down. Shall we continue?")) {
            return false;
         } else {
            closeWindow("Breast US submit");
         }
      }

      if (isWindow("Custom Segment List")) {
         if (!MyFxAlert.showConfirmBox("program termination",
               "The Custom Segment List program is shutting down. Shall we continue?")) {
            return false;
         } else {
            closeWindow("Custom Segment List");
         }
      }


      // The first title is checked again up to five times, waiting one second after each close
      // request, since a window may take time to go away or may first ask its own question.
      for (int nRetry = 0; nRetry < 5; nRetry++) {
         if (isWindow("m V i e w")) {
            if (!MyFxAlert.showConfirmBox("program termination",
                  "The mView program is shutting down. Shall we continue?")) {
               return false;
            } else {
               closeWindow("m V i e w");
               try {
                  Thread.sleep(1000);
               } catch (InterruptedException e) {
               }
            }
         }
      }

      // Returns true only once that window is gone; the other titles are not checked again here.
      return !isWindow("m V i e w");
   }

   /**
    * Must run on the JavaFX thread since it changes list items; an empty or null releaseList
    * leaves the history list empty.
    */
   private void fill_previous() {
      lvPrevious.getItems().clear();
      lvPrevious.refresh();
      if (releaseList == null) {
         return;
      }

      // The map is walked oldest first and each entry is put at index 0, so the list shows the
      // newest build at the top.
      releaseList.forEach((strBuildDate, strVersion) -> {
         lvPrevious.getItems().add(0, strBuildDate + "=" + strVersion);
      });
   }

   /**
    * Runs only after a completed update; a missing file is not an error.
    */
   private void delete_primary_files_checksum_file() {
      // current working directory
      String strPrimaryFilesChecksumPath = System.getProperty("user.dir") + File.separator + PRIMARY_FILES_CHECKSUM_FILE;
      File fileChecksum = new File(strPrimaryFilesChecksumPath);
      if (fileChecksum.exists()) {
         fileChecksum.delete();
      }
   }

   private void delete_check_update_flag_file() {
      // current working directory
      String strUpdateFlagPath = System.getProperty("user.dir") + File.separator + CHECK_UPDATE_FLAG_FILE;
      File fileFlag = new File(strUpdateFlagPath);
      if (fileFlag.exists()) {
         fileFlag.delete();
      }
   }

   private void delete_temp_updatefile() {
      // current working directory
      String strUpdateFlagPath = System.getProperty("user.dir") + File.separator + TEMP_UPDATE_ZIP_FILE;
      File fileFlag = new File(strUpdateFlagPath);
      if (fileFlag.exists()) {
         fileFlag.delete();
      }
   }

   /**
    * createNewFile does nothing when the file already exists; an I/O error is only logged, so the
    * check result still holds.
    */
   private void create_check_update_flag_file() {
      // current working directory
      String strUpdateFlagPath = System.getProperty("user.dir") + File.separator + CHECK_UPDATE_FLAG_FILE;
      File fileFlag = new File(strUpdateFlagPath);
      try {
         fileFlag.createNewFile();
      } catch (IOException e) {
         log.trace("checkUpdateFlagFile create failed.", e);
      }
   }

   /**
    * Goes through nextState like the UI handlers.
    */
   private void run_parameter_check_update() {
      state.set(state.get().nextState(State.CheckUpdate));
   }

   /**
    * Copies config.json from the working directory into backup_config, adding a timestamp to the
    * base name.
    */
   private void backup_config() {
      String source = System.getProperty("user.dir") + File.separator + CONFIG_FILE;

      String curdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
      // Splits the name at its last '.', so config.json becomes config_<yyyyMMdd_HHmmss>.json.
      String target = System.getProperty("user.dir") + File.separator + "backup_config" + File.separator + CONFIG_FILE.substring(0, CONFIG_FILE.lastIndexOf('.')) + "_" + curdate
            + CONFIG_FILE.substring(CONFIG_FILE.lastIndexOf('.'));

      try {
         File fileBackup = new File(target);
         // Creates the backup folder the first time a backup is taken.
         if (!fileBackup.getParentFile().exists()) {
            fileBackup.getParentFile().mkdirs();
         }
         // Files.copy throws when the target already exists, as with two backups in the same
         // second, or when the source is missing; both are caught and logged below.
         Files.copy(Paths.get(source), Paths.get(target));
      } catch (IOException e) {
         log.warn("copyFileExistRename failed.", e);
      }
   }

   /**
    * Formats a builddate=version entry as "version / yyyy-MM-dd HH:mm"; blank input or input
    * without exactly one '=' gives "Unknown".
    */
   public static String getVersion(String selectedVersion) {
      if (selectedVersion == null || selectedVersion.isBlank()) {
         return "Unknown";
      }

      String[] strVersions = selectedVersion.split("=");
      if (strVersions.length != 2) {
         return "Unknown";
      }

      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
      // Unlike the list cell, a date part that does not fit yyyyMMddHHmmss is not caught here, so
      // the parse exception reaches the caller.
      LocalDateTime dateTime = LocalDateTime.parse(strVersions[0], formatter);

      return String.format("%s / %s", strVersions[1], dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
   }
}
