package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * Attributes of one study on this device (StageState, Retrieved, FromQR, ProcessMode,
 * OwnerDevice, ...), kept in the IMPB file STORESTATE_DIR/&lt;study&gt;.rec.
 */
public class StoreState
{
    private final String m_study;
    private final IMProperties m_attributes = new IMProperties();

    public StoreState(String study)
    {
        m_study = study;
    }

    /**
     * Reads the study's state; a study without one has no attributes.
     */
    public void load() throws IMException
    {
        File f = new File(IMEnvBase.getEnv("STORESTATE_DIR") + "/" + m_study + ".rec");
        m_attributes.clear();
        if (f.exists() && !m_attributes.recReadEx(f.getPath()))
        {
            throw new IMException("Store state of " + m_study + " could not be read");
        }
    }

    /** The device the study belongs to, the top of its way through the system. */
    public String getOwnerDevice()
    {
        return m_attributes.getProperty("OwnerDevice");
    }

    /**
     * The next device on the way from self to the study's top device, or null when self is that
     * device or the study names none.
     */
    public String getNextToStudyTop(DotcomDevice self)
    {
        String top = getOwnerDevice();
        if (top == null || top.equals(self.getId()))
        {
            return null;
        }
        // When the top lies below self the next hop is the child on the way down; otherwise it
        // is self's parent.
        DotcomDevice d = DotcomConfig.getDevice(top);
        for (int i = 0; d != null && i < 100; i++)
        {
            if (self.getId().equals(d.getParent()))
            {
                return d.getId();
            }
            d = DotcomConfig.getDevice(d.getParent());
        }
        return self.getParent();
    }

    /** The value of an attribute, or null when the study has none. */
    public String getAttribute(String name)
    {
        return getAttribute(name, null);
    }

    /** The value of an attribute, or the default when the study has none. */
    public String getAttribute(String name, String defaultValue)
    {
        return m_attributes.getProperty(name, defaultValue);
    }

    public void setAttribute(String name, String value)
    {
        m_attributes.setProperty(name, value);
    }

    /** Writes the study's state. */
    public void save()
    {
        m_attributes.recWrite(IMEnvBase.getEnv("STORESTATE_DIR") + "/" + m_study + ".rec");
    }
}
