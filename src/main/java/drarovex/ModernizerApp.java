/*
 * Starts a single JavaFX window titled "mView modernizer", which is driven by a controller built
 * from FXML. Before the window exists, start() quits if another instance is already running, warns
 * about missing library classes, and loads the logback setup. It then wires the close, shown and
 * hiding events to the controller. With the raw argument "Check_Update", start() passes that mode
 * to the controller and returns, so the stage is neither positioned nor shown here. Otherwise it
 * calls afterInit(), restores the saved position and shows the stage.
 */
package drarovex;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.User32Extra;
import elbelor.util.EtcUtil;
import elbelor.util.ScreenPositionUtil;
import elbelor.util.SingleInstanceChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModernizerApp extends Application {
    /**
     * Static so that the uncaught-exception handler installed in main() can use it before any
     * instance exists.
     */
    protected static Logger log = LoggerFactory.getLogger(ModernizerApp.class);

    /**
     * Stays null until start() builds it; every event handler that uses it is registered after the
     * null check below.
     */
    private ModernizerController modernizerCtr = null;
    /**
     * Lets onFirstShown() run only on the first show, even when the stage is hidden and shown
     * again.
     */
    private boolean bFirstShown = true;

    public static void main(String[] args) {
        // Applies to every thread that has no handler of its own; the exception is logged and
        // printed, and the failing thread still ends.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                log.trace("uncaughtException : {}", e);
                e.printStackTrace();
            }
        });

        // Blocks until the JavaFX runtime exits, calling start() on the JavaFX application thread.
        launch(args);
    }

    @Override
    public void start(Stage stg) throws Exception {
        // The method reference is handed to the checker; its code finds the running window by
        // title and brings it forward. When this process is not the only instance, it shows a
        // message and returns before any window is created.
        if (!SingleInstanceChecker.INSTANCE.isOnlyInstance(ModernizerApp::otherInstanceTriedToLaunch, false)) {
            MyFxAlert.showMsgBox("mView modernizer already running, exiting...",
                    MyFxAlert.NORMAL_WAIT);
            return;
        }

        // Only warns: startup goes on even if a class is missing.
        checkLibrary();

        // The log config is read from the working directory. Startup continues after any failure;
        // errors in the file itself are printed. If the file cannot be opened, the exception comes
        // before reset(), so the existing logging setup is kept.
        logsetting();

        URL fxml = getClass().getResource("/drarovex/Modernizer.fxml");
        URL css = getClass().getResource("/res/modernizer.css");

        // MyFxSceneControllerを拡張しているコントローラクラスのインスタンスの生成
        this.modernizerCtr = (ModernizerController) MyFxSceneController.create(fxml, stg, 800, 280, css, true);

        // The cast assumes the FXML names a ModernizerController; null means creation failed, and
        // returning here leaves the stage unshown.
        if (this.modernizerCtr == null) {
            String s = "Failed to create controller. Check " + fxml.toString() + "and it's controller";
            Alert runtimeErrorAlert = new Alert(Alert.AlertType.ERROR);
            runtimeErrorAlert.setResizable(true);
            if (EtcUtil.getOwner() != null)
                runtimeErrorAlert.initOwner(EtcUtil.getOwner());
            runtimeErrorAlert.setTitle("Run error");
            runtimeErrorAlert.setHeaderText("error");
            runtimeErrorAlert.setContentText(s);
            runtimeErrorAlert.showAndWait();
            return;
        }

        stg.setTitle("mView modernizer");
        // A path without a scheme is resolved as a classpath resource.
        stg.getIcons().add(new Image("/res/ico/modernizer.png"));

        // The position is saved only when getStagePosition() gives a non-blank string, under the
        // same key read at startup; closeApp() runs either way.
        stg.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                String strPosition = ScreenPositionUtil.getStagePosition(stg);
                if (!strPosition.isBlank()) {
                    Config.getInstance().setString("modernizer/geometry/position", strPosition);
                    Config.getInstance().Save(null);
                }
                modernizerCtr.closeApp();
            }
        });

        // Runs on every show, so the first show calls onFirstShown() before onShown(true).
        stg.setOnShown(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                if (bFirstShown) {
                    modernizerCtr.onFirstShown();
                    bFirstShown = false;
                }
                modernizerCtr.onShown(true);
            }
        });

        // Tells the controller the window is hidden before it disappears.
        stg.setOnHiding(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                modernizerCtr.onShown(false);
            }
        });

        // getRaw() keeps every argument as typed, and contains() needs an exact, case-sensitive
        // match, so "check_update" is not recognised.
        List<String> parameters = getParameters().getRaw();
        if (parameters.contains("Check_Update")) {
            modernizerCtr.setParameter(ModernizerController.RUN_PARAMETER.check_update);
            // Skips afterInit(), position restore and show(); the stage becomes visible only if
            // the controller shows it.
            return;
        }

        modernizerCtr.afterInit();

        String strPosition = Config.getInstance().getString("modernizer/geometry/position");
        ScreenPositionUtil.setStagePosition(strPosition, stg);

        // Showing fires the onShown handler, so onFirstShown() runs after afterInit().
        stg.show();
    }

    private static void otherInstanceTriedToLaunch() {
        System.err.println("Deiconified because other instance tried to start.");
        // Looks up a top-level window by exact title, which must stay equal to the title set in
        // start().
        WinDef.HWND hwnd_other_mview = User32Extra.INSTANCE.FindWindow(null/*lpClassName*/, "mView modernizer"/*lpWindowName*/);
        if (hwnd_other_mview != null) {
            WinUser.WINDOWPLACEMENT lpwndpi = new WinUser.WINDOWPLACEMENT();
            User32Extra.INSTANCE.GetWindowPlacement(hwnd_other_mview, lpwndpi);
            // A hidden or minimized window is brought back maximized; a window that is already
            // visible keeps its size.
            if (lpwndpi.showCmd == WinUser.SW_HIDE ||
                    lpwndpi.showCmd == WinUser.SW_SHOWMINIMIZED ||
                    lpwndpi.showCmd == WinUser.SW_MINIMIZE) {
                User32Extra.INSTANCE.ShowWindow(hwnd_other_mview, WinUser.SW_MAXIMIZE);
            }
            User32Extra.INSTANCE.SetForegroundWindow(hwnd_other_mview);
            User32Extra.INSTANCE.SetActiveWindow(hwnd_other_mview);

            // Flash the window of the running instance
            WinUser.FLASHWINFO pfwi = new WinUser.FLASHWINFO();
            pfwi.hWnd = hwnd_other_mview;
            pfwi.dwFlags = WinUser.FLASHW_ALL;
            pfwi.dwTimeout = 50; /*millisecond*/
            pfwi.uCount = 10;
            // FlashWindowEx needs cbSize set to the structure's byte size, which size() reports.
            pfwi.cbSize = pfwi.size();
            User32Extra.INSTANCE.FlashWindowEx(pfwi);
        }
    }

    /**
     * Each class is looked up without being initialised (false). The loop stops at the first
     * missing one, and because HashMap order is not fixed, which one is reported first when
     * several are missing can vary. The map values are only alert text.
     */
    private void checkLibrary() {
        Map<String, String> classmap = new HashMap<>();
        classmap.put("org.slf4j.LoggerFactory", "slf4j-api-1.7.36.jar slf4j-nop-1.7.36.jar");
        classmap.put("ch.qos.logback.classic.Logger", "logback-core-1.2.11.jar logback-classic-1.2.11.jar");
        classmap.put("org.update4j.Configuration", "update4j-1.5.9.jar");
        classmap.put("com.sun.jna.Native", "jna-5.15.0.jar");
        classmap.put("com.sun.jna.platform.win32.WinUser", "jna-platform-5.15.0.jar");

        // Declared outside the loop so the catch can name the entry that failed.
        String class_name = "";
        String library_name = "";
        try {
            for (Map.Entry<String, String> entry: classmap.entrySet()) {
                class_name = entry.getKey();
                library_name = entry.getValue();
                Class.forName(class_name, false, getClass().getClassLoader());
            }
        } catch (ClassNotFoundException e) {
            log.trace("no library : " + class_name);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            if (EtcUtil.getOwner() != null) alert.initOwner(EtcUtil.getOwner());
            alert.setResizable(true);
            alert.setTitle("mView modernizer : No library");
            alert.setHeaderText("Cannot call '" + class_name + "' class");
            alert.setContentText("The '" + library_name + "' file does not exist");
            alert.showAndWait();
        }
    }

    // slf4jとlogbackライブラリを使ってログを残す
    protected void logsetting() {
        try (FileInputStream configStream = new FileInputStream(System.getProperty("user.dir") + File.separator + "modernizer_log_config.xml")) {
            // If the SLF4J binding is not logback, this cast throws; the exception is caught below
            // and the old setup is kept.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            JoranConfigurator configurator = new JoranConfigurator();
            // Clearing the context first makes the file replace the existing appenders and loggers
            // rather than adding to them.
            loggerContext.reset();
            configurator.setContext(loggerContext);
            configurator.doConfigure(configStream);
        } catch (Exception e) {
            // Prints status only when logback is the active factory.
            if (LoggerFactory.getILoggerFactory() instanceof LoggerContext loggerContext)
                StatusPrinter.printInCaseOfErrorsOrWarnings(loggerContext);
        }

        // Old log removal runs whether or not the configuration loaded.
        EtcUtil.removeOldLog("c:/pacsdata/log/draroVex_LOG/", 30);
    }
}
