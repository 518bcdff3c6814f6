package ru.branora;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import ru.branora.archive.ReportExporter;
import ru.branora.archive.ZipUtils;
import ru.branora.bootstrap.Bootstrap;
import ru.branora.bootstrap.FileTask;
import ru.branora.crypto.Launcher;
import ru.branora.crypto.ResourceInstaller;
import ru.branora.export.linkage.FileTransfer;
import ru.branora.export.linkage.FileTransfer2;
import ru.branora.export.linkage.Installer;

class JobsTest {

    @TempDir
    static Path temp;

    static Stream<Arguments> jobs() throws IOException {
        File zip = temp.resolve("small.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("a".getBytes());
            out.closeEntry();
        }
        File dest = temp.resolve("out").toFile();
        return Stream.of(
                Arguments.of(Bootstrap.class, (Executable) () -> Main.main("Bootstrap", "key=value")),
                Arguments.of(FileTask.class, (Executable) () -> Main.main("FileTask", "key=value")),
                Arguments.of(Launcher.class, (Executable) () -> Main.main("Launcher", "key=value")),
                Arguments.of(ResourceInstaller.class, (Executable) () -> Main.main("ResourceInstaller", "key=value")),
                Arguments.of(FileTransfer.class, (Executable) () -> Main.main("FileTransfer", "key=value")),
                Arguments.of(FileTransfer2.class, (Executable) () -> Main.main("FileTransfer2", "key=value")),
                Arguments.of(Installer.class, (Executable) () -> Main.main("Installer", "key=value")),
                Arguments.of(ReportExporter.class, (Executable) () -> ReportExporter.export(ZipUtils.getInstance())),
                Arguments.of(ZipUtils.class, (Executable) () -> ZipUtils.listNames(temp)),
                Arguments.of(ZipUtils.class, (Executable) () -> ZipUtils.extractZip(zip, dest)),
                Arguments.of(ZipUtils.class, (Executable) () -> ZipUtils.findExistingFile(new String[]{"name"})));
    }

    // Each job runs from its start up to its own class's first hidden call site, whose bootstrap
    // method is looked up by a hidden name.
    @ParameterizedTest
    @MethodSource("jobs")
    void jobStopsAtItsFirstHiddenCallSite(Class<?> job, Executable run) {
        NoSuchMethodError error = assertThrows(NoSuchMethodError.class, run);
        assertTrue(Arrays.stream(error.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(job.getName())),
                () -> job.getName() + " not in the stack trace");
    }

    @Test
    void zipBranchesBeforeAnyHiddenCallSite() {
        assertThrows(FileNotFoundException.class,
                () -> ZipUtils.extractZip(temp.resolve("missing.zip").toFile(), temp.toFile()));
        assertNull(ZipUtils.findExistingFile(null));
        assertNull(ZipUtils.findExistingFile(new String[0]));
    }
}
