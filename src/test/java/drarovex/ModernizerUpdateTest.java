/*
 * Drives the check, update and restore jobs through the controller of one Modernizer window built
 * for the whole class. The jobs run against an HTTPS update server started on a free port from the
 * releases directory and trust store named by system properties. Each job is started on the JavaFX
 * thread, and the test polls the controller's state until it reaches the expected State. Installed
 * files land in the working directory, which is cleared before each test. A last test launches the
 * program headless with Check_Update.
 */
package drarovex;

import static elbelor.FxTestSupport.onFx;
import static elbelor.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elbelor.FxTestSupport;
import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import updateserver.UpdateServer;

/**
 * The update jobs through the window's controller, against the release host stand-in; the working
 * directory (target/test-work) is where releases are installed.
 */
class ModernizerUpdateTest {
    /**
     * Expected entries of lvPrevious, compared as given; the list shows NEW before OLD.
     */
    static final String OLD = "20260105093000=1.0.0";
    static final String NEW = "20261201140000=1.1.0";

    static HttpsServer server;
    static ModernizerController ctr;

    @BeforeAll
    static void startServerAndWindow() throws Exception {
        // Port 0 lets the system pick a free port, and host() reads the chosen one back.
        server = UpdateServer.start(0, Path.of(System.getProperty("releases.dir")),
                Path.of(System.getProperty("javax.net.ssl.trustStore")));
        // strHost is static and is set before the window is built. The failing-host test restores
        // it in finally so that later tests reach the server.
        ModernizerController.strHost = host();
        ctr = (ModernizerController) onFx(() -> MyFxSceneController.create(
                ModernizerController.class.getResource("/drarovex/Modernizer.fxml"), new Stage(), 800, 280, null, true));
        CheckBox runAfterUpdate = control("ckRunAfterUpdate");
        onFx(() -> runAfterUpdate.setSelected(false));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    @BeforeEach
    void removeInstalledRelease() throws IOException {
        // Clearing selectedVersion and the installed files makes each test start with nothing
        // installed, whatever the test order.
        ctr.selectedVersion = "";
        Files.deleteIfExists(Path.of("version.txt"));
        Files.deleteIfExists(Path.of("data", "notes.txt"));
    }

    void check(State expected) throws Exception {
        onFx(ctr::onCheckNewUpdatesAvailable);
        // The check runs in the background. waitFor polls the state on the JavaFX thread for up to
        // 20 seconds, and on failure the message shows the state reached.
        assertTrue(waitFor(() -> ctr.state.get() == expected, 20000), "state " + ctr.state.get());
    }

    @SuppressWarnings("unchecked")
    static <T> T control(String name) throws Exception {
        // Reads a private field by reflection. The cast is unchecked, so a wrong T fails only
        // where the value is used.
        Field field = ModernizerController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(ctr);
    }

    static boolean shows(String label, String text) throws Exception {
        Label control = control(label);
        return waitFor(() -> text.equals(control.getText()), 5000);
    }

    @Test
    void checkFindsTheNewestRelease() throws Exception {
        check(State.UpdateAvailable);
        ListView<String> previous = control("lvPrevious");
        // The items are copied on the JavaFX thread so they are not read while the window changes
        // them.
        assertEquals(List.of(NEW, OLD), onFx(() -> List.copyOf(previous.getItems())));
        assertTrue(Files.exists(Path.of("needupdate.flag")));
        assertTrue(shows("lbUpdateAvailable", "You need to update this software."));
    }

    @Test
    void updateInstallsTheNewestReleaseAndBacksUpConfig() throws Exception {
        // Writing config.json first gives the update a file to back up into backup_config.
        Config.getInstance().Save(null);
        check(State.UpdateAvailable);
        onFx(ctr::onDoUpdate);
        assertTrue(waitFor(() -> ctr.state.get() == State.UpdateComplete, 20000), "state " + ctr.state.get());
        assertEquals("mView 1.1.0\n", Files.readString(Path.of("version.txt")));
        assertTrue(Files.readString(Path.of("data", "notes.txt")).contains("1.1.0"));
        assertFalse(Files.exists(Path.of("needupdate.flag")));
        assertFalse(Files.exists(Path.of("temporary-mview_updatefile.zip")));
        try (var backups = Files.list(Path.of("backup_config"))) {
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().matches("config_\\d{8}_\\d{6}\\.json")));
        }

        // After the update the newest release is installed, so a new check finds nothing to do.
        check(State.NoNeedUpdate);
        assertTrue(shows("lbUpdateAvailable", "The software is the latest version."));
    }

    @Test
    void restoreInstallsTheSelectedOlderRelease() throws Exception {
        check(State.UpdateAvailable);
        ListView<String> previous = control("lvPrevious");
        onFx(() -> {
            previous.getSelectionModel().select(OLD);
            ctr.onRestoreVersion();
        });
        assertTrue(waitFor(() -> ctr.state.get() == State.UpdateComplete, 20000), "state " + ctr.state.get());
        assertEquals("mView 1.0.0\n", Files.readString(Path.of("version.txt")));

        // the refresh button checks the newest release again
        check(State.UpdateAvailable);
    }

    @Test
    void unreachableHostFailsTheCheckWithTheError() throws Exception {
        // The socket closes at once, leaving a port with no listener, so the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ModernizerController.strHost = "localhost:" + closed.getLocalPort();
        }
        try {
            check(State.FailedCheckUpdate);
            Label error = control("lbErrorMsg");
            assertTrue(waitFor(() -> error.getText().startsWith("Unable to determine update status"), 5000));
            assertTrue(shows("lbUpdateAvailable", "Could not connect to update server"));

            // a host that takes the connection and does not answer leaves the window free
            try (ServerSocket silent = new ServerSocket(0)) {
                silent.setSoTimeout(20000);
                ModernizerController.strHost = "localhost:" + silent.getLocalPort();
                onFx(ctr::onCheckNewUpdatesAvailable);
                // onFx returned before anything was accepted, which shows the check does not hold
                // the JavaFX thread. accept then closes the connection without a reply, and the 20
                // second socket timeout bounds the wait.
                silent.accept().close();
            }
            assertTrue(waitFor(() -> ctr.state.get() == State.FailedCheckUpdate, 20000), "state " + ctr.state.get());
        } finally {
            ModernizerController.strHost = host();
        }
    }

    @Test
    void headlessCheckUpdateLeavesTheFlagAndExits() throws Exception {
        Path work = Files.createDirectories(Path.of("headless"));
        Files.deleteIfExists(work.resolve("needupdate.flag"));
        // The headless process reads the update host from its own config.json under
        // modernizer/update/host.
        Files.writeString(work.resolve("config.json"), "{\"modernizer\":{\"update\":{\"host\":\"" + host() + "\"}}}");
        // Using the work directory as the temp directory keeps the child clear of any
        // single-instance lock this JVM holds in the usual temp directory.
        Process process = FxTestSupport.launchModernizer(work, work.toAbsolutePath(), "Check_Update");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        assertTrue(Files.exists(work.resolve("needupdate.flag")));
    }
}
