package com.obmerix.mail.example;

import com.obmerix.mail.CoreMail;
import com.obmerix.mail.EmailValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Builds one message as a caller of the library would and writes it to standard out.
 * Arguments: sender, comma-separated recipients, subject, text file, optional file to attach.
 */
public class MailExample {

    /**
     * The caller's own validator: a plain syntax check, name@domain.tld.
     */
    public static class SyntaxValidator implements EmailValidator {

        public void setup() {
        }

        public boolean validate(String inEmailStr) {
            return (inEmailStr.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"));
        }
    }

    /**
     * Checks the recipients, anonymises the text, builds the message and prints it.
     */
    public static void main(String[] inArgs)
        throws Exception {
        if (inArgs.length < 4) {
            System.err.println("usage: sender recipient[,recipient...] subject textFile [attachFile]");
            return;
        }

        // log4j goes to standard error, so standard out holds only the message
        Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%-5p %c - %m%n"),
                                                               ConsoleAppender.SYSTEM_ERR));
        CoreMail.registerValidator(SyntaxValidator.class);

        CoreMail theMail = new CoreMail();
        List<String> theRecipients = new ArrayList<String>();

        for (String eachRecipient : inArgs[1].split(",")) {
            String theRecipient = eachRecipient.trim();

            if (theMail.validateEmailAddress(theRecipient, "SYNTAX_VALIDATION") != null) {
                theRecipients.add(theRecipient);
            }
            else {
                System.err.println("refused recipient: " + theRecipient);
            }
        }

        String theText = new String(Files.readAllBytes(new File(inArgs[3]).toPath()),
                                    StandardCharsets.UTF_8);
        StringBuffer theAnonText = theMail.makeMessageAnonymous(new StringBuffer(theText),
                                                                Locale.UK, null);
        File theAttachment = (inArgs.length > 4) ? new File(inArgs[4]) : null;
        MimeMessage theMessage = theMail.create1Message(Session.getInstance(new Properties()),
                                                        inArgs[0], theRecipients, inArgs[2],
                                                        theAnonText.toString(), theAttachment,
                                                        Locale.UK);

        if (theMessage == null) {
            System.err.println("no message could be built");
            return;
        }
        theMessage.writeTo(System.out);
        System.out.println();
    }
}
