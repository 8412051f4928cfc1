package com.obmerix.text;

/**
 * String and buffer helpers.
 */
public class UText {

    /**
     * True for a non-null string that holds more than white space.
     */
    public static boolean isValidString(String inStr) {
        return (!isNullOrBlank(inStr));
    }

    /**
     * True for null, empty or white-space-only text.
     */
    public static boolean isNullOrBlank(CharSequence inChars) {
        return ((inChars == null) || (inChars.toString().trim().length() == 0));
    }

    /**
     * Returns a new buffer with every literal, case-sensitive occurrence of inFind replaced by
     * inReplacement; inBuf itself is left as it was.
     */
    public static StringBuffer replaceMatches(StringBuffer inBuf, String inFind,
                                              String inReplacement) {
        return (new StringBuffer(inBuf.toString().replace(inFind, inReplacement)));
    }
}
