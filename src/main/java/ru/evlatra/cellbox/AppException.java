/*
 * Unchecked exception whose message is the given text or the wrapped exception's message; the
 * wrapped exception is kept in cause.
 */
package ru.evlatra.cellbox;

/**
 * Exception class.
 */
public final class AppException extends RuntimeException {
  Exception cause;

  public AppException() {
  }

  public AppException(String s) {
    super(s);
  }

  public AppException(Exception e, String s) {
    super(s);
    cause = e;
  }

  public AppException(Exception e) {
    super(e.getMessage());
    cause = e;
  }
}
