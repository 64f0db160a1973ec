/*
 * Tests NioFileChannelsCopy in three ways. copy copies listed files from a source folder to a
 * destination folder, keeping their relative paths, and reports progress, errors and the end to a
 * listener. copy_one copies a single file at once and returns the target path or null. The service
 * also stops once its timeout passes. Each test rebuilds NIOCOPY/SRC with a SUB folder under the
 * working directory. The Recorder notes progress counts, error types and the ended files, and the
 * tests wait up to 10 seconds for end.
 */
package elbelor.etc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Destination paths are the upper-cased source paths, so the folders are relative and upper-case.
 */
class NioFileChannelsCopyTest {
    static final Path SRC = Path.of("NIOCOPY", "SRC");
    static final Path DST = Path.of("NIOCOPY", "DST");

    /** Records the callbacks of one copy. */
    static class Recorder implements NioFileChannelsCopy.INioFChsCopyListener {
        final List<String> runs = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        /**
         * Counted down only by end. The missing-source test finds it still at 1, so end had not
         * run when copy returned.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        List<Path> endfs;

        public void beg() {
        }

        /**
         * run and err are synchronized, and the errors are sorted before they are compared, so the
         * tests depend neither on the calling thread nor on the order of the reports.
         */
        public synchronized void run(int endCnt, int totCnt, Path fpath) {
            runs.add(endCnt + "/" + totCnt);
        }

        public synchronized void err(String type, Path fpath, Throwable e) {
            errors.add(type);
        }

        public void cancel() {
        }

        public void end(List<Path> endfs) {
            this.endfs = endfs;
            ended.countDown();
        }

        Recorder await() throws InterruptedException {
            assertTrue(ended.await(10, TimeUnit.SECONDS), "end is called");
            return this;
        }
    }

    @BeforeEach
    void cleanFolders() throws IOException {
        if (Files.exists(SRC.getParent())) {
            try (Stream<Path> paths = Files.walk(SRC.getParent())) {
                // Reverse order deletes files and inner folders before the folders that hold them,
                // since a folder must be empty to be deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(SRC.resolve("SUB"));
    }

    static String source(String name, String content) throws IOException {
        return Files.writeString(SRC.resolve(name), content).toString();
    }

    static Recorder copy(List<String> files, boolean overwrite) {
        Recorder recorder = new Recorder();
        new NioFileChannelsCopy().copy(files, SRC.toString(), DST.toString(), overwrite, recorder);
        return recorder;
    }

    @Test
    void copiesEveryFileIntoTheTargetFolder() throws Exception {
        Recorder recorder = copy(List.of(source("A.TXT", "alpha"), source("B.TXT", "beta"), source("SUB/C.TXT", "gamma")), false).await();
        assertEquals("alpha", Files.readString(DST.resolve("A.TXT")));
        assertEquals("beta", Files.readString(DST.resolve("B.TXT")));
        assertEquals("gamma", Files.readString(DST.resolve("SUB/C.TXT")));
        // endCnt counts the files done out of totCnt, here 3.
        assertEquals(List.of("1/3", "2/3", "3/3"), recorder.runs);
        assertEquals(3, recorder.endfs.size());
    }

    @Test
    void existingTargetIsSkippedUnlessOverwriteThenReplacedExactly() throws Exception {
        String file = source("A.TXT", "abc");
        Files.createDirectories(DST);
        // The existing target is longer than the source. Overwriting with "abc" must therefore
        // shorten it; writing only over the first bytes would leave "abc3456789".
        Files.writeString(DST.resolve("A.TXT"), "0123456789");

        copy(List.of(file), false).await();
        assertEquals("0123456789", Files.readString(DST.resolve("A.TXT")));

        copy(List.of(file), true).await();
        assertEquals("abc", Files.readString(DST.resolve("A.TXT")));
    }

    @Test
    void filesThatCannotBeReadOrWrittenAreReportedWhileTheOthersEnd() throws Exception {
        // There are three failures. SUB is a folder and S.SOCK a Unix socket, neither readable as
        // a file, which gives two READ errors. The target B.TXT is a folder, which gives WRITE.
        // A.TXT still copies.
        Files.createDirectories(DST.resolve("B.TXT"));
        try (ServerSocketChannel socket = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            socket.bind(UnixDomainSocketAddress.of(SRC.resolve("S.SOCK")));
            Recorder recorder = copy(List.of(source("A.TXT", "alpha"), SRC.resolve("SUB").toString(),
                    SRC.resolve("S.SOCK").toString(), source("B.TXT", "beta")), true).await();
            assertEquals(List.of("READ", "READ", "WRITE"), recorder.errors.stream().sorted().toList());
            assertEquals("alpha", Files.readString(DST.resolve("A.TXT")));
        }
    }

    @Test
    void missingSourcesFallBackFromLongSavToShortSav() throws Exception {
        Files.createDirectories(Path.of("NIOCOPY", "Short_Sav"));
        Files.writeString(Path.of("NIOCOPY", "Short_Sav", "A.TXT"), "short");
        Recorder recorder = new Recorder();
        // Neither NIOCOPY/Long_Sav/A.TXT nor the folder NIOCOPY/long_sav exists, so the copy is
        // expected to take A.TXT from NIOCOPY/Short_Sav and write it to DST/A.TXT.
        new NioFileChannelsCopy().copy(List.of("NIOCOPY/Long_Sav/A.TXT"), "NIOCOPY/long_sav", DST.toString(), false, recorder);
        recorder.await();
        assertEquals("short", Files.readString(DST.resolve("A.TXT")));

        // A source that is missing and has no fallback is reported once through err, and end has
        // not been called when copy returns.
        Recorder none = copy(List.of("NIOCOPY/SRC/NONE.TXT"), false);
        assertEquals(1, none.errors.size());
        assertEquals(1, none.ended.getCount());
    }

    @Test
    void copyOneCopiesAtOnceAndKeepsAnExistingTarget() throws Exception {
        String file = source("A.TXT", "alpha");
        // copy_one returns the target path. With the last argument true an existing target is
        // kept, so "changed" does not replace "alpha", yet the path is still returned.
        assertEquals(DST.resolve("A.TXT").toString(), new NioFileChannelsCopy().copy_one(file, SRC.toString(), DST.toString(), false));
        assertEquals("alpha", Files.readString(DST.resolve("A.TXT")));

        Files.writeString(Path.of(file), "changed");
        assertEquals(DST.resolve("A.TXT").toString(), new NioFileChannelsCopy().copy_one(file, SRC.toString(), DST.toString(), true));
        assertEquals("alpha", Files.readString(DST.resolve("A.TXT")));
        // A missing source gives null.
        assertNull(new NioFileChannelsCopy().copy_one(SRC.resolve("NONE.TXT").toString(), SRC.toString(), DST.toString(), false));

        // a doubled dollar sign stands for one, in the target too
        source("C$D.TXT", "gamma");
        // The source name C$$D.TXT is read as C$D.TXT, and the target is named C$D.TXT as well.
        assertEquals(DST.resolve("C$D.TXT").toString(), new NioFileChannelsCopy().copy_one(SRC.resolve("C$$D.TXT").toString(), SRC.toString(), DST.toString(), false));
        assertEquals("gamma", Files.readString(DST.resolve("C$D.TXT")));
        // a source that cannot be read is not copied
        assertNull(new NioFileChannelsCopy().copy_one(SRC.resolve("SUB").toString(), SRC.toString(), DST.toString(), false));
        assertTrue(Files.notExists(DST.resolve("SUB")));
    }

    @Test
    void timeoutStopsTheService() throws Exception {
        NioFileChannelsCopy nio = new NioFileChannelsCopy();
        // After setTimeout(50) the service is alive at once and has stopped within 500 ms.
        nio.setTimeout(50);
        assertTrue(nio.isAlive());
        Thread.sleep(500);
        assertFalse(nio.isAlive());
    }
}
