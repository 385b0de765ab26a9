package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.util.Arrays;

/**
 * The viewer plug-ins the server offers for download.
 */
public class PluginToolbox {

    /**
     * Lists the files of VIEWERDEFAULTS_HOME/plugins/&lt;version&gt;, one line each: the name,
     * and with p_withDates ':' and its modification time.
     *
     * @return the lines, "" without the folder, null if the folder cannot be listed
     */
    public static String getPluginsData(IMSession session, String version, boolean p_withDates) {
        File dir = new File(IMEnvBase.getEnv("VIEWERDEFAULTS_HOME") + "/plugins/" + version);
        if (!dir.exists()) {
            return "";
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            sb.append(f.getName());
            if (p_withDates) {
                sb.append(':').append(f.lastModified());
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
