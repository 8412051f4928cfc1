/*
 * Contract for pluggable checks, created and set up by CoreMail.registerValidator.
 */
package com.obmerix.mail;

public interface EmailValidator {

    public void setup();

    public boolean validate(String inEmailStr)
        throws InvalidEmailException;
}
