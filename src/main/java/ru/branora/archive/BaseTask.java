package ru.branora.archive;

public abstract class BaseTask {

    protected static void run(Validator validator) {
        try {
            validator.verifyReadAll();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    protected static void finish(Validator validator) {
        try {
            validator.verifyWriteAll();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
