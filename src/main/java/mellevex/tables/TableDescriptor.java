/*
 * Renders a list page's table as an HTML form: it reads the request's sort, page and qf_ filter
 * parameters into the TableParams, checks every filter through the field manager, then prints sort
 * links in the header, filter inputs, the rows of the Result that createResult gives, and paging
 * links. print changes the TableParams in place, so the request's sort, page and filters stay in
 * them afterwards. A filter error stops the rows from being read while the form is still printed,
 * so the input can be corrected. Subclasses may override createResult to take rows from another
 * source.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A table of a list page: the field manager that describes its columns and the params that say
 * what it shows. print() writes it as HTML with sort links, search filters and paging, from the
 * request's sort, page and qf_&lt;colid&gt; parameters.
 */
public class TableDescriptor
{
    private FieldManager m_fieldManager;
    private TableParams m_tableParams = new TableParams();

    public void setFieldManager(FieldManager fieldManager)
    {
        m_fieldManager = fieldManager;
    }

    public FieldManager getFieldManager()
    {
        return m_fieldManager;
    }

    public void setTableParams(TableParams tableParams)
    {
        m_tableParams = tableParams;
    }

    public TableParams getTableParams()
    {
        return m_tableParams;
    }

    /** The page's own link with one parameter changed. */
    private static String link(IMSession s, String name, String value)
    {
        // The TreeMap orders the parameters by name and put replaces the changed one; e.g. with
        // page=2 and sort=a_DATE, link(s, "page", "3") gives "?page=3&amp;sort=a_DATE" after HTML
        // encoding.
        Map<String, String[]> params = new TreeMap<>(s.imRequest.getParameters());
        params.put(name, new String[] {value});
        StringBuilder sb = new StringBuilder("?");
        for (Map.Entry<String, String[]> e : params.entrySet())
        {
            for (String v : e.getValue())
            {
                sb.append(sb.length() > 1 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                  .append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
            }
        }
        return Helper.htmlEncode(sb.toString());
    }

    /** The rows of the table, with the fields shown. */
    protected Result createResult(IMSession s, String[] fields) throws IMException
    {
        return new SQLResult(this, fields);
    }

    public void print(IMSession s)
    {
        FieldManager fm = m_fieldManager;
        String[] fields = m_tableParams.getDefaultFields() != null ? m_tableParams.getDefaultFields() : fm.getFields();
        String sort = s.imRequest.getVal("sort");
        // A sort value carries a two-character direction prefix, so two characters or fewer name
        // no field and the current sort is kept.
        if (sort != null && sort.length() > 2)
        {
            m_tableParams.setSort(new String[] {sort});
        }
        try
        {
            // A missing or non-numeric page throws NumberFormatException and leaves the page as it
            // was.
            m_tableParams.setPage(Integer.parseInt(s.imRequest.getVal("page")));
        }
        catch (NumberFormatException e)
        {
        }

        // Filters are checked first, so that a malformed one shows its message instead of rows.
        // Filters the page set are kept, each shown with an input of its own.
        Properties filters = new Properties();
        filters.putAll(m_tableParams.getFilters());
        String error = null;
        Map<String, Integer> selected = new TreeMap<>();
        // Cloned before the request's filters are added, so it holds only the filters the params
        // already had; each of these gets an input of its own below.
        Properties pageFilters = (Properties) filters.clone();
        for (String colid : fields)
        {
            String value = s.imRequest.getVal("qf_" + colid);
            // The mode picked for the filter's checkboxes: the field's default, or after a parse
            // the filter's strictness plus 3 when negated, so strictness 1 negated gives 4.
            int mode = IMFilter.getDefaultSearchMode(colid);
            if (value != null && value.length() > 0 && fm.isFilterable(colid))
            {
                IMFilterString filter = new IMFilterString();
                try
                {
                    filter.parseFilterString(value);
                    filters.setProperty(colid, value);
                    mode = filter.getStrictness() + (filter.isNegated() ? 3 : 0);
                }
                catch (IMException e)
                {
                    // Only the last error found is kept and shown.
                    error = fm.getUiName(colid) + ": " + e.getMessage();
                }
            }
            selected.put(colid, mode);
        }
        // Each filter as the field manager reads it, e.g. a period on a date and time field.
        for (String colid : filters.stringPropertyNames())
        {
            try
            {
                // The clause itself is discarded; this lets the field manager reject a value the
                // filter string parser accepted.
                fm.getFilterAndClause(filters.getProperty(colid), colid, "");
            }
            catch (IMException e)
            {
                error = fm.getUiName(colid) + ": " + e.getMessage();
            }
        }
        m_tableParams.setFilters(filters);

        PrintWriter out = s.out;
        out.println("<FORM method=get>");
        for (Map.Entry<String, String[]> e : s.imRequest.getParameters().entrySet())
        {
            // The form resends the other request parameters, first value only, as hidden inputs;
            // the filters come from the visible inputs, and no page number is sent with a search.
            if (!e.getKey().startsWith("qf_") && !"page".equals(e.getKey()))
            {
                out.println("<INPUT type=hidden name=\"" + Helper.htmlEncode(e.getKey()) + "\" value=\""
                            + Helper.htmlEncode(e.getValue()[0]) + "\">");
            }
        }
        if (error != null)
        {
            out.println("<P class=error>" + Helper.htmlEncode(error) + "</P>");
        }
        for (String colid : pageFilters.stringPropertyNames())
        {
            out.println("<P>" + Helper.htmlEncode(fm.getUiName(colid)) + " <INPUT name=\"qf_" + colid + "\" value=\""
                        + Helper.htmlEncode(pageFilters.getProperty(colid)) + "\"></P>");
        }
        out.println("<TABLE class=list>\n<TR>");
        for (String colid : fields)
        {
            String name = Helper.htmlEncode(fm.getUiName(colid));
            // A header sorted ascending links to a descending sort; any other links to an
            // ascending one, e.g. with sort=a_DATE the DATE link carries d_DATE.
            String dir = ("a_" + colid).equals(sort) ? "d_" : "a_";
            out.println("<TH>" + (fm.isSortable(colid) ? "<A href=\"" + link(s, "sort", dir + colid) + "\">" + name + "</A>" : name) + "</TH>");
        }
        out.println("</TR>\n<TR>");
        for (String colid : fields)
        {
            out.println("<TD>");
            if (fm.isFilterable(colid))
            {
                String value = s.imRequest.getVal("qf_" + colid);
                out.println("<INPUT name=\"qf_" + colid + "\" value=\"" + Helper.htmlEncode(value) + "\">");
                out.println(IMFilter.getCBPart("qf", colid, selected.get(colid)));
            }
            out.println("</TD>");
        }
        out.println("</TR>");

        int count = 0;
        Result r = null;
        try
        {
            // With a filter error no rows are read; the table keeps its header and filter rows.
            r = error == null ? createResult(s, fields) : null;
        }
        catch (IMException e)
        {
            out.println("<P class=error>" + Helper.htmlEncode(e.getMessage()) + "</P>");
        }
        if (r != null)
        {
            Properties params = new Properties();
            // The session's rights go to every display call.
            params.setProperty("Rights", s.regRights);
            while (r.next())
            {
                out.println("<TR>");
                for (String colid : fields)
                {
                    out.println("<TD>" + fm.display(r.getValue(colid), colid, r, params, s) + "</TD>");
                }
                out.println("</TR>");
            }
            // Rows are printed before counting; reset closes a SQLResult's statement, and countAll
            // runs its own count over all pages.
            r.reset();
            count = r.countAll();
        }
        out.println("</TABLE>");
        // A result that left out rows or could not read a source says so under the table.
        if (r instanceof Limited && !((Limited) r).isComplete())
        {
            out.println("<P class=error>" + LocalizedMessage.getSimpleMessage("LOGS_INCOMPLETE") + "</P>");
        }
        out.println("<INPUT type=submit value=\"" + LocalizedMessage.getSimpleMessage("TABLE_SEARCH") + "\">");
        out.println("</FORM>");

        int size = m_tableParams.getPageSize();
        // Rounds up and shows at least one page: 45 rows at 20 a page give 3 pages, 0 rows give 1;
        // with no page size everything is one page.
        int pages = size > 0 ? Math.max(1, (count + size - 1) / size) : 1;
        int page = m_tableParams.getPage();
        // The previous and next links appear only when such a page exists.
        out.println("<P class=paging>" + LocalizedMessage.getSimpleMessage("TABLE_PAGE") + " " + page + " / " + pages
                    + (page > 1 ? " <A href=\"" + link(s, "page", "" + (page - 1)) + "\">"
                                  + LocalizedMessage.getSimpleMessage("TABLE_PREVIOUS") + "</A>" : "")
                    + (page < pages ? " <A href=\"" + link(s, "page", "" + (page + 1)) + "\">"
                                      + LocalizedMessage.getSimpleMessage("TABLE_NEXT") + "</A>" : "")
                    + "</P>");
    }
}
