package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The repositories studies are kept in. Each has its folder in the setting
 * &lt;repository&gt;_REPOSITORY; a study's location is the folder named by its UID there.
 */
public class RepositoryHandler
{
    public static final String DATA = "DATA";
    public static final String CACHE = "CACHE";
    public static final String PROCESSED = "PROCESSED";

    /**
     * The path of a resource in a repository; its folder is made when bCreate is set.
     */
    public static String createLocation(String repository, String name, boolean bCreate)
    {
        String path = IMEnvBase.getEnv(repository + "_REPOSITORY") + "/" + name;
        if (bCreate)
        {
            new File(path).mkdirs();
        }
        return path;
    }

    /** The path of an existing resource, or null when it does not exist. */
    public static String getLocation(String repository, String name)
    {
        String path = createLocation(repository, name, false);
        return new File(path).exists() ? path : null;
    }

    public static boolean removeResource(String repository, String name)
    {
        return Helper.removeDirectoryRecursively(createLocation(repository, name, false));
    }
}
