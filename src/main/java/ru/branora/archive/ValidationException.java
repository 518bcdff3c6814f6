package ru.branora.archive;

// Validator writes the code into the message as well; nothing reads it apart.
public class ValidationException extends Exception {

    public ValidationException(String message, int code) {
        super(message);
    }
}
