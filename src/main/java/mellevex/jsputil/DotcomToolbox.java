package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * Helpers for the devices of the system.
 */
public class DotcomToolbox {

    /**
     * Hands a changed (or deleted) file to the other devices: runs DOTCOM_HOME/proliferate.sh -f file.
     *
     * @return true if the program succeeded
     */
    public static boolean proliferateFile(String file) {
        String command = IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh";
        return Helper.runCommand(new String[]{command, "-f", file},
                                 new String[]{"HOME=" + IMEnvBase.getEnv("HOME")}) == 0;
    }
}
