package ru.branora.bootstrap;

// Hidden strings stay hidden: returns its argument unchanged.
public final class Strings {

    public static String decode(String value) {
        return value;
    }

    public static final class Decoder {
        public static String decode(String value) {
            return value;
        }
    }
}
