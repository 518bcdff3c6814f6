package ru.branora;

import java.util.Arrays;

import ru.branora.bootstrap.Bootstrap;
import ru.branora.bootstrap.FileTask;
import ru.branora.crypto.Launcher;
import ru.branora.crypto.ResourceInstaller;
import ru.branora.export.linkage.FileTransfer;
import ru.branora.export.linkage.FileTransfer2;
import ru.branora.export.linkage.Installer;

// Starts one entry point: the first argument names it, the rest are handed on as they are.
public final class Main {

    public static void main(String... args) {
        String entry = args.length == 0 ? "" : args[0];
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (entry) {
            case "Bootstrap" -> Bootstrap.extractAndConfigure(rest);
            case "FileTask" -> FileTask.process(rest);
            case "Launcher" -> Launcher.run(rest);
            case "ResourceInstaller" -> ResourceInstaller.install(rest);
            case "FileTransfer" -> FileTransfer.transferFile(rest);
            case "FileTransfer2" -> FileTransfer2.main(rest);
            case "Installer" -> Installer.install(rest);
            default -> {
                System.err.println("usage: Main Bootstrap|FileTask|Launcher|ResourceInstaller|FileTransfer|FileTransfer2|Installer [args...]");
                System.exit(2);
            }
        }
    }
}
