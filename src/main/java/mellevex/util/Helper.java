package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging and small helpers shared by the whole program.
 */
public class Helper
{
    /**
     * Appends one line to LOG_DIR/mellevex.log; errors also go to standard error.
     */
    static synchronized void log(String level, String source, String message)
    {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                    + " " + level + " " + (source == null ? "" : source + ": ") + message;
        if ("ERROR".equals(level))
        {
            System.err.println(line);
        }
        String dir = IMEnvBase.getEnv("LOG_DIR");
        if (dir == null)
        {
            return;
        }
        new File(dir).mkdirs();
        try (FileWriter w = new FileWriter(dir + "/mellevex.log", true))
        {
            w.write(line + "\n");
        }
        catch (IOException e)
        {
            System.err.println(line);
        }
    }

    static boolean isDebug()
    {
        return "true".equals(IMEnvBase.getEnv("DEBUG"));
    }

    public static void ERRORLOG(String source, String message)
    {
        log("ERROR", source, message);
    }

    public static void ERRORLOG(String message)
    {
        ERRORLOG(null, message);
    }

    public static void INFOLOG(String message)
    {
        log("INFO", null, message);
    }

    public static void DEBUG(String source, String message)
    {
        if (isDebug())
        {
            log("DEBUG", source, message);
        }
    }

    public static void DEBUG(String message)
    {
        DEBUG(null, message);
    }

    public static String throwable2String(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Turns a component folder into the package of its task classes: the part after the last
     * "component/", with '/' as '.' (".../component/cases" gives "cases").
     */
    public static String convertPathForJavaTask(String dir)
    {
        String path = dir.replace('\\', '/');
        while (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        int pos = path.lastIndexOf("component/");
        if (pos >= 0)
        {
            path = path.substring(pos + "component/".length());
        }
        else
        {
            path = path.substring(path.lastIndexOf('/') + 1);
        }
        return path.replace('/', '.');
    }

    /**
     * Removes a file or folder with everything below it. Returns true when nothing is left.
     */
    public static boolean removeDirectoryRecursively(String dir)
    {
        return removeRecursively(new File(dir));
    }

    private static boolean removeRecursively(File f)
    {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null)
        {
            for (File child : children)
            {
                removeRecursively(child);
            }
        }
        return f.delete() || !f.exists();
    }

    /**
     * Encodes the characters that HTML gives a meaning (&amp; &lt; &gt; " ').
     */
    public static String htmlEncode(String s)
    {
        if (s == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a value for use inside single quotes of an SQL string literal.
     */
    public static String sqlEncode(String s)
    {
        return s.replace("\\", "\\\\").replace("'", "''");
    }
}
