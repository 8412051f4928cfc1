package com.obmerix;

import java.io.IOException;
import java.io.Reader;

/**
 * File and stream helpers.
 */
public class UFile {

    /**
     * Closes the reader, if any; a failure to close is ignored, so this never throws.
     */
    public static void closeReader(Reader inReader) {
        if (inReader == null) {
            return;
        }

        try {
            inReader.close();
        }
        catch (IOException err) {
            // nothing more can be done with a reader that won't close
        }
    }
}
