package ru.branora.archive;

// Hidden strings stay hidden: returns its argument unchanged.
public final class StringDecoder {

    public static String decode(String value) {
        return value;
    }
}
