package mellevex.tables;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.Properties;

/**
 * What a table shows: its fields, its sort (entries "a_&lt;colid&gt;" ascending or
 * "d_&lt;colid&gt;" descending), its filters (colid to filter string) and the page of rows.
 */
public class TableParams
{
    private String[] m_defaultFields;
    private String[] m_sort;
    private String[] m_defaultSort;
    private String[] m_extraParams;
    private Properties m_filters = new Properties();
    private int m_pageSize = 20;
    private int m_page = 0;
    private int m_defaultPage = 1;

    /**
     * The default fields of a page, one id a line under the page's name in the file
     * TABLE_FIELDS_CONF.
     */
    public static String[] getDefaultFields(String pageName, String user)
    {
        return IMProperties.readValuesFromFile(IMEnvBase.getEnv("TABLE_FIELDS_CONF"), pageName);
    }

    /** The field ids of cFields values, each a list separated by commas. */
    public static String[] decomposeFields(String[] cFields)
    {
        java.util.List<String> fields = new java.util.ArrayList<>();
        for (String value : cFields)
        {
            fields.addAll(java.util.Arrays.asList(IMProperties.tokenize(value, ", ")));
        }
        return fields.toArray(new String[0]);
    }

    public void setDefaultFields(String[] fields)
    {
        m_defaultFields = fields;
    }

    public String[] getDefaultFields()
    {
        return m_defaultFields;
    }

    public void setSort(String[] sort)
    {
        m_sort = sort;
    }

    /** The sort set, else the default sort. */
    public String[] getSort()
    {
        return m_sort != null ? m_sort : m_defaultSort;
    }

    public void setDefaultSort(String[] sort)
    {
        m_defaultSort = sort;
    }

    /** The request parameters that the table's own links carry on. */
    public void setExtraParams(String[] names)
    {
        m_extraParams = names;
    }

    public String[] getExtraParams()
    {
        return m_extraParams;
    }

    public void setFilters(Properties filters)
    {
        m_filters = filters;
    }

    public Properties getFilters()
    {
        return m_filters;
    }

    /** Rows a page; -1 shows all rows on one page. */
    public void setDefaultPageSize(int size)
    {
        m_pageSize = size;
    }

    public int getPageSize()
    {
        return m_pageSize;
    }

    /** The page shown, counted from 1. */
    public void setPage(int page)
    {
        m_page = Math.max(1, page);
    }

    /** The page set, else the default page. */
    public int getPage()
    {
        return m_page > 0 ? m_page : m_defaultPage;
    }

    public void setDefaultPage(int page)
    {
        m_defaultPage = page;
    }
}
