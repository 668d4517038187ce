package io.lorlato.rules.io;

/** A document could not be read, parsed or was past its limits; the message names the file and the problem. */
public class DocumentException extends RuntimeException {

    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
