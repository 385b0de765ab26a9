package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The context a task runs in: its own task id and user. New tasks are queued through it as rows
 * of the task table.
 */
public class IMScriptContext
{
    private static long s_lastId = 0;

    private final String m_taskId;
    private final String m_user;

    public IMScriptContext(String taskId, String user)
    {
        m_taskId = taskId;
        m_user = user;
    }

    static String now()
    {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    private static synchronized String nextTaskId()
    {
        s_lastId = Math.max(s_lastId + 1, System.currentTimeMillis() * 1000);
        return String.valueOf(s_lastId);
    }

    /**
     * Queues a task. For a task class this program holds, the job name, study, resources and
     * user come from the script itself. Returns the new task's id, or null when it could not be
     * queued.
     */
    public String createChildTask(String type, String command, String kind)
    {
        String[] words = IMScript.splitCommand(command);
        String jobName = type;
        String study = null;
        String resources = null;
        String user = m_user;
        IMScript script = words.length == 0 ? null : IMScript.createScript(words[0]);
        if (script != null)
        {
            Properties props = new Properties();
            String[] argv = new String[words.length - 1];
            System.arraycopy(words, 1, argv, 0, argv.length);
            script.parseArguments(argv, props);
            jobName = script.getDisplayName(props);
            study = script.getProperty("1PST", props);
            resources = String.join(",", script.getResources(props));
            String scriptUser = script.getProperty("1USE", props);
            if (scriptUser != null)
            {
                user = scriptUser;
            }
        }
        String tid = nextTaskId();
        String date = now();
        try
        {
            PreparedStatement st = IMEnv.getDB().prepareStatement("insert into "
                    + IMEnvBase.getEnv("TASKTBL") + " (1TID, 1JID, 1TYP, 1JNA, 1SCN, 1COM, 1DAT,"
                    + " 1PST, 1RES, 1USE, 1RET, 1RTI) values (?,?,?,?,?,?,?,?,?,?,0,?)");
            st.setString(1, tid);
            st.setString(2, m_taskId);
            st.setString(3, type);
            st.setString(4, jobName);
            st.setString(5, words.length == 0 ? kind : words[0]);
            st.setString(6, command);
            st.setString(7, date);
            st.setString(8, study);
            st.setString(9, resources);
            st.setString(10, user);
            st.setString(11, date);
            st.executeUpdate();
            st.close();
            return tid;
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("IMScriptContext", "Queuing " + command + " failed: "
                            + Helper.throwable2String(e));
            return null;
        }
    }
}
