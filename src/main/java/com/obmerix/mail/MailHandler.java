/*
 * Empty marker interface that CoreMail implements; it declares no methods.
 */
package com.obmerix.mail;

public interface MailHandler {
}
