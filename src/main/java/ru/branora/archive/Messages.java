package ru.branora.archive;

public final class Messages {

    // Hidden strings stay hidden: returns its argument unchanged.
    public static final class StringCodec {
        public static String decode(String value) {
            return value;
        }
    }
}
