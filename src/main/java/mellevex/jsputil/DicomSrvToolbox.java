package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * Facts about this server.
 */
public class DicomSrvToolbox {

    /** The kind of server a version record names. */
    public static class ServerType {
        private final String m_name;

        ServerType(String name) {
            m_name = name;
        }

        public String getTypeName() {
            return m_name;
        }
    }

    /** The entries VERSION, TYPE and CLONEDATE of the version record. */
    public static class VersionInfo {
        private final IMProperties m_props;

        VersionInfo(IMProperties props) {
            m_props = props;
        }

        public String getVersion() {
            return m_props.getProperty("VERSION");
        }

        public ServerType getServerType() {
            return new ServerType(m_props.getProperty("TYPE"));
        }

        public String getCloneDate() {
            return m_props.getProperty("CLONEDATE");
        }
    }

    /**
     * @return the version record CONF/version.rec (IMPB format), or null without it
     */
    public static VersionInfo getServerVersion() {
        IMProperties props = new IMProperties();
        if (!props.recReadEx(IMEnvBase.getEnv("CONF") + "/version.rec")) {
            return null;
        }
        return new VersionInfo(props);
    }

    /**
     * @return the entry ProductTypePrefix of CONF/version.rec, or an empty text
     */
    public static String getProductTypePrefix() {
        VersionInfo info = getServerVersion();
        return info == null ? "" : info.m_props.getProperty("ProductTypePrefix", "");
    }
}
