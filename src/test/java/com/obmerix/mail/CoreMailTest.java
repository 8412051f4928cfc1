/*
 * Exercises CoreMail on a JavaMail Session built from empty properties. The tests cover address
 * validation through a stub validator, building messages with an HTML part, a file or text alone,
 * caching mail templates by locale and format, and masking address-like text. The stub is
 * registered once in CoreMail's static validator list, so every test's CoreMail sees it. The
 * TemporaryFolder rule gives each test its own files.
 */
package com.obmerix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obmerix.htl.HTLTemplate;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CoreMail's jobs: address validation, building messages, mail templates and anonymising.
 */
public class CoreMailTest {

    /**
     * Accepts every address but those at refused.example; an address starting "retry" throws
     * once before it is accepted.
     */
    public static class TestValidator implements EmailValidator {
        /**
         * Addresses that have already thrown once, so each "retry" address throws only on its
         * first check by this instance.
         */
        private Set<String> m_Thrown = new HashSet<String>();

        public void setup() {
        }

        public boolean validate(String inEmailStr)
            throws InvalidEmailException {
            if (inEmailStr.startsWith("retry") && m_Thrown.add(inEmailStr)) {
                throw new InvalidEmailException(new IllegalStateException("busy"));
            }

            return (!inEmailStr.endsWith("@refused.example"));
        }
    }

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    private CoreMail m_Mail = new CoreMail();
    /**
     * Messages are only built and read back here, never sent, so the session needs no host
     * settings.
     */
    private Session m_Session = Session.getInstance(new Properties());

    @BeforeClass
    public static void registerValidator() {
        // the validator list is static: this is the only test that adds to it
        CoreMail.registerValidator(TestValidator.class);
    }

    @Test
    public void validatesAddressesThroughRegisteredValidators()
        throws Exception {
        // The display name is dropped, and the returned InternetAddress holds only the bare
        // address.
        assertEquals("bob@example.org",
                     m_Mail.validateEmailAddress("Bob <bob@example.org>", "TEST").getAddress());
        // This parses but is refused by TestValidator's domain rule, so the result is null.
        assertNull(m_Mail.validateEmailAddress("bob@refused.example", "TEST"));
        // TestValidator would accept this string because it ends in "@example.org". The null
        // therefore comes from CoreMail failing to parse the doubled @.
        assertNull(m_Mail.validateEmailAddress("bob@@example.org", "TEST"));
        // A blank address and a null address both give false rather than an exception.
        assertFalse(m_Mail.validateEmailAddress(new InternetAddress("  ", "Nobody"), "TEST"));
        assertFalse(m_Mail.validateEmailAddress((InternetAddress) null, "TEST"));
        // The stub throws InvalidEmailException on this address's first check, yet the result is
        // expected to be true, so validateEmailAddress gets past the thrown exception.
        assertTrue(m_Mail.validateEmailAddress(new InternetAddress("retry@example.org"), "TEST"));
    }

    @Test
    public void buildsMessagesWithHtmlOrFile()
        throws Exception {
        // With plain text and an HTML buffer, the message is expected as a two-part multipart,
        // text first and HTML second.
        MimeMessage theHtml = m_Mail.create1Message(m_Session, "me@example.org",
                Arrays.asList("you@example.org", "them@example.org"), "Hello", "plain text",
                new StringBuffer("<b>hi</b>"), Locale.UK);

        theHtml.saveChanges();
        assertEquals("Hello", theHtml.getSubject());
        assertEquals("me@example.org", theHtml.getFrom()[0].toString());
        assertEquals(2, theHtml.getRecipients(Message.RecipientType.TO).length);
        MimeMultipart theParts = (MimeMultipart) theHtml.getContent();
        assertEquals(2, theParts.getCount());
        assertEquals("plain text", theParts.getBodyPart(0).getContent());
        assertTrue(theParts.getBodyPart(1).isMimeType("text/html"));
        assertEquals("<b>hi</b>", theParts.getBodyPart(1).getContent());

        // An empty file is enough, because only the attachment's file name is checked. That name
        // is "notes.txt", not the full temporary path.
        File theFile = m_Folder.newFile("notes.txt");
        MimeMessage theWithFile = m_Mail.create1Message(m_Session, "me@example.org",
                Arrays.asList("you@example.org"), "Notes", "see the file", theFile, Locale.UK);

        assertEquals("notes.txt",
                     ((MimeMultipart) theWithFile.getContent()).getBodyPart(1).getFileName());

        // the single-recipient shortcut: one text part, and a blank subject is not set
        MimeMessage theShort = m_Mail.create1Message(m_Session, "me@example.org",
                "you@example.org", " ", "just text", Locale.UK);

        assertEquals(1, ((MimeMultipart) theShort.getContent()).getCount());
        assertNull(theShort.getSubject());
        assertEquals("you@example.org", theShort.getRecipients(Message.RecipientType.TO)[0].toString());

        // A sender that can't be parsed makes the whole build give null instead of a message.
        assertNull(m_Mail.create1Message(m_Session, "me@@example.org", "you@example.org",
                                         "Hello", "text", Locale.UK));

        // an unparsable recipient is dropped, and the others still get the message
        MimeMessage theOneBad = m_Mail.create1Message(m_Session, "me@example.org",
                Arrays.asList("you@example.org", "me@@example.org"), "Hi", "text", null, Locale.UK);

        // The TO list holds exactly one entry, so the bad address leaves no gap.
        assertEquals("[you@example.org]",
                     Arrays.toString(theOneBad.getRecipients(Message.RecipientType.TO)));
    }

    @Test
    public void cachesMailTemplatesByLocaleAndFormat()
        throws Exception {
        File theFile = m_Folder.newFile("welcome.txt");
        FileWriter theWriter = new FileWriter(theFile);

        // Eight characters, so the loaded template's getLength is 8.
        theWriter.write("Welcome!");
        theWriter.close();

        HashMap theCache = new HashMap();
        HTLTemplate theTemplate = CoreMail.getCachedMailTemplate(theCache, Locale.UK,
                theFile.getPath(), false);

        assertEquals(8, theTemplate.getLength());
        // The cache key joins the locale's string form and the format: Locale.UK gives "en_GB" and
        // false gives "txt", hence "en_GB_txt".
        assertSame(theTemplate, theCache.get("en_GB_txt"));
        // A second call with the same cache, locale and format returns the same cached instance.
        assertSame(theTemplate, CoreMail.getCachedMailTemplate(theCache, Locale.UK,
                theFile.getPath(), false));

        HashMap theEmptyCache = new HashMap();
        HTLTemplate theEmpty = CoreMail.getCachedMailTemplate(theEmptyCache, Locale.UK,
                m_Folder.newFile("empty.html").getPath(), true);

        assertEquals(0, theEmpty.getLength());
        // The empty HTML file loads as a zero-length template that is handed back but not stored
        // in the cache.
        assertTrue(theEmptyCache.isEmpty());

        // A missing file gives null rather than the IOException that the HTLTemplate constructor
        // throws.
        assertNull(CoreMail.getCachedMailTemplate(new HashMap(), Locale.UK,
                new File(m_Folder.getRoot(), "missing.txt").getPath(), false));
    }

    @Test
    public void removesAddressLikeText() {
        StringBuffer theText = new StringBuffer("Mail jo at yahoo.com, sam@hotmail.com,"
                + " kim-at-example-dot-org or bob@example.org today");
        StringBuffer theResult = m_Mail.makeMessageAnonymous(theText, Locale.UK, null);

        // Each match becomes "***". The bare domain "yahoo.com" is masked while "jo at " stays.
        // Both @ addresses and the dashed "-at-"/"-dot-" form are masked whole.
        assertEquals("Mail jo at ***, ***, *** or *** today", theResult.toString());
        // The input buffer is left as it was, so masked text comes back in a new buffer.
        assertEquals("Mail jo at yahoo.com, sam@hotmail.com, kim-at-example-dot-org"
                     + " or bob@example.org today", theText.toString());

        // The full stop after the address stays outside the mask.
        assertEquals("Write to ***.", m_Mail.makeMessageAnonymous(
                new StringBuffer("Write to bob@example.org."), Locale.UK, null).toString());

        StringBuffer theClean = new StringBuffer("nothing to hide here");

        // With nothing to mask, the very same buffer object comes back rather than a copy.
        assertSame(theClean, m_Mail.makeMessageAnonymous(theClean, Locale.UK, null));
        // Text that is only white space gives an empty result.
        assertEquals(0, m_Mail.makeMessageAnonymous(new StringBuffer(" "), Locale.UK, null).length());
    }
}
