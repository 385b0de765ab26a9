package mellevex.http;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.CollectedLogsResult;
import mellevex.imtables.DBLogsResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMLogsFieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.LocalizedMessage;

import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

/**
 * The logs pages: this device's database logs (current and archived) and the logs collected
 * from all devices. Above the table, the period qf_0LED "(from)(to)()" limits the log times.
 */
public class LogsPages
{
    private static final String PERIOD = "0LED";

    public static void logs(IMSession session, HttpServletResponse response)
    {
        serve(session, "PAGE_LOGS", false);
    }

    public static void collectedLogs(IMSession session, HttpServletResponse response)
    {
        serve(session, "PAGE_COLLECTEDLOGS", true);
    }

    private static void serve(IMSession session, String titleKey, boolean collected)
    {
        TableDescriptor td = new TableDescriptor()
        {
            protected Result createResult(IMSession s, String[] fields) throws IMException
            {
                return collected ? new CollectedLogsResult(getFieldManager(), getTableParams(), getTableParams().getSort(), s)
                                 : new DBLogsResult(this, s, fields, false);
            }
        };
        // The period is a field of the fields table, not a column of the list.
        td.setFieldManager(new IMLogsFieldManager()
        {
            public String getUiName(String fid)
            {
                return PERIOD.equals(fid) ? LocalizedMessage.getSimpleMessage("LOGS_PERIOD") : super.getUiName(fid);
            }

            public String getFilterAndClause(String filter, String fid, String qualifier) throws IMException
            {
                return IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(filter, fid, qualifier);
            }
        });
        // The logs page's default fields, when TABLE_FIELDS_CONF names them; else the manager's
        // but the server and local time, which only the collected logs fill.
        String[] fields = TableParams.getDefaultFields("/cases/logs.jsp", session.regID);
        if (!collected)
        {
            td.getTableParams().setDefaultFields(fields.length > 0 ? fields : Arrays.stream(td.getFieldManager().getFields())
                .filter(f -> !f.equals(IMLogsFieldManager.FID_SERVER) && !f.equals(IMLogsFieldManager.FID_LOCALTIME)).toArray(String[]::new));
        }
        String period = session.imRequest.getVal("qf_" + PERIOD);
        td.getTableParams().getFilters().setProperty(PERIOD, period == null || period.isEmpty() ? "()()()" : period);
        IMServlet.printTablePage(session, titleKey, td);
    }
}
