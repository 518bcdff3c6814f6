package ru.branora.archive;

public abstract class InstallerBase {
}
