package mellevex.dcprocessing.priorrelevancy;

import java.util.Objects;

/**
 * What the prior relevancy web service names a prior by: its study UID, else its accession
 * number with or without the patient id. A UID key never equals an accession key.
 */
public class StudyKey
{
    private final String m_uid;
    private final String m_accession;
    private final String m_patient;

    public StudyKey(String uid)
    {
        m_uid = uid;
        m_accession = null;
        m_patient = null;
    }

    public StudyKey(String accession, String patient)
    {
        m_uid = null;
        m_accession = accession;
        m_patient = patient;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof StudyKey)) return false;
        StudyKey k = (StudyKey) o;
        return Objects.equals(m_uid, k.m_uid) && Objects.equals(m_accession, k.m_accession) && Objects.equals(m_patient, k.m_patient);
    }

    public int hashCode()
    {
        return Objects.hash(m_uid, m_accession, m_patient);
    }
}
