package ru.branora.export.linkage;

// Hidden strings stay hidden: returns its argument unchanged.
public final class DecryptingStream {

    public static String decode(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }
}
