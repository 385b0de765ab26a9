package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Base of the task scripts, and the task runner: started with a task command line (a class name
 * and its arguments) it runs that task, then the queued tasks whose classes this program holds,
 * oldest first, until none is left.
 */
public abstract class IMScript
{
    protected abstract boolean parseArguments(String[] argv, Properties props);

    protected abstract int runCommand(Properties props, int nRetries, IMScriptContext context);

    protected String getDisplayName(Properties props)
    {
        return getClass().getName();
    }

    /** The value of a task field (1PST, 1USE, ...) for the task, or null. */
    protected String getProperty(String key, Properties props)
    {
        return null;
    }

    protected List<String> getResources(Properties props)
    {
        return new ArrayList<String>();
    }

    protected String toPrintString(Properties props)
    {
        return getDisplayName(props);
    }

    protected DrWatson getWatsonMessage(Properties props, int nRetries, int nResult)
    {
        return null;
    }

    /**
     * Splits a command line into words; double quotes group a word, and two of them within
     * quotes stand for one.
     */
    public static String[] splitCommand(String command)
    {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < command.length(); i++)
        {
            char c = command.charAt(i);
            if (c == '"' && quoted && command.startsWith("\"\"", i))
            {
                word.append(command.charAt(i++));
            }
            else if (c == '"')
            {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (word != null) words.add(word.toString());
                word = null;
            }
            else
            {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words.toArray(new String[0]);
    }

    /**
     * The script of a class this program holds, or null.
     */
    static IMScript createScript(String className)
    {
        try
        {
            Class<?> c = Class.forName(className);
            if (IMScript.class.isAssignableFrom(c))
            {
                return (IMScript) c.getDeclaredConstructor().newInstance();
            }
        }
        catch (Throwable t)
        {
        }
        return null;
    }

    /**
     * Parses and runs one task; prints what it did and its result and logs its Watson message.
     */
    static int runTask(String[] words, int nRetries, IMScriptContext context)
    {
        IMScript script = words.length == 0 ? null : createScript(words[0]);
        if (script == null)
        {
            System.out.println("Unknown task: " + String.join(" ", words));
            return -1;
        }
        Properties props = new Properties();
        int nResult;
        if (!script.parseArguments(Arrays.copyOfRange(words, 1, words.length), props))
        {
            System.out.println("Invalid arguments: " + String.join(" ", words));
            nResult = -1;
        }
        else
        {
            nResult = script.runCommand(props, nRetries, context);
        }
        System.out.println(script.toPrintString(props) + ": result " + nResult);
        DrWatson watson = script.getWatsonMessage(props, nRetries, nResult);
        if (watson != null)
        {
            Helper.ERRORLOG("DrWatson", watson.toString());
        }
        return nResult;
    }

    /**
     * Runs the queued tasks whose classes this program holds, oldest first. A task with a
     * positive result stays queued with its retry count raised and is not tried again in this
     * run; any other result removes it.
     */
    public static void runQueuedTasks() throws SQLException
    {
        String table = IMEnvBase.getEnv("TASKTBL");
        Set<String> tried = new HashSet<String>();
        while (true)
        {
            String tid = null;
            String[] words = null;
            int nRetries = 0;
            String user = null;
            PreparedStatement st = IMEnv.getDB().prepareStatement(
                    "select 1TID, 1COM, 1RET, 1USE from " + table + " order by 1TID");
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
                String[] w = splitCommand(rs.getString("1COM"));
                if (!tried.contains(rs.getString("1TID")) && w.length > 0 && createScript(w[0]) != null)
                {
                    tid = rs.getString("1TID");
                    words = w;
                    nRetries = rs.getInt("1RET");
                    user = rs.getString("1USE");
                    break;
                }
            }
            rs.close();
            st.close();
            if (tid == null)
            {
                return;
            }
            tried.add(tid);
            int nResult = runTask(words, nRetries, new IMScriptContext(tid, user));
            if (nResult > 0)
            {
                st = IMEnv.getDB().prepareStatement("update " + table
                        + " set 1RET=1RET+1, 1RTI=? where 1TID=?");
                st.setString(1, IMScriptContext.now());
                st.setString(2, tid);
            }
            else
            {
                st = IMEnv.getDB().prepareStatement("delete from " + table + " where 1TID=?");
                st.setString(1, tid);
            }
            st.executeUpdate();
            st.close();
        }
    }

    /**
     * Runs the task that args name (if any), then the queue. Returns the task's result.
     */
    public static int run(String[] args) throws SQLException
    {
        int nResult = 0;
        if (args.length == 1 && args[0].indexOf(' ') >= 0)
        {
            args = splitCommand(args[0]);
        }
        if (args.length > 0)
        {
            nResult = runTask(args, 0, new IMScriptContext(null, null));
        }
        runQueuedTasks();
        return nResult;
    }

    public static void main(String[] args) throws SQLException
    {
        System.exit(run(args) == 0 ? 0 : 1);
    }
}
