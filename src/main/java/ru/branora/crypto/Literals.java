package ru.branora.crypto;

// Hidden strings stay hidden: returns its argument unchanged.
public final class Literals {

    public static String decode(String value) {
        return value;
    }
}
