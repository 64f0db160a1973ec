package elbelor.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One running instance per temp directory: the first process holds a lock file there and listens on
 * a loopback port (written beside the lock); a later process connects to it and is refused.
 */
public enum SingleInstanceChecker {
    INSTANCE;

    private static final String NAME = "elbelor-single-instance";

    private final Logger log = LoggerFactory.getLogger(SingleInstanceChecker.class);

    private FileLock lock = null;

    /**
     * @return true for the first process, which from then on runs onOtherInstance each time a later
     *         process calls this; false for a later one (or the JVM exits when exitIfNotOnly)
     */
    public synchronized boolean isOnlyInstance(Runnable onOtherInstance, boolean exitIfNotOnly) {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"));
        Path portFile = dir.resolve(NAME + ".port");
        try {
            FileChannel channel = FileChannel.open(dir.resolve(NAME + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            lock = channel.tryLock();
            if (lock != null) {
                ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
                Files.writeString(portFile, Integer.toString(server.getLocalPort()));
                Thread listener = new Thread(() -> listen(server, onOtherInstance), NAME);
                listener.setDaemon(true);
                listener.start();
                return true;
            }
            channel.close();
            new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(portFile).trim())).close();
        } catch (IOException | RuntimeException e) {
            log.trace("isOnlyInstance : " + e.getMessage());
        }
        if (exitIfNotOnly)
            System.exit(0);
        return false;
    }

    private void listen(ServerSocket server, Runnable onOtherInstance) {
        while (true) {
            try (Socket socket = server.accept()) {
                onOtherInstance.run();
            } catch (Throwable e) {
                log.trace("other instance : " + e);
            }
        }
    }
}
