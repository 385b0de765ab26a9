/*
 * Renders the HTML for one row's selection cell. In local mode, a checkbox appears only for rows
 * from LOCAL whose STAT does not start with "-", or for any LOCAL row in a worklist. Otherwise, a
 * LOCAL or staged row shows a check or cross icon in debug mode, or a blank outside it. Any other
 * row gets a checkbox, pre-checked when the study is an auto-retrieve study.
 */
package mellevex.imtables;

import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.CheckboxAction;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;
import mellevex.util.StoreState;

import java.io.IOException;

public class RelevantCheckbox extends CheckboxAction
{

    boolean m_isLocal;
    boolean m_isDebug;
	boolean m_isWorklist;
    PriorRetrieveManager.SinglePriorRetrieveManager m_retrieveManager;

    public RelevantCheckbox(TableProperties props, String value, String field, PriorRetrieveManager.SinglePriorRetrieveManager retriever, boolean isLocal, boolean isDebug)
    {
        // The six-argument form is the non-worklist case.
        this(props, value, field, retriever, isLocal, isDebug, false);
    }

    public RelevantCheckbox(TableProperties props, String value, String field, PriorRetrieveManager.SinglePriorRetrieveManager retriever, boolean isLocal, boolean isDebug, boolean isWorklist)
    {
        super(props, value, field, null);
        m_retrieveManager = retriever;
        m_isLocal = isLocal;
        m_isDebug = isDebug;
		m_isWorklist = isWorklist;
    }

    public String getContent(IMSession session, Result res, String user) throws IOException
    {
        StringBuffer sb = new StringBuffer("");
        String vfield = null;
        String from = res.getRecordSource();
        if (m_field != null)
        {
            vfield = res.getValue(m_field);
        }
        if (m_isLocal)
        {
            // The default "---" starts with "-", so a row with no STAT gets a checkbox only in a
            // worklist.
            String status = res.getValue("STAT", "---");
            if ("LOCAL".equals(from) && ((m_isWorklist) || (!status.startsWith("-"))))
            {
                sb.append(getCheckbox(m_name, vfield, false));
            }
            else
            {
                sb.append("&nbsp;");
            }
        }
        else
        {
			{
				boolean isRel = false;
				String syui = res.getValue("SYUI");
				if (m_retrieveManager != null)
				{
					isRel = m_retrieveManager.isAutoRetrieveStudy(syui);
				}
				StoreState ss = new StoreState(syui);
				try
				{
					// A failed load is ignored; the row is then treated as staged only if
					// getAttribute still returns "Staged".
					ss.load();
				}
				catch (IMException e)
				{
				}
				boolean isStaged = "Staged".equals(ss.getAttribute("StageState", "None"));
				if ("LOCAL".equals(from) || (isStaged))
				{
					if (m_isDebug)
					{
						if (isRel)
						{
							sb.append("<CENTER><IMG SRC=\"/imadmin/art/check.gif\" border=0></CENTER>");
						}
						else
						{
							sb.append("<CENTER><IMG SRC=\"/imadmin/art/cross.gif\" border=0></CENTER>");
						}
					}
					else
					{
						sb.append("&nbsp;");
					}
				}
				else
				{
					String rsrc = res.getValue("RSRC");
					// Example: RSRC "X" and a field value "123" give the value "X 123". If m_field
					// is null, vfield is null and the value becomes "X null".
					sb.append(getCheckbox(m_name, rsrc + " " + vfield, isRel));
				}
			}
        }

        return sb.toString();

    }
}
