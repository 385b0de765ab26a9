package mellevex;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Settings for the tests: the shipped ones with ROOT in a temporary folder and the database
 * mellevex_test (or MELLEVEX_TEST_DB), made anew from conf/schema.sql.
 */
public class TestEnv
{
    public static File root;
    /** The test database: mellevex_test, or the one MELLEVEX_TEST_DB names. */
    static final String DB = System.getenv().getOrDefault("MELLEVEX_TEST_DB", "mellevex_test");

    public static synchronized void init() throws Exception
    {
        if (root != null)
        {
            clear();
            return;
        }
        root = Files.createTempDirectory("mellevex").toFile();
        String settings = new String(Files.readAllBytes(Path.of("conf/env.properties")))
                .replace("ROOT=var", "ROOT=" + root)
                .replace("3306/mellevex", "3306/" + DB)
                .replace("DOTCOM_CONF=${CONF}", "DOTCOM_CONF=${ROOT}")
                .replace("CALCULATED_FIELDS_DIR=${CONF}", "CALCULATED_FIELDS_DIR=${ROOT}")
                .replace("TABLE_FIELDS_CONF=${CONF}", "TABLE_FIELDS_CONF=${ROOT}");
        File env = new File(root, "env.properties");
        try (FileWriter w = new FileWriter(env))
        {
            w.write(settings);
        }
        System.setProperty("mellevex.env", env.getPath());
        createDatabase(DB);
        Files.copy(Path.of("conf/tableFields.rec"), file("tableFields.rec").toPath());
    }

    /** Makes a database anew from conf/schema.sql (a second device's too). */
    public static void createDatabase(String db) throws Exception
    {
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://localhost:3306/",
                "mellevex", "mellevex"); Statement st = c.createStatement())
        {
            st.execute("drop database if exists " + db);
            st.execute("create database " + db);
            st.execute("use " + db);
            String schema = new String(Files.readAllBytes(Path.of("conf/schema.sql"))).replaceAll("(?m)^--.*$", "");
            for (String sql : schema.split(";"))
            {
                if (sql.trim().length() > 0) st.executeUpdate(sql);
            }
        }
    }

    /** Empties every table but Fields and Types, and the data folders. */
    public static void clear() throws Exception
    {
        try (Statement st = IMEnv.getDB().createStatement();
             ResultSet rs = st.executeQuery("show tables"))
        {
            java.util.List<String> tables = new java.util.ArrayList<>();
            while (rs.next()) tables.add(rs.getString(1));
            // The fields and types rows are the schema's own: the field managers read them once.
            for (String t : tables) if (!t.equals("Fields") && !t.equals("Types")) update("delete from " + t);
        }
        for (File f : root.listFiles())
        {
            if (!f.getName().equals("env.properties")) mellevex.util.Helper.removeDirectoryRecursively(f.getPath());
        }
        // The shipped page default fields, which a test may change.
        Files.copy(Path.of("conf/tableFields.rec"), file("tableFields.rec").toPath());
    }

    /** Adds the rows that conf/schema.sql inserts (clear empties them). */
    public static void insertSchemaRows() throws Exception
    {
        for (String sql : new String(Files.readAllBytes(Path.of("conf/schema.sql"))).replaceAll("(?m)^--.*$", "").split(";"))
        {
            if (sql.trim().startsWith("INSERT")) update(sql);
        }
    }

    public static void update(String sql) throws Exception
    {
        try (Statement st = IMEnv.getDB().createStatement())
        {
            st.executeUpdate(sql);
        }
    }

    /**
     * Runs a job with the driver preparing each statement on the server (caching none), fails
     * when it leaves one open, and gives its result.
     */
    public static <T> T closingStatements(java.util.concurrent.Callable<T> job) throws Exception
    {
        java.lang.reflect.Field field = mellevex.imsession.IMEnvBase.class.getDeclaredField("m_settings");
        field.setAccessible(true);
        java.util.Properties settings = (java.util.Properties) field.get(null);
        String url = settings.getProperty("DB_URL");
        settings.setProperty("DB_URL", url + "?useServerPrepStmts=true&cachePrepStmts=false");
        IMEnv.getDB().close();
        try
        {
            T result = job.call();
            org.junit.Assert.assertEquals("statements left open", "0", rows("select sum(if(VARIABLE_NAME='COM_STMT_PREPARE', 1, -1) * VARIABLE_VALUE)"
                    + " from information_schema.SESSION_STATUS where VARIABLE_NAME in ('COM_STMT_PREPARE', 'COM_STMT_CLOSE')").get(0));
            return result;
        }
        finally
        {
            settings.setProperty("DB_URL", url);
            IMEnv.getDB().close();
        }
    }

    /** The rows of a query, one string a row, its columns joined by '|'. */
    public static java.util.List<String> rows(String sql) throws Exception
    {
        java.util.List<String> rows = new java.util.ArrayList<>();
        try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            while (rs.next())
            {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    public static File file(String path)
    {
        return new File(root, path);
    }

    public static void write(String path, String text) throws Exception
    {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * The status and body of a page of the server, for a session (none when null); a POST of form
     * when given; headers as name, value pairs.
     */
    public static String page(org.eclipse.jetty.server.Server server, String path, String session, String form, String... headers) throws Exception
    {
        int port = ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + port + path).openConnection();
        if (session != null) c.setRequestProperty("Cookie", "sessionid=" + session);
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (form != null)
        {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
        {
            return c.getResponseCode() + "\n" + new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Starts this program's web server as a second device in another java process, with the
     * test settings but its own ROOT, database and port, and the given settings lines added.
     */
    public static Process startDevice(File rootB, String db, int port, String settingsAdded) throws Exception
    {
        String settings = new String(Files.readAllBytes(file("env.properties").toPath()))
            .replace("ROOT=" + root, "ROOT=" + rootB).replaceAll("3306/\\w+", "3306/" + db)
            .replace("HTTP_PORT=8080", "HTTP_PORT=" + port) + "\n" + settingsAdded;
        Files.write(new File(rootB, "env.properties").toPath(), settings.getBytes());
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dmellevex.env=" + rootB + "/env.properties",
            "-cp", System.getProperty("java.class.path"), "mellevex.http.WebServer").redirectErrorStream(true)
            .redirectOutput(new File(rootB, "b.out"));
        pb.environment().keySet().removeIf(k -> k.equals("HTTP_PORT") || k.equals("DB_URL") || k.equals("ROOT"));
        Process device = pb.start();
        for (int i = 0; ; i++)
        {
            try (java.net.Socket s = new java.net.Socket("localhost", port)) { break; }
            catch (Exception e) { if (i > 100) throw e; Thread.sleep(200); }
        }
        return device;
    }
}
