/*
 * Builds outgoing MIME messages, checks addresses against a shared list of pluggable
 * EmailValidator objects, caches mail templates per locale and format, and masks email addresses
 * found in free text. The create1Message overloads turn a String sender and recipients into
 * InternetAddress values, then hand off to the InternetAddress[] variant, which assembles a
 * multipart body from a text part and an optional file or HTML part. makeMessageAnonymous splits
 * text into tokens and marks address-like ones using initialCheckEmailAddress and
 * validateEmailAddress. It then replaces each marked token with "***". Validators must be
 * registered through registerValidator before validation can accept anything; with none
 * registered, every address is rejected.
 */
package com.obmerix.mail;

import com.obmerix.UFile;
import com.obmerix.htl.HTLTemplate;
import com.obmerix.text.UText;

import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

public class CoreMail implements MailHandler {
    // ----------------------------------------
    // Constants
    // ----------------------------------------
    public static final int EMAIL_DIR = 1;
    public static final int EMAIL_NEWSLETTER_DIR = 2;
    public static final int SQL_DIR = 3;
    public static final int HELP_DIR = 5;
    public static final int PRESS_DIR = 6;

    /**
     * Replacement text written over every address or provider name that makeMessageAnonymous
     * collects.
     */
    private static final String ANON_DELETED_STR = "***";

    // ----------------------------------------
    // Class data
    // ----------------------------------------
    protected Logger m_Logger;
    /**
     * Static, so every CoreMail instance consults the same validators, tried in the order they
     * were registered. The copy-on-write list lets validateEmailAddress iterate without locking
     * while registerValidator adds.
     */
    private static Collection<EmailValidator> s_Validators;
    /**
     * A zero-length array used purely as the monitor for adding validators.
     */
    private static byte[] s_ValidatorsLocker;

    // ----------------------------------------
    // Class initialization section
    // ----------------------------------------
    static {
        s_Validators = new CopyOnWriteArrayList<EmailValidator>();
        s_ValidatorsLocker = new byte[0];
    }

    /**
     * Creates the validator through its no-argument constructor and calls setup before adding it,
     * so a validator is never visible to validation before it is set up. If instantiation fails,
     * the error is logged under "Main" and nothing is added. Registering the same class twice adds
     * two separate instances.
     */
    public static void registerValidator(Class<? extends EmailValidator> inClazz) {
        try {
            EmailValidator theInst = inClazz.newInstance();

            theInst.setup();

            synchronized (s_ValidatorsLocker) {
                s_Validators.add(theInst);
            }
        }
        catch (InstantiationException ex) {
            Logger.getLogger("Main").error(ex);
        }
        catch (IllegalAccessException ex) {
            Logger.getLogger("Main").error(ex);
        }
    }

    // ----------------------------------------
    // Instance Construction
    // ----------------------------------------
    public CoreMail() {
        // The logger is named after the runtime class, so a subclass logs under its own name.
        this.m_Logger = Logger.getLogger(getClass());
    }

    // ----------------------------------------
    // Utility functions
    // ----------------------------------------
    public void outputMessageError(MessagingException inMessagingException) {
        // Locals
        // ----------------------------------------
        Exception ex = null;

        m_Logger.error(inMessagingException);

        // A MessagingException can chain a further cause; that cause is logged with its stack
        // trace as well.
        if ((ex = inMessagingException.getNextException()) != null) {

            m_Logger.error("???", ex);
        }
    }

    /**
     * Logs a folder's names, URL, subscription state and, for message-holding folders, its message
     * counts, prefixing each line with tab. A null folder logs nothing.
     */
    public static void dumpFolder(Folder inFolder, boolean inRecurse, String tab)
        throws Exception {
        if (inFolder == null) {
            return;
        }

        // Locals
        // ----------------------------------------
        Logger theLogger = Logger.getLogger("Main");

        theLogger.info(tab + "Name: " + inFolder.getName());
        theLogger.info(tab + "Full Name: " + inFolder.getFullName());
        theLogger.info(tab + "URL: " + inFolder.getURLName());

        if (!inFolder.isSubscribed()) {
            theLogger.info(tab + "Not Subscribed");
        }

        if ((inFolder.getType() & Folder.HOLDS_MESSAGES) != 0) {
            if (inFolder.hasNewMessages()) {
                theLogger.info(tab + "Has New Messages");
            }

            theLogger.info(tab + "Total Messages: " + inFolder.getMessageCount());
            theLogger.info(tab + "New Messages: " + inFolder.getNewMessageCount());
            theLogger.info(tab + "Unread Messages: " + inFolder.getUnreadMessageCount());
        }
        if ((inFolder.getType() & Folder.HOLDS_FOLDERS) != 0) {
            theLogger.info(tab + "Is Directory");
        }

        theLogger.info("");

        // Recursion happens only for folders that can hold subfolders and only when inRecurse is
        // set. Each level adds two spaces to the indent.
        if (((inFolder.getType() & Folder.HOLDS_FOLDERS) != 0) && inRecurse) {
            Folder[] theList = inFolder.list();

            for (int i = 0; i < theList.length; i++) {
                CoreMail.dumpFolder(theList[i], inRecurse, tab + "  ");
            }
        }
    }

    /**
     * Looks the template up under a key built only from the locale and the format flag; for
     * example, locale en_GB with HTML gives "en_GB_html". On a miss, or when ioCache is null, it
     * loads the template from inTemplateFileName. Returns null if loading fails.
     */
    public static HTLTemplate getCachedMailTemplate(HashMap ioCache,
            Locale inLocale, String inTemplateFileName, boolean inWantsHTMLemail) {
        // Locals
        // ----------------------------------------
        HTLTemplate theMailTemplate = null;

        try {
            String theHashKey;

            if (ioCache != null) {
                theHashKey = inLocale.toString() + (inWantsHTMLemail
                        ? "_html" : "_txt");
                theMailTemplate = (HTLTemplate) ioCache.get(theHashKey);
            }
            else {
                theHashKey = null;
            }
            // The template is built on a cache miss, or on every call when no cache is given.
            if (theMailTemplate == null) {

                // Create the template
                // ----------------------------------------
                theMailTemplate = new HTLTemplate(inTemplateFileName, inLocale, 2);

                // Cache template (if allowed), including HTML/text
                // option.
                // ----------------------------------------
                if (ioCache != null) {
                    // A template of zero length is not cached. The exception is caught below, but
                    // theMailTemplate is already assigned, so the empty template is still
                    // returned.
                    if (theMailTemplate.getLength() <= 0) {
                        throw new NullPointerException("the HTLTemplate is empty!");
                    }

                    ioCache.put(theHashKey, theMailTemplate);
                }
            }
        }
        catch (Exception err) {

            // Any failure here is only logged. The caller receives whatever template was built
            // before the failure, or null.
            Logger.getLogger("Main").error("!!! Could not send mails as I can't use file: \""
                    + inTemplateFileName + "\"", err);
        }

        return theMailTemplate;
    }

    public static boolean initialCheckEmailAddress(String inEmailStr) {
        return ((inEmailStr.length() >= 3)
                && (inEmailStr.indexOf('@')
                > 0) && (!inEmailStr.equals("-")));
    }

    /**
     * Parses the string into an InternetAddress, then runs the validators on it. Returns the
     * parsed address on acceptance, and null on a parse error or a rejection. inLevel only appears
     * in log messages.
     */
    public InternetAddress validateEmailAddress(String inAddressStr,
            String inLevel) {
        // Locals
        // ----------------------------------------
        InternetAddress theIA;

        try {
            theIA = new InternetAddress(inAddressStr);

            if (validateEmailAddress(theIA, inLevel)) {
                return theIA;
            }
        }
        catch (Exception err) {
            m_Logger.error("in validateEmailAddress()", err);
        }

        return null;
    }

    public boolean validateEmailAddress(InternetAddress inAddress,
            String inLevel) {
        // Locals
        // ----------------------------------------
        String theAddressStr;

        // Returns false straight away for a null address or one whose address string
        // UText.isValidString refuses.
        if ((inAddress != null)
                && (UText.isValidString(theAddressStr
                                        = inAddress.getAddress()))) {

            for (EmailValidator eachValidator : s_Validators) {

                try {
                    // The first validator that returns normally decides the result. Later
                    // validators are consulted only when an earlier one throws.
                    return (eachValidator.validate(theAddressStr));
                }
                catch (InvalidEmailException err) {
                    m_Logger.warn("InvalidEmailException: trying \""
                                  + theAddressStr + "\" at " + inLevel);

                    // After an InvalidEmailException the same validator is tried once more. If the
                    // retry returns false or throws again, the loop moves on to the next
                    // validator.
                    try {
                        // ok, give it one more attempt....
                        if (eachValidator.validate(theAddressStr)) {
                            m_Logger.warn("validateEmailAddress"
                                          + "(): 2nd attempt succeded!");

                            return true;
                        }
                    }
                    catch (InvalidEmailException err2) {
                        m_Logger.warn("InvalidEmailException: 2nd attempt failed for \"" + theAddressStr + "\"");
                    }
                }
                catch (Exception err) {
                    // Any other exception from a validator is logged and skipped, so the next
                    // validator gets its turn.
                    m_Logger.error("validateEmailAddress(): trying \""
                                   + theAddressStr + "\" at " + inLevel, err);
                }
            }
        }

        return false;
    }

    /**
     * Convenience form for a single recipient with no attachment or HTML part.
     */
    public MimeMessage create1Message(Session inSession, String inSender,
                                      String inRecipient, String inSubject, String inMessageText, Locale inMailLocale) {
        List theRecipients = new ArrayList();

        theRecipients.add(inRecipient);

        return (create1Message(inSession, inSender, theRecipients, inSubject,
                               inMessageText, null, inMailLocale));
    }

    /**
     * Builds a simple message, using a String to represent the
     * message, with an optional attached file (or HTML StringBuffer)
     * if a non-null object is provided through inObjectToSend.
     *
     * @param inSession      the javax.mail.Session to use
     * @param inSender       a valid address (can be anything for SMTP!)
     * @param inRecipients   a List of Sring's, one valid email address
     * per item
     * @param inSubject      a String, ideally description of contents
     * @param inMessageText  a String containing the text to use as the
     * message contents
     * @param inObjectToSend null, a Java File object to attach, or a
     * StringBuffer of HTML
     * @param inMailLocale
     * @return an inititlized mail Message object, ready to use
     */
    public MimeMessage create1Message(Session inSession, String inSender,
                                      List inRecipients, String inSubject,
                                      String inMessageText, Object inObjectToSend,
                                      Locale inMailLocale) {
        // If the sender string cannot be parsed, the error is logged and null is returned, so no
        // message is built.
        try {
            return (create1Message(inSession, new InternetAddress(inSender),
                                   inRecipients, inSubject, inMessageText, inObjectToSend, inMailLocale));
        }
        catch (AddressException e) {

            outputMessageError(e);
            return (null);
        }
    }

    /**
     * An unparsable recipient is logged and left out; the remaining recipients are still
     * converted.
     */
    public MimeMessage create1Message(Session inSession,
                                      InternetAddress inSenderAddress, List inRecipients,
                                      String inSubject, String inMessageText, Object inObjectToSend,
                                      Locale inMailLocale) {
        List<InternetAddress> theAddressList;

        // Convert the recipients into addresses
        // ----------------------------------------
        theAddressList = new ArrayList<InternetAddress>();
        // Each element must be a String, or the cast throws ClassCastException. A recipient that
        // fails to parse is logged and dropped, so the message can end up with fewer recipients
        // than requested, even none.
        for (int i = 0;
                i < inRecipients.size();
                i++) {
            try {
                theAddressList.add(new InternetAddress((String) inRecipients.get(i)));
            }
            catch (AddressException e) {

                outputMessageError(e);
            }
        }

        // Make a message for this email address
        // ----------------------------------------
        return (create1Message(inSession, inSenderAddress,
                               theAddressList.toArray(new InternetAddress[0]),
                               inSubject, inMessageText, inObjectToSend, inMailLocale));
    }

    /**
     * Unlike the List-based overloads, this one lets a sender parse failure propagate as
     * AddressException to the caller.
     */
    public MimeMessage create1Message(Session inSession, String inSender,
                                      InternetAddress[] inRecipientsList, String inSubject,
                                      Object inMessageObj, Object inObjectToSend, Locale inMailLocale)
        throws AddressException {

        return (create1Message(inSession, new InternetAddress(inSender),
                               inRecipientsList, inSubject, inMessageObj,
                               inObjectToSend, inMailLocale));
    }

    /**
     * Core builder that every other create1Message overload ends in. It returns null only when
     * setting the recipients fails. Other MessagingExceptions are logged, and building continues
     * with whatever was set.
     */
    public MimeMessage create1Message(Session inSession,
                                      InternetAddress inSenderAddress, InternetAddress[] inRecipientsList,
                                      String inSubject, Object inMessageObj, Object inObjectToSend, Locale inMailLocale) {
        // Make an initial message
        // ----------------------------------------
        MimeMessage theMessage = new MimeMessage(inSession);

        try {
            // The subject header is set only when UText.isValidString accepts it; otherwise the
            // message goes out without a subject.
            if (UText.isValidString(inSubject)) {
                // Set headers
                // ----------------------------------------
                theMessage.setSubject(inSubject);
            }
            theMessage.setFrom(inSenderAddress);
            try {
                theMessage.setRecipients(Message.RecipientType.TO,
                                         inRecipientsList);
            }
            catch (Exception err) {
                // return error
                return null;
            }
        }
        catch (MessagingException e) {

            outputMessageError(e);
        }

        // Make the multi part (MimeMessage) to enclose both
        // the message and the file
        // ---------------------------------------
        // The main (mime) body part holding the message
        // ----------------------------------------
        MimeBodyPart the1stPart = null;
        MimeBodyPart the2ndPart = null;

        // The message text goes into the first part through toString, always with the iso-8859-1
        // charset and independent of inMailLocale.
        if (inMessageObj != null) {
            the1stPart = new MimeBodyPart();
            try {
                the1stPart.setText(inMessageObj.toString(), "iso-8859-1");
            }
            catch (MessagingException e) {

                outputMessageError(e);
            }
        }

        if (inObjectToSend != null) {
            // A File becomes an attachment named after the file. A StringBuffer becomes a
            // text/html part. Any other object type is ignored, and no second part is made.
            if (inObjectToSend instanceof File) {
                FileDataSource fds = new FileDataSource(((File) inObjectToSend));

                // The 2nd part holds the file
                // ----------------------------------------
                the2ndPart = new MimeBodyPart();
                try {
                    the2ndPart.setDataHandler(new DataHandler(fds));
                    the2ndPart.setFileName(fds.getName());
                }
                catch (MessagingException e) {

                    outputMessageError(e);
                }
            }
            else if (inObjectToSend instanceof StringBuffer) {
                // 2nd part holds HTML page info
                // ---------------------------------------
                the2ndPart = new MimeBodyPart();
                try {
                    // The HTML bytes use the encoding chosen from the mail locale, which
                    // getBestMailEncoding supplies.
                    String theEncoding = getBestMailEncoding(inMailLocale);
                    String theContent = ((StringBuffer) inObjectToSend).toString();
                    byte[] theMailBytes = null;

                    try {
                        theMailBytes = theContent.getBytes(theEncoding);
                    }
                    catch (UnsupportedEncodingException err) {
                        m_Logger.error("(1) UnsupportedEncodingException: \"" + theEncoding + "\" failed");

                        // fall back to iso-8859-1
                        try {
                            // Fallback encoding used only when the chosen encoding name is not
                            // supported by the JVM.
                            theMailBytes = theContent.getBytes("iso-8859-1");
                        }
                        catch (UnsupportedEncodingException err2) {
                            m_Logger.error("(2) UnsupportedEncodingException: \"iso-8859-1\" failed");
                        }
                    }

                    if (theMailBytes != null) {
                        the2ndPart.setDataHandler(new DataHandler(new ByteArrayDataSource(theMailBytes, "text/html")));
                    }
                    else {
                        // error!
                        m_Logger.error("create1Message(): No bytes to send as HTML");
                    }
                }
                catch (MessagingException e) {

                    outputMessageError(e);
                }
            }
        }

        // The multipart receives the text part first and the file or HTML part second. Either one
        // is left out when it was never created.
        Multipart theMultiPart = new MimeMultipart();

        // Only add a non-blank message
        // ----------------------------------------
        if (the1stPart != null) {
            try {
                theMultiPart.addBodyPart(the1stPart);
            }
            catch (MessagingException e) {

                outputMessageError(e);
            }
        }
        if (the2ndPart != null) {
            try {
                theMultiPart.addBodyPart(the2ndPart);
            }
            catch (MessagingException e) {

                outputMessageError(e);
            }
        }
        try {
            theMessage.setContent(theMultiPart);
            // The sent date is stamped at build time, not when the message is actually
            // transported.
            theMessage.setSentDate(new Date());
        }
        catch (MessagingException e) {

            outputMessageError(e);
        }

        // Returned even after logged errors, so a message may lack content or headers that failed
        // to set.
        return (theMessage);
    }

    /**
     * currently always returns ISO-8859-1
     *
     * @param inLocale the Locale whose context to determine the required
     *                 codeset encoding from i.e., say for Thai or Hindi
     * @return an acceptable encoding for mailing HTML
     */
    private String getBestMailEncoding(Locale inLocale) {
        return "iso-8859-1";
    }

    /**
     * Returns a new empty buffer for blank input. Otherwise it scans the text for address-like
     * tokens and returns a buffer with each one replaced by "***". When nothing is found, the very
     * same inBuf object is returned.
     */
    public StringBuffer makeMessageAnonymous(StringBuffer inBuf,
            Locale inSenderLocale, InternetAddress inSender_DB) {
        if (UText.isNullOrBlank(inBuf)) {
            return (new StringBuffer());
        }

        // Locals
        // ----------------------------------------
        List theRemovalsList = new ArrayList(3);
        String theLcaseToken;
        StringReader theReader = null;

        try {
            theReader = new StringReader(inBuf.toString());

            StreamTokenizer theTokenizer = new StreamTokenizer(theReader);

            // Making '@', '-', '_', '.' and the digits word characters keeps a whole address such
            // as "j.doe_1@mail-x.org" in one token. Resetting the digits to ordinary before
            // marking them as word characters also turns off number parsing.
            theTokenizer.wordChars('@', '@');
            theTokenizer.wordChars('-', '-');
            theTokenizer.wordChars('_', '_');
            theTokenizer.wordChars('.', '.');
            theTokenizer.ordinaryChars('0', '9');
            theTokenizer.wordChars('0', '9');
            theTokenizer.ordinaryChar('<');
            theTokenizer.ordinaryChar('>');
            theTokenizer.ordinaryChar(';');
            theTokenizer.ordinaryChar(':');
            theTokenizer.ordinaryChar(',');

            // Set after a lone "@" or "at" token, so the next word is judged as a domain. For "jo
            // at hotmail.com", "hotmail.com" is removed and "jo" stays, giving "jo at ***".
            boolean lastTokenWasAt = false;

            while (theTokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                // Ordinary characters and end-of-line tokens leave sval null, so they are skipped
                // here. They also leave lastTokenWasAt unchanged.
                if (UText.isNullOrBlank(theTokenizer.sval)) {
                    continue;
                }

                // The lowercased copy is used only for matching. The original spelling is what
                // gets recorded for removal, because the replacement is made in the original text.
                theLcaseToken = theTokenizer.sval.toLowerCase(inSenderLocale);

                if (lastTokenWasAt) {
                    // the domain following an "@" / "at"
                    if ((theLcaseToken.indexOf("hotmail") >= 0)
                            || (theLcaseToken.indexOf("yahoo") >= 0)
                            || (theLcaseToken.indexOf(".com") >= 0)
                            || (theLcaseToken.indexOf(".net") >= 0)
                            || (theLcaseToken.indexOf(".co.") >= 0)
                            || (theLcaseToken.indexOf(".org") >= 0)) {
                        theRemovalsList.add(theTokenizer.sval);
                    }

                    lastTokenWasAt = false;
                }
                else if (theLcaseToken.equals("@")
                         || theLcaseToken.equals("at")) {

                    lastTokenWasAt = true;
                }
                else {
                    lastTokenWasAt = false;

                    // Any token containing one of these provider fragments is removed whole,
                    // whether or not it is a full address.
                    if ((theLcaseToken.indexOf("hotmail") >= 0)
                            || (theLcaseToken.indexOf("yahoo") >= 0)
                            || (theLcaseToken.indexOf("demon.co") >= 0)
                            || (theLcaseToken.indexOf("btinternet.com") >= 0)
                            || (theLcaseToken.indexOf("compuserve") >= 0)
                            || (theLcaseToken.indexOf("aol.co") >= 0)
                            || (theLcaseToken.indexOf("earthlink") >= 0)) {
                        theRemovalsList.add(theTokenizer.sval);
                    }
                    // does it look like an email address?
                    else if (((theLcaseToken.indexOf("-dot-") >= 0)
                              && (theLcaseToken.indexOf("-at-") >= 0))) {
                        theRemovalsList.add(theTokenizer.sval);
                    }
                    else {
                        // does it pass the initial check?
                        if (initialCheckEmailAddress(theTokenizer.sval)) {

                            // A sentence's closing full stop is not part of the address.
                            InternetAddress theAddressFound = validateEmailAddress(theTokenizer.sval.replaceFirst("\\.+$", ""), "SYNTAX_VALIDATION");

                            if (theAddressFound != null) {
                                theRemovalsList.add(theAddressFound.getAddress());
                            }
                        } // initial test passed
                    }
                }
            } // while ...
        }
        catch (IOException err) {
            m_Logger.error("???", err);
        }
        finally {
            // The reader is closed whether the scan finished or failed with an IOException.
            UFile.closeReader(theReader);
        }

        // ----------------------------------------
        // Do the final removals and rewriting of the content
        // ----------------------------------------
        StringBuffer theResultBuf;

        if (theRemovalsList.size() < 1) {
            theResultBuf = inBuf;
        }
        else {
            Iterator theItr = theRemovalsList.iterator();

            theResultBuf = null;

            // Replacements are chained: the first works on inBuf, and each later one works on the
            // previous result. So every collected string is replaced in turn, in the order it was
            // found.
            while (theItr.hasNext()) {
                if (theResultBuf == null) {
                    theResultBuf = UText.replaceMatches(inBuf,
                                                        ((String) theItr.next()),
                                                        ANON_DELETED_STR);
                }
                else {
                    theResultBuf = UText.replaceMatches(theResultBuf,
                                                        ((String) theItr.next()),
                                                        ANON_DELETED_STR);
                }
            }
        }

        return theResultBuf;
    }
}
