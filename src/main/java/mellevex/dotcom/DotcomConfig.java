package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * Which device this is and the other devices of the system, read from the file DOTCOM_CONF
 * (IMPB): SelfId, Devices (one id a line) and &lt;id&gt;.Address, &lt;id&gt;.DbOnly (yes/no),
 * &lt;id&gt;.Parent. Without the file this device is alone, with the id "local".
 */
public class DotcomConfig
{
    private static IMProperties config()
    {
        IMProperties props = new IMProperties();
        props.recRead(IMEnvBase.getEnv("DOTCOM_CONF"));
        return props;
    }

    public static String selfId()
    {
        return config().getProperty("SelfId", "local");
    }

    /** A device of the configuration, or null when it is not named there. */
    public static DotcomDevice getDevice(String id)
    {
        if (id == null)
        {
            return null;
        }
        IMProperties props = config();
        if (!id.equals(props.getProperty("SelfId", "local")) && !props.getValueSet("Devices").contains(id))
        {
            return null;
        }
        String parent = props.getProperty(id + ".Parent", "");
        return new DotcomDevice(id, props.getProperty(id + ".Address", "localhost"),
                                "yes".equals(props.getProperty(id + ".DbOnly")),
                                parent.length() == 0 ? null : parent);
    }

    /** This device; throws IMException when the config file is there but can't be read. */
    public static DotcomDevice selfDevice() throws IMException
    {
        String file = IMEnvBase.getEnv("DOTCOM_CONF");
        if (new File(file).exists() && !new IMProperties().recReadEx(file))
        {
            throw new IMException("The dotcom config " + file + " could not be read");
        }
        return getDevice(selfId());
    }

    /** Whether this device's parent only holds a database. */
    public static boolean isParentDbOnly() throws IMException
    {
        DotcomDevice self = selfDevice();
        DotcomDevice parent = self == null ? null : getDevice(self.getParent());
        return parent != null && parent.isDbOnly();
    }

    /** The ids of the devices of the system (Devices), this one's too when it is named there. */
    public static String[] getDeviceIds()
    {
        String[] ids = config().getValues("Devices");
        return ids == null ? new String[0] : ids;
    }
}
