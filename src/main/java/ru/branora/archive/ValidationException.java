package ru.branora.archive;

public class ValidationException extends Exception {
    private final int code;

    public ValidationException(String message, int code) {
        super(message);
        this.code = code;
    }
}
