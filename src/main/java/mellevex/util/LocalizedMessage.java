package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.util.ResourceBundle;

/**
 * Texts shown to users, from the message file mellevex/messages.properties.
 */
public class LocalizedMessage
{
    private static ResourceBundle bundle()
    {
        return ResourceBundle.getBundle("mellevex.messages");
    }

    /**
     * The text of a message key; throws MissingResourceException for an unknown key.
     */
    public static String getSimpleMessage(String key)
    {
        return bundle().getString(key);
    }

    /** The name of a field (key FIELD_&lt;colid&gt;); throws MissingResourceException when unknown. */
    public static String getLocalFieldName(String key)
    {
        return bundle().getString(key);
    }

    /** The locale of the server (setting LOCALE) as a file name postfix, e.g. "_en_US". */
    public static String getActualLocaleAsNamePostfix()
    {
        return "_" + IMEnvBase.getEnv("LOCALE");
    }

    /** The locale of a user as a file name postfix: no user keeps a locale, so the server's. */
    public static String getUserLocaleAsNamePostfix(String user)
    {
        return getActualLocaleAsNamePostfix();
    }
}
