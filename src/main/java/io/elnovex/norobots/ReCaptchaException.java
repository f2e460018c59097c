package io.elnovex.norobots;

/**
 * Thrown when a token could not be verified at all: the endpoint answered with a status other
 * than 200, or the request failed and the cause is kept.
 */
public class ReCaptchaException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReCaptchaException(String message) {
        super(message);
    }

    public ReCaptchaException(Throwable cause) {
        super(cause);
    }
}
