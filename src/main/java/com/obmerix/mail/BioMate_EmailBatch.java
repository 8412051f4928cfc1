/*
 * Holds the settings of one scheduled email batch: a name, a query, text and HTML templates,
 * subject and suffix keys, a start date and time of day, a repeat interval in minutes, and a
 * last-send-check flag. The constructor stores everything once, and the read-only getters expose
 * it. Only the time and interval values are range-checked.
 */
package com.obmerix.mail;

import java.util.Date;

public class BioMate_EmailBatch {
    private String m_Name;
    private String m_Query;
    private String m_SubjectKey;
    private String m_SuffixKey;
    private String m_TextTemplate;
    private String m_HTMLTemplate;
    private Date m_StartDate;
    private int m_Hrs;
    private int m_Mins;
    private int m_FreqMins;
    private boolean m_UsesLastSendCheck;

    public BioMate_EmailBatch(String inName, String inQuery, String inTextTemplate,
                              String inHTMLTemplate, String inSubjectKey, String inSuffixKey,
                              Date inStartDate, int inHrs, int inMins, int inFreqMins,
                              boolean inUsesLastSendCheck) {
        m_Name = inName;
        m_Query = inQuery;

        m_StartDate = inStartDate;
        m_TextTemplate = inTextTemplate;
        m_HTMLTemplate = inHTMLTemplate;
        m_SubjectKey = inSubjectKey;
        m_SuffixKey = inSuffixKey;
        m_UsesLastSendCheck = inUsesLastSendCheck;

        // An hour outside 0..23 falls back to 6, so 24 or -1 is stored as 6.
        m_Hrs = ((inHrs >= 0) && (inHrs <= 23))
                ? inHrs
                : 6;
        // A minute outside 0..59 falls back to 0, so 75 is stored as 0.
        m_Mins = ((inMins >= 0) && (inMins <= 59))
                 ? inMins
                 : 0;
        // An interval below 1 is stored as 0, so -5 and 0 both read back as 0 from getFrequency.
        m_FreqMins = ((inFreqMins >= 1))
                     ? inFreqMins
                     : 0;
    }

    /**
     * Never returns null: a null name comes back as "". The other getters return whatever was
     * passed in, null included.
     */
    public String getName() {
        return ((m_Name != null))
               ? m_Name
               : "";
    }

    public String getQuery() {
        return (m_Query);
    }

    public String getSubjectKey() {
        return (m_SubjectKey);
    }

    public String getSuffixKey() {
        return (m_SuffixKey);
    }

    public Date getStartDate() {
        return (m_StartDate);
    }

    public String getTextTemplate() {
        return (m_TextTemplate);
    }

    public String getHTMLTemplate() {
        return (m_HTMLTemplate);
    }

    public int getFrequency() {
        return (m_FreqMins);
    }

    public int getStartTimeHrs() {
        return (m_Hrs);
    }

    public int getStartTimeMins() {
        return (m_Mins);
    }

    public boolean usesLastSendCheck() {
        return (m_UsesLastSendCheck);
    }
}
