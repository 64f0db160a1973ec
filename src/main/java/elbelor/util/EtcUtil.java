package elbelor.util;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcUtil {
    protected static Logger log = LoggerFactory.getLogger(EtcUtil.class);

    /**
     * @return the focused showing JavaFX window, or null
     */
    public static Window getOwner() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.isFocused())
                return window;
        }
        return null;
    }

    /**
     * Deletes the files in dir last modified more than days days ago. A missing folder is no error.
     */
    public static void removeOldLog(String dir, int days) {
        File[] files = new File(dir).listFiles();
        if (files == null)
            return;
        long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        for (File file : files) {
            if (file.isFile() && file.lastModified() < limit && !file.delete())
                log.trace("removeOldLog : cannot delete " + file);
        }
    }
}
