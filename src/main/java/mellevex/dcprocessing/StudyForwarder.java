package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Sends a study's object files to a DICOM peer of the target table by C-STORE, with dcmtk's
 * storescu (path in STORESCU), and notes in the study's StoreState each device it was sent to.
 */
public class StudyForwarder
{
    static Syslog genLogger = new Syslog("StudyForwarder", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    /** The StoreState attribute naming the devices the study was sent to, separated by spaces. */
    static final String FORWARDED_TO = "ForwardedTo";

    /**
     * Sends the study to the device; true when it was sent or nothing was to be sent. With
     * "report" in rules only the report objects go. Without sendUpdates a study that was sent to
     * the device before is not sent again. The context is the calling task's.
     */
    public static boolean forwardStudy(IMScriptContext context, String study, String device, String user,
                                       boolean sendUpdates, Vector<String> rules)
    {
        try
        {
            StoreState state = new StoreState(study);
            state.load();
            String sentTo = state.getAttribute(FORWARDED_TO, "");
            if (!sendUpdates && (" " + sentTo + " ").contains(" " + device + " "))
            {
                genLogger.syslog(6, "Study " + study + " was sent to " + device + " before: no updates are sent");
                return true;
            }
            List<String> command = new ArrayList<>();
            PreparedStatement st = IMEnv.getDB().prepareStatement("select AETITLE, HOST, PORT from "
                    + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
            st.setString(1, device);
            ResultSet rs = st.executeQuery();
            if (rs.next())
            {
                command.addAll(List.of(IMEnvBase.getEnv("STORESCU"), "-aec", rs.getString("AETITLE"),
                                       rs.getString("HOST"), rs.getString("PORT")));
            }
            st.close();
            if (command.isEmpty())
            {
                genLogger.syslog(3, "Device '" + device + "' has no address");
                return false;
            }
            // Report objects are picked as DicomMediaCreator picks them: PbR reports, dictations and SRs.
            boolean reportOnly = rules != null && rules.contains("report");
            st = IMEnv.getDB().prepareStatement("select FNAME, SOPCLUID from " + IMEnvBase.getEnv("OBJECTTBL")
                    + " where STYIUID=?" + (reportOnly ? " and (SOPCLUID in (?, ?) or FNAME like 'SR%')" : ""));
            st.setString(1, study);
            if (reportOnly)
            {
                st.setString(2, IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
                st.setString(3, IMEnvBase.getEnv("PBDICTATION_SOPCLASS"));
            }
            rs = st.executeQuery();
            String dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, study, false);
            int addressArgs = command.size();
            Set<String> sopClasses = new HashSet<>();
            while (rs.next())
            {
                command.add(dir + "/" + rs.getString("FNAME"));
                sopClasses.add(rs.getString("SOPCLUID"));
            }
            st.close();
            if (command.size() == addressArgs)
            {
                return true;
            }
            // storescu proposes only the storage classes it knows, unless a config names the classes.
            File config = sopClasses.contains(null) ? null : writeConfig(sopClasses);
            if (config != null)
            {
                command.addAll(1, List.of("-xf", config.getPath(), "Forward"));
            }
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exit = p.waitFor();
            if (config != null)
            {
                config.delete();
            }
            if (exit != 0)
            {
                genLogger.syslog(3, "Forwarding study " + study + " to " + device + " failed: " + output);
                return false;
            }
            if (!(" " + sentTo + " ").contains(" " + device + " "))
            {
                state.setAttribute(FORWARDED_TO, (sentTo + " " + device).trim());
                state.save();
            }
            genLogger.syslog(6, "Study " + study + " forwarded to " + device + " for " + user);
            return true;
        }
        catch (Exception e)
        {
            genLogger.syslog(3, "Forwarding study " + study + " to " + device + " failed: " + Helper.toString(e));
            return false;
        }
    }

    /** A storescu association config of one profile "Forward" proposing the SOP classes uncompressed. */
    private static File writeConfig(Set<String> sopClasses) throws IOException
    {
        StringBuilder cfg = new StringBuilder("[[TransferSyntaxes]]\n[Uncompressed]\nTransferSyntax1 = LocalEndianExplicit\n"
                + "TransferSyntax2 = OppositeEndianExplicit\nTransferSyntax3 = LittleEndianImplicit\n"
                + "[[PresentationContexts]]\n[Forward]\n");
        int i = 0;
        for (String sopClass : sopClasses)
        {
            cfg.append("PresentationContext").append(++i).append(" = ").append(sopClass).append("\\Uncompressed\n");
        }
        cfg.append("[[Profiles]]\n[Forward]\nPresentationContexts = Forward\n");
        File f = File.createTempFile("forward", ".cfg");
        Helper.writeTextFile(f.getPath(), cfg.toString());
        return f;
    }
}
