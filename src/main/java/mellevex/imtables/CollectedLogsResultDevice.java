package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.util.Helper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * The log rows one device answered to a collection, read in order. The times of another
 * device are corrected by the difference of its clock (STARTTIME) to this device's.
 */
public class CollectedLogsResultDevice
{
	public String m_device;
	public String m_startTime;
	public String m_result = "";
	private final String[] m_fields;
	private String[] m_lines;
	private int m_line;
	private boolean m_corrected;
	private long m_offsetSeconds;

	public CollectedLogsResultDevice(String device, String[] fields)
	{
		m_device = device;
		m_fields = fields;
	}

	/** Moves to the first row; corrected tells whether this device's times are to be corrected. */
	public void goAfterRealStart(boolean corrected)
	{
		m_lines = m_result.isEmpty() ? new String[0] : m_result.split("\n");
		m_line = 0;
		m_corrected = corrected;
	}

	/** Takes the offset of this device's clock to the clock of this server (in m_results). */
	public void calcCorrigTime()
	{
		for (CollectedLogsResultDevice device : CollectedLogsResult.m_results)
		{
			if (m_corrected && device.m_device.equals(DotcomConfig.selfId()))
			{
				try
				{
					m_offsetSeconds = Duration.between(LocalDateTime.parse(m_startTime, Helper.LOG_DT),
						LocalDateTime.parse(device.m_startTime, Helper.LOG_DT)).getSeconds();
				}
				catch (RuntimeException e)
				{
					Helper.ERRORLOG("CollectedLogsResultDevice", "start times " + m_startTime + ", " + device.m_startTime);
				}
			}
		}
	}

	private String[] getValues()
	{
		return Arrays.copyOf(m_lines[m_line].split("\t", -1), m_fields.length);
	}

	private String correct(String time)
	{
		try
		{
			return LocalDateTime.parse(time, Helper.LOG_DT).plusSeconds(m_offsetSeconds).format(Helper.LOG_DT);
		}
		catch (RuntimeException e)
		{
			return time;
		}
	}

	/** The TaskDT of the current row as the device wrote it. */
	private String getLocalTime()
	{
		int index = Arrays.asList(m_fields).indexOf(IMLogsFieldManager.FID_TASKDT);
		String time = index < 0 ? null : getValues()[index];
		return time == null ? "" : time;
	}

	/** The corrected TaskDT of the current row, or null after the last one. */
	public String getActualTime()
	{
		return m_line < m_lines.length ? correct(getLocalTime()) : null;
	}

	/** The current row with TaskDT corrected, LocalTime and LogServer filled; moves to the next. */
	public String getNextLine()
	{
		String[] values = getValues();
		for (int i = 0; i < m_fields.length; i++)
		{
			String fid = m_fields[i];
			values[i] = IMLogsFieldManager.FID_TASKDT.equals(fid) ? getActualTime()
				: IMLogsFieldManager.FID_LOCALTIME.equals(fid) ? getLocalTime()
				: IMLogsFieldManager.FID_SERVER.equals(fid) ? m_device : values[i] == null ? "" : values[i];
		}
		m_line++;
		return String.join("\t", values) + "\n";
	}
}
