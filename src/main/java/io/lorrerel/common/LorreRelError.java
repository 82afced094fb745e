/*
 * A failure answered to listeners as a number and a text; request fills it from the first GraphQL
 * error, or with code 3002 and the exception's text when no answer could be had.
 */
package io.lorrerel.common;

public class LorreRelError {
    private int code;
    private String message;

    public LorreRelError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LorreRelError{code=" + code + ", message='" + message + "'}";
    }
}
