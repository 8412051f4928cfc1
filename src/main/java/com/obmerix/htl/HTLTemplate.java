package com.obmerix.htl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * A mail template: the whole text of one file, loaded when the template is made.
 */
public class HTLTemplate {
    private String m_Text;

    /**
     * Loads the whole text of the named file as UTF-8; throws IOException when it can't be read.
     * The locale and the int are taken as the callers pass them and not used.
     */
    public HTLTemplate(String inFileName, Locale inLocale, int inUnused)
        throws IOException {
        m_Text = new String(Files.readAllBytes(new File(inFileName).toPath()),
                            StandardCharsets.UTF_8);
    }

    /**
     * The number of characters loaded; 0 for an empty file.
     */
    public int getLength() {
        return (m_Text.length());
    }
}
