package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    public static String toString(Throwable t)
    {
        return throwable2String(t);
    }

    /** Logs a caught exception with its stack. */
    public static void defaultCatch(Throwable t)
    {
        ERRORLOG(throwable2String(t));
    }

    private static final AtomicLong m_counter = new AtomicLong();

    /** A number that rises with each call of this process. */
    public static long getCounter()
    {
        return m_counter.incrementAndGet();
    }

    /** The text of a file in the platform's charset, or null when it cannot be read. */
    public static String readTextFile(String path)
    {
        return readTextFile(path, Charset.defaultCharset());
    }

    public static String readTextFileUTF8(String path)
    {
        return readTextFile(path, StandardCharsets.UTF_8);
    }

    private static String readTextFile(String path, Charset charset)
    {
        try
        {
            return new String(Files.readAllBytes(new File(path).toPath()), charset);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Writes a text file in the platform's charset, making its missing parent folders; a failure
     * is thrown as UncheckedIOException.
     */
    public static void writeTextFile(String path, String text)
    {
        File f = new File(path);
        if (f.getAbsoluteFile().getParentFile() != null)
        {
            f.getAbsoluteFile().getParentFile().mkdirs();
        }
        try
        {
            Files.write(f.toPath(), text.getBytes(Charset.defaultCharset()));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Form encoding in ISO-8859-1, the legacy encoding of the pages' parameters. */
    public static String URLEncode(String s)
    {
        return s == null ? null : URLEncoder.encode(s, StandardCharsets.ISO_8859_1);
    }

    public static String URLDecode(String s)
    {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
    }

    public static String URLEncodeUTF8(String s)
    {
        return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String URLDecodeUTF8(String s)
    {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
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
     * HTML-encodes a text; nl2br turns its line ends into &lt;br&gt;, js makes it fit into a
     * quoted script string.
     */
    public static String htmlEncode(String s, boolean nl2br, boolean js)
    {
        String html = htmlEncode(s);
        html = nl2br ? html.replace("\r\n", "\n").replace("\n", "<br>") : html;
        return js ? JSHelper.jsEncode(html) : html;
    }

    /**
     * Escapes a value for use inside single quotes of an SQL string literal.
     */
    public static String sqlEncode(String s)
    {
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    /** Moves a file to another name, replacing the file of that name. */
    public static void renameTo(File from, File to) throws IOException
    {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Replaces every occurrence of a literal text. */
    public static String replace(String s, String from, String to)
    {
        return s == null ? null : s.replace(from, to);
    }

    /**
     * Runs a program and waits for it, its output discarded. env holds "NAME=value" strings as
     * Runtime.exec takes them: null keeps this process's environment, with USERS_DATA of the
     * settings.
     *
     * @return the exit code, or -1 when the program could not be run
     */
    public static int runCommand(String[] cmd, String[] env)
    {
        return runCommandEx(cmd, env).getExitCode();
    }

    /** The parts of a text between the separators, empty ones left out, in their order. */
    public static Set<String> splitIntoSet(String s, String separator)
    {
        Set<String> set = new LinkedHashSet<>();
        for (String part : s.split(Pattern.quote(separator)))
        {
            if (part.length() > 0)
            {
                set.add(part);
            }
        }
        return set;
    }

    /** The form of log times: DICOM date and time joined by '_'. */
    public static final DateTimeFormatter LOG_DT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final Pattern LOG_DT_FILTER = Pattern.compile("\\((\\d{8}(?:_\\d{6})?)?\\)\\((\\d{8}(?:_\\d{6})?)?\\)(\\(.*\\))?");

    /**
     * Moves both bounds of a period filter "(from)(to)(...)" by the given seconds. A date-only
     * bound is completed first (from at _000000, to at _235959); an empty bound stays open.
     * Throws IllegalArgumentException (DateTimeException for an impossible date) when malformed.
     */
    public static String shiftLogDTFilter(String filter, int seconds)
    {
        Matcher m = LOG_DT_FILTER.matcher(filter);
        if (!m.matches())
        {
            throw new IllegalArgumentException(filter);
        }
        return "(" + shiftLogDT(m.group(1), "_000000", seconds) + ")(" + shiftLogDT(m.group(2), "_235959", seconds) + ")"
               + (m.group(3) == null ? "()" : m.group(3));
    }

    private static String shiftLogDT(String dt, String time, int seconds)
    {
        return dt == null ? "" : LocalDateTime.parse(dt.length() == 8 ? dt + time : dt, LOG_DT).plusSeconds(seconds).format(LOG_DT);
    }

    public static RunCommandResult runCommandEx(String[] cmd)
    {
        return runCommandEx(cmd, null);
    }

    /**
     * Runs a program as runCommand does and keeps what it wrote to standard error. Never throws.
     *
     * @return the exit code (-1 when the program could not be run) and the error output
     */
    public static RunCommandResult runCommandEx(String[] cmd, String[] env)
    {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (env != null)
        {
            pb.environment().clear();
            for (String e : env)
            {
                int i = e.indexOf('=');
                pb.environment().put(e.substring(0, i), e.substring(i + 1));
            }
        }
        else
        {
            pb.environment().put("USERS_DATA", IMEnvBase.getEnv("USERS_DATA"));
        }
        try
        {
            Process p = pb.start();
            String error = new String(p.getErrorStream().readAllBytes(), Charset.defaultCharset());
            return new RunCommandResult(p.waitFor(), error);
        }
        catch (IOException | InterruptedException | RuntimeException e)
        {
            defaultCatch(e);
            return new RunCommandResult(-1, e.toString());
        }
    }

    /** The parts of a command line joined by spaces. */
    public static String toString(String[] parts)
    {
        return String.join(" ", parts);
    }

    public static String toString(Vector<String> parts)
    {
        return String.join(" ", parts);
    }

    /** yyyyMMdd of a time in milliseconds. */
    public static String longToDate(long time)
    {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
    }

    /** HHmmss of a time in milliseconds. */
    public static String longToTime(long time)
    {
        return new SimpleDateFormat("HHmmss").format(new Date(time));
    }

    /** yyyyMMddHHmmss of a time in milliseconds. */
    public static String longToDateTime(long time)
    {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }

    /** yyyy-MM-dd HH:mm:ss of a time in milliseconds. */
    public static String longToDateTimeSeparated(long time)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** Copies a file, replacing the target. */
    public static void copy(File from, File to) throws IOException
    {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
