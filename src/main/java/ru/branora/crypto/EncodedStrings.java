package ru.branora.crypto;

// Hidden strings stay hidden: returns its argument unchanged.
public final class EncodedStrings {

    public static String decode(String value) {
        return value;
    }
}
