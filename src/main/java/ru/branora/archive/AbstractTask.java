package ru.branora.archive;

public abstract class AbstractTask {

    protected static void start(Validator validator) {
        ReportExporter.export(validator);
    }

    protected static void process(Validator validator) {
        ReportExporter.export(validator);
    }

    // Hidden strings stay hidden: returns its argument unchanged.
    public static final class StringCodec {
        public static String decode(String value) {
            return value;
        }
    }
}
