/*
 * Starts the JavaFX toolkit once, when the class is first used, with implicit exit off so that
 * closing the last window does not stop it between tests. It offers helpers that run code on the
 * JavaFX thread and wait for the result, and that poll a condition there. It also launches the
 * Modernizer program as a child process, splitting the test class path into JavaFX modules and the
 * rest.
 */
package elbelor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Starts JavaFX once for the test JVM, runs code on its thread, and launches the program as a process.
 */
public final class FxTestSupport {

    static {
        Platform.startup(() -> {
        });
        Platform.setImplicitExit(false);
    }

    private FxTestSupport() {
    }

    public static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // Blocks the caller for up to 20 seconds. An exception from the callable comes back
        // wrapped in ExecutionException, and a busy JavaFX thread gives TimeoutException. Calling
        // it from the JavaFX thread itself can only time out.
        return task.get(20, TimeUnit.SECONDS);
    }

    public static void onFx(Runnable runnable) throws Exception {
        onFx(() -> {
            runnable.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each check is a full onFx round trip followed by a 50 ms sleep, so a 5000 ms wait
            // makes at most about 100 checks.
            if (onFx(condition::getAsBoolean))
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts drarovex.ModernizerApp in workDir as the README's start does, JavaFX on the module path. */
    public static Process launchModernizer(Path workDir, Path tmpDir, String... args) throws IOException {
        List<String> modulePath = new ArrayList<>();
        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            (entry.contains("openjfx") ? modulePath : classPath).add(entry);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--module-path", String.join(File.pathSeparator, modulePath), "--add-modules", "javafx.controls,javafx.fxml",
                "-cp", String.join(File.pathSeparator, classPath), "-Djava.io.tmpdir=" + tmpDir));
        // A property unset in this JVM is passed on as the text null.
        for (String property : List.of("jna.library.path", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"))
            command.add("-D" + property + "=" + System.getProperty(property));
        command.add("drarovex.ModernizerApp");
        command.addAll(List.of(args));
        // inheritIO sends the child's output to the test console. The working directory decides
        // where the child reads and writes config.json.
        return new ProcessBuilder(command).directory(workDir.toFile()).inheritIO().start();
    }
}
