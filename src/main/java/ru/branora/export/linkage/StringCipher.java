package ru.branora.export.linkage;

// Hidden strings stay hidden: returns its argument unchanged.
public final class StringCipher {

    public static String decode(String value) {
        return value;
    }
}
