package mellevex.dotcom;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.imtables.CollectedLogsResult;
import mellevex.imtables.DBLogsResult;
import mellevex.imtables.IMLogsFieldManager;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.time.LocalDateTime;
import java.util.Properties;

/**
 * Collects the database logs of every device of the system: this device's first, then each
 * other's through rmiGetDBLogs. Each answer is "DEVICE=&lt;id&gt;", "STARTTIME=&lt;its clock&gt;"
 * and its rows, one line each with the fields' values tab-separated; "INCOMPLETE=&lt;id&gt;"
 * follows when rows were left out or the device failed.
 */
public class GetDBLogsTraversal
{
	private final String[] m_fields;

	public GetDBLogsTraversal(String[] fields)
	{
		m_fields = fields;
	}

	/** The answers of all devices, filtered by the request's qf_ values of the fields and of 0LED. */
	public String doAndCall(IMSession session)
	{
		Properties filters = new Properties();
		for (String fid : m_fields)
		{
			addFilter(filters, session, fid);
		}
		addFilter(filters, session, "0LED");
		String self = DotcomConfig.selfId();
		StringBuilder answers = new StringBuilder(rmiGetDBLogs(new RMISubstitute.RMIContext(self), m_fields, filters, CollectedLogsResult.ROWLIMIT));
		for (String device : DotcomConfig.getDeviceIds())
		{
			if (!device.equals(self))
			{
				try
				{
					answers.append(RMISubstitute.invoke(device, GetDBLogsTraversal.class.getName(), "rmiGetDBLogs", m_fields, filters,
						CollectedLogsResult.ROWLIMIT));
				}
				catch (Exception e)
				{
					Helper.ERRORLOG("GetDBLogsTraversal", device + ": " + e.getMessage());
					answers.append("INCOMPLETE=" + device + "\n");
				}
			}
		}
		return answers.toString();
	}

	private static void addFilter(Properties filters, IMSession session, String fid)
	{
		String value = session.imRequest.getVal("qf_" + fid);
		if (value != null && value.length() > 0)
		{
			filters.setProperty(fid, value);
		}
	}

	/** This device's log rows (with its TIME rows) by time, at most limit of them when limit &gt; 0. */
	public static String rmiGetDBLogs(RMISubstitute.RMIContext context, String[] fields, Properties filters, int limit)
	{
		String self = DotcomConfig.selfId();
		StringBuilder sb = new StringBuilder("DEVICE=" + self + "\nSTARTTIME=" + LocalDateTime.now().format(Helper.LOG_DT) + "\n");
		try
		{
			TableDescriptor td = new TableDescriptor();
			td.setFieldManager(new IMLogsFieldManager());
			TableParams params = td.getTableParams();
			params.setFilters(filters);
			params.setSort(new String[] {"a_0LED"});
			params.setDefaultPageSize(limit > 0 ? limit : -1);
			DBLogsResult result = new DBLogsResult(td, null, fields, true);
			while (result.next())
			{
				for (int i = 0; i < fields.length; i++)
				{
					String value = result.getValue(fields[i]);
					sb.append(i > 0 ? "\t" : "").append(value == null ? "" : value.replaceAll("[\t\r\n]", " "));
				}
				sb.append("\n");
			}
			result.reset();
			if (limit > 0 && result.countAll() > limit)
			{
				sb.append("INCOMPLETE=" + self + "\n");
			}
		}
		catch (Exception e)
		{
			Helper.ERRORLOG("GetDBLogsTraversal", Helper.throwable2String(e));
			sb.append("INCOMPLETE=" + self + "\n");
		}
		return sb.toString();
	}
}
