package com.obmerix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * dumpFolder over a real IMAP store: GreenMail on 127.0.0.1 stands in for the mail server.
 */
public class FolderDumpTest {
    private GreenMail m_Server;
    private StringWriter m_Log = new StringWriter();
    /**
     * The "%m%n" pattern writes only the message and a newline, so the assertions can match whole
     * lines without level or logger prefixes.
     */
    private WriterAppender m_Appender = new WriterAppender(new PatternLayout("%m%n"), m_Log);

    @Before
    public void startServer() {
        // dynamicPort lets the server take a free port, which the test reads back from
        // getImap().getPort() when it connects.
        m_Server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        m_Server.start();
        Logger.getLogger("Main").addAppender(m_Appender);
    }

    @After
    public void stopServer() {
        // The "Main" logger outlives the test, so the appender is detached; otherwise it would
        // keep collecting later output.
        Logger.getLogger("Main").removeAppender(m_Appender);
        m_Server.stop();
    }

    @Test
    public void logsTheFolderTree()
        throws Exception {
        GreenMailUser theUser = m_Server.setUser("jo@example.org", "jo", "secret");
        Session theSession = Session.getInstance(new Properties());
        CoreMail theMail = new CoreMail();

        // Two messages are built by CoreMail and delivered straight into the user's INBOX, which
        // gives the count of 2 checked below.
        theUser.deliver(theMail.create1Message(theSession, "me@example.org", "jo@example.org",
                                               "one", "first", Locale.UK));
        theUser.deliver(theMail.create1Message(theSession, "me@example.org", "jo@example.org",
                                               "two", "second", Locale.UK));

        Store theStore = theSession.getStore("imap");

        theStore.connect("127.0.0.1", m_Server.getImap().getPort(), "jo", "secret");
        CoreMail.dumpFolder(theStore.getDefaultFolder(), true, "");
        theStore.close();

        String theLog = m_Log.toString();

        // Each expected field sits on its own line with a two-space indent, because the pattern
        // ends every message with a newline.
        assertTrue(theLog, theLog.contains("\n  Name: INBOX\n"));
        assertTrue(theLog, theLog.contains("\n  Total Messages: 2\n"));
    }

    @Test
    public void ignoresANullFolder()
        throws Exception {
        // A null folder is expected to log nothing and throw nothing.
        CoreMail.dumpFolder(null, true, "");
        assertEquals("", m_Log.toString());
    }
}
