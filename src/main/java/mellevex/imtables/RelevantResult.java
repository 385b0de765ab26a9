/*
 * Collects the studies of one patient into in-memory rows and serves them a page at a time.
 * generateResult finds the patient from the study and runs one SQL query on the study table. With
 * filter 2 it then asks each Arch device and then each ARtv device. add keeps only the first row
 * of each study uid, so earlier sources win. The rows and their parallel source list are then
 * sorted together. countAll and nextRow fetch on first use, while reset only rewinds the position.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyFinder;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The studies of the patient of one study, each once: this device's (LOCAL) over an archive's
 * (ARCHIVE, DevServ service Arch) over a DICOM peer's (QR, service ARtv). Filter 3 asks this
 * device alone, filter 2 the devices too. The rows are fetched once, sorted and paged by the
 * table params; RSRC is the device a row comes from.
 */
public class RelevantResult extends Result
{
    private final int m_filter;
    private final String m_study;
    /**
     * m_rows and m_sources are parallel lists: entry i of one belongs to entry i of the other, and
     * sort keeps them aligned.
     */
    private List<Properties> m_rows;
    private List<String> m_sources;
    private int m_pos;

    public RelevantResult(IMFieldManager fieldManager, TableParams tableParams, int filter, String[] fields, IMSession session,
                          String study, String user, boolean useFacadeDb)
    {
        // The caller's fields are widened by allFields, so the result always carries the id,
        // patient and source columns.
        super(fieldManager, tableParams, allFields(fields, tableParams));
        m_filter = filter;
        m_study = study;
    }

    private static String[] allFields(String[] fields, TableParams tp)
    {
        // The LinkedHashSet keeps these four first, then the given fields and the defaults in
        // order, dropping repeats; fields {ACCN, STDT} give SYUI, ACCN, PAID, RSRC, STDT.
        Set<String> all = new LinkedHashSet<>(Arrays.asList("SYUI", "ACCN", "PAID", "RSRC"));
        all.addAll(Arrays.asList(fields));
        if (tp.getDefaultFields() != null) all.addAll(Arrays.asList(tp.getDefaultFields()));
        return all.toArray(new String[0]);
    }

    /** The patient id of the study: here, else (filter 2) on an archive. */
    private String findPatient() throws IMException
    {
        Properties local = StudyToolbox.getStudyProperties(m_study, new String[] {"PAID"}, null);
        // An archive is asked only when the study is missing here and the filter is 2; a local row
        // without PAID yields null.
        if (local != null || m_filter != 2)
        {
            return local == null ? null : local.getProperty("PAID");
        }
        Result r = StudyFinder.getArchiveResultSYUI(m_study, new String[] {"PAID"}, StudyFinder.ARFM_AUTO);
        return r.next() ? r.getValue("PAID") : null;
    }

    private void add(Properties row, String source, String device, Set<String> seen)
    {
        String uid = row.getProperty("SYUI");
        // HashSet.add is false for a uid already seen, so a study is kept from the first source
        // that delivered it; rows without SYUI are never merged.
        if (uid == null || seen.add(uid))
        {
            row.setProperty("RSRC", device);
            m_rows.add(row);
            m_sources.add(source);
        }
    }

    public boolean generateResult()
    {
        m_rows = new ArrayList<>();
        m_sources = new ArrayList<>();
        // Starting at -1 lets nextRow's first step land on index 0 or on the page start.
        m_pos = -1;
        IMFieldManager fm = (IMFieldManager) m_fieldManager;
        Set<String> seen = new HashSet<>();
        try
        {
            String patient = findPatient();
            if (patient == null)
            {
                // Without a patient the result is empty but still counts as a success.
                return true;
            }
            StringBuilder select = new StringBuilder();
            for (String colid : m_fields)
            {
                if (fm.getDescriptor(colid) != null)
                {
                    // Fields without a descriptor stay out of the select; each column is aliased
                    // to its colid, which becomes the row key below.
                    select.append(select.length() == 0 ? "" : ", ").append(fm.getDbName(colid)).append(" as `").append(colid).append('`');
                }
            }
            PreparedStatement st = IMEnv.getDB().prepareStatement("select " + select + " from " + IMEnvBase.getEnv("STUDYTBL")
                    + " where " + fm.getDbName("PAID") + "=?");
            st.setString(1, patient);
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
                Properties row = new Properties();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    // Null columns are not stored, so getFieldValue falls back to its default for
                    // them.
                    if (rs.getString(i) != null) row.setProperty(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                }
                add(row, "LOCAL", DotcomConfig.selfId(), seen);
            }
            st.close();
            if (m_filter == 2)
            {
                Properties filters = new Properties();
                filters.setProperty("PAID", patient);
                for (String service : new String[] {"Arch", "ARtv"})
                {
                    for (String device : StudyFinder.getDevices(service))
                    {
                        try
                        {
                            // A failing device is logged and skipped, and the remaining devices
                            // are still asked.
                            for (Properties row : StudyFinder.queryDevice(fm, device, filters, m_fields))
                            {
                                add(row, "Arch".equals(service) ? "ARCHIVE" : "QR", device, seen);
                            }
                        }
                        catch (IMException e)
                        {
                            Helper.ERRORLOG("RelevantResult", e.getMessage());
                        }
                    }
                }
            }
        }
        catch (SQLException | IMException e)
        {
            Helper.ERRORLOG("RelevantResult", "Priors of " + m_study + ": " + Helper.throwable2String(e));
            // On a failure the rows gathered so far stay in place unsorted.
            return false;
        }
        sort();
        return true;
    }

    /** Sorts the rows by the table params' sort, "a_" ascending and "d_" descending. */
    private void sort()
    {
        String[] sort = m_tableParams.getSort();
        Integer[] order = new Integer[m_rows.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Indices are sorted rather than rows, so the sources follow. Values compare as strings,
        // so "10" sorts before "9", and a missing value counts as "". Arrays.sort on objects is
        // stable, so ties keep source order.
        Arrays.sort(order, (a, b) -> {
            for (int i = 0; sort != null && i < sort.length; i++)
            {
                // The two-character prefix is cut off; any prefix other than "d_" sorts ascending.
                String colid = sort[i].substring(2);
                int c = m_rows.get(a).getProperty(colid, "").compareTo(m_rows.get(b).getProperty(colid, ""));
                if (c != 0) return sort[i].startsWith("d_") ? -c : c;
            }
            return 0;
        });
        List<Properties> rows = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        for (int i : order)
        {
            rows.add(m_rows.get(i));
            sources.add(m_sources.get(i));
        }
        m_rows = rows;
        m_sources = sources;
    }

    public int countAll()
    {
        if (m_rows == null) generateResult();
        return m_rows.size();
    }

    /** Moves through the rows of the page shown. */
    protected boolean nextRow()
    {
        if (m_rows == null) generateResult();
        int size = m_tableParams.getPageSize();
        // With page 3 and size 20, first is 40 and rows 40 to 59 are shown; a size of 0 or less
        // shows every row.
        int first = size > 0 ? (m_tableParams.getPage() - 1) * size : 0;
        // On the first call, max jumps from -1 straight to the page start.
        m_pos = Math.max(m_pos + 1, first);
        return m_pos < m_rows.size() && (size <= 0 || m_pos < first + size);
    }

    protected String getFieldValue(String colid, String defValue)
    {
        // Valid only after nextRow returned true, since m_pos must index an existing row.
        return m_rows.get(m_pos).getProperty(colid, defValue);
    }

    public String getRecordSource()
    {
        return m_sources.get(m_pos);
    }

    public String[] getIDFields()
    {
        return new String[] {"SYUI"};
    }

    /** Back to before the first row; the rows are not fetched again. */
    public boolean reset()
    {
        m_pos = -1;
        m_rowNum = -1;
        return true;
    }
}
