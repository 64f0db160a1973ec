/*
 * Checks that EtcUtil.removeOldLog deletes files older than the given number of days, keeps newer
 * ones, and passes over a folder that does not exist without throwing.
 */
package elbelor.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EtcUtilTest {

    @Test
    void removeOldLogDeletesOnlyOldFiles() throws Exception {
        Path dir = Files.createDirectories(Path.of("old-logs"));
        File oldLog = Files.writeString(dir.resolve("old.log"), "old").toFile();
        File newLog = Files.writeString(dir.resolve("new.log"), "new").toFile();
        // Setting the time 31 days back puts old.log past the 30-day limit, while new.log keeps
        // its current time.
        oldLog.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));

        EtcUtil.removeOldLog(dir.toString(), 30);
        // The folder does not exist, and the test only needs this call to return.
        EtcUtil.removeOldLog(dir.resolve("missing").toString(), 30);

        assertFalse(oldLog.exists());
        assertTrue(newLog.exists());
    }
}
