package com.obmerix.mail;

/**
 * reusable code representing a problem encountered when trying to
 * validate an email address
 */
public class InvalidEmailException extends Exception {

    /**
     * Wraps the cause; CoreMail retries validation once on this exception.
     */
    public InvalidEmailException(Throwable inT) {
        super(inT);
    }

}
