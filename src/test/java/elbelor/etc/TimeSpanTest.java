/*
 * Checks that TimeSpan's end line reports at least the 120 ms slept after beg, in the format the
 * pattern below expects.
 */
package elbelor.etc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TimeSpanTest {

    @Test
    void endReportsTheElapsedTime() throws Exception {
        TimeSpan span = new TimeSpan();
        span.beg("load");
        Thread.sleep(120);
        span.elapsed("first");
        String line = span.end();
        // [.,] accepts either decimal mark in the seconds.
        Matcher m = Pattern.compile("\\[elapsed\\] load end\\. total elapsed time = (\\d+)[.,](\\d\\d) sec\\.").matcher(line);
        assertTrue(m.matches(), line);
        double seconds = Double.parseDouble(m.group(1) + "." + m.group(2));
        // The 5-second upper bound leaves room for a slow machine.
        assertTrue(seconds >= 0.1 && seconds < 5, line);
    }
}
