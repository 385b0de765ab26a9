package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to parse and manipulate profile files.
 **/
public class ViewerProfileManager {
    /**
     * Block holding user specific settings. It is not copied when
     * a profile is propagated to other users.
     */
    final static String USER_SENSITIVE_DATA_BLOCK = "UserSpecific";

    String m_profileFileName;
    String m_user;
    File m_profileFile;
    BlockMap m_configSettings;
    /**
     * <code>true</code> if profile file exists and has been
     * successfully read into memory.
     */
    public boolean profileExists;

    /**
     * When set, the written profile file starts with MODSTRING.
     */
    private boolean m_modified;

    public static String MODSTRING = "//Profile modified by ViewerProfileManager!!!";

    /** The settings of one block, setting name to value, in file order. */
    public static class PropertyMap extends LinkedHashMap {
    }

    /** The blocks of a profile, block name to its PropertyMap, in file order. */
    public static class BlockMap extends LinkedHashMap {
    }

    /**
     * Iterates over the tokens of a setting written as "&lt;length&gt; &lt;chars&gt;" one after
     * the other, as setMatchingRules writes them. next() gives null past the end.
     */
    static class SettingParser implements Iterator {
        private final LinkedList m_tokens = new LinkedList();

        SettingParser(ViewerProfileManager manager, String text) throws IOException {
            int pos = 0;
            while (pos < text.length()) {
                int space = text.indexOf(' ', pos);
                try {
                    int end = space + 1 + Integer.parseInt(text.substring(pos, space));
                    m_tokens.add(text.substring(space + 1, end));
                    pos = end;
                } catch (RuntimeException e) {
                    manager.DEBUG("malformed setting at " + pos + ": " + text);
                    throw new IOException("malformed setting: " + text);
                }
            }
        }

        public boolean hasNext() {
            return !m_tokens.isEmpty();
        }

        public Object next() {
            return m_tokens.poll();
        }
    }

    String profileDecode(String param) {
        if (param == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(param.length() + 1);
        char[] chars = param.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '\\') {
                i++;
                c = chars[i];
                switch (c) {
                    case 'n' : c = (char) 10; break; // LF
                    case 't' : c = (char) 9; break;  // TAB
                    case 'b' : c = (char) 8; break;  // BACKSPACE
                    case 'f' : c = (char) 12; break; // FORM FEED
                    case 'r' : c = (char) 13; break; // CR
                    case 'v' : c = (char) 11; break; // VERTICAL TAB
                    case 'a' : c = (char) 7; break;  // BELL

                    case '(' : c = '['; break;
                    case ')' : c = ']'; break;
                    case '-' : c = '='; break;
                    case '+' : c = '#'; break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    String profileEncode(String param) {
        if (param == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(param.length() * 2);
        char[] chars = param.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (c) {
                case '"' :
                case '\'' :
                case '?' :
                case '\\' :
                    sb.append('\\').append(c);
                    break;
                case (char) 8 : sb.append('\\').append('b'); break;
                case (char) 12 : sb.append('\\').append('f'); break;
                case '\n' : sb.append('\\').append('n'); break;
                case '\r' : sb.append('\\').append('r'); break;
                case '\t' : sb.append('\\').append('t'); break;
                case (char) 11 : sb.append('\\').append('v'); break;
                case (char) 7 : sb.append('\\').append('a'); break;
                case '[' : sb.append('\\').append('('); break;
                case ']' : sb.append('\\').append(')'); break;
                case '=' : sb.append('\\').append('-'); break;
                case '#' : sb.append('\\').append('+'); break;
                default : sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Constructs an instance using the given profile file
     * that belongs to the given user.
     * 
     * @param user the owner of the profile file
     * @param profileFileName if this parameter is null the default
     * "profile.ini" is used.
     */
    public ViewerProfileManager(String user, String profileFileName) {
        m_user = user;
        if (profileFileName == null) {
            m_profileFileName = "profile.ini";
        } else {
            m_profileFileName = profileFileName;
        }
        String filePath = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/" + m_profileFileName;
        m_profileFile = new File(filePath);
        profileExists = loadProfile();
        m_modified = true;
    }

    /**
     * Constructs an instance using a profile file named "profile.ini"
     * that belongs to the given user.
     *
     * @param user the owner of the profile file
     */
    public ViewerProfileManager(String user) {
        m_user = user;
        m_profileFileName = "profile.ini";
        String filePath = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/" + m_profileFileName;
        m_profileFile = new File(filePath);
        profileExists = loadProfile();
        m_modified = true;
    }

    private void DEBUG(String mess) {
        Helper.DEBUG("ViewerProfileManager", mess);
    }

    /**
     * This method reads the content of the profile file
     * into memory.
     *
     * @return <i>true</i> if the profile file was read successfully
     * <i>false</i> otherwise
     */
    public boolean loadProfile() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(m_profileFile));
            m_configSettings = new BlockMap();
            String line = reader.readLine();
            while (line != null) {
                String blockName;
                if (line.startsWith("//") || line.startsWith("#")) {
                    line = reader.readLine();
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    blockName = line.substring(1, line.length() - 1);
                    PropertyMap block = new PropertyMap();
                    line = reader.readLine();
                    while (line != null) {
                        if (line.startsWith("//") || line.startsWith("#")) {
                            line = reader.readLine();
                            continue;
                        }
                        int i = line.indexOf("=");
                        if (i != -1) {
                            block.put(profileDecode(line.substring(0, i)),
                                profileDecode(line.substring(i + 1, line.length())));
                        } else {
                            if (line.startsWith("[") && line.endsWith("]")) {
                                break;
                            }
                        }
                        line = reader.readLine();
                    }
                    m_configSettings.put(blockName, block);
                } else {
                    line = reader.readLine();
                }
            }
        } catch (Throwable t) {
            m_configSettings = null;
            DEBUG("Error in ViewerProfileManager. Reading profile file failed.");
            DEBUG(Helper.throwable2String(t));
            System.out.println(Helper.throwable2String(t));
            return false;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ioe) {
            }
        }
        return true;
    }

    public void removeModifiedMark() {
        m_modified = false;
    }

    /**
     * Writes current profile data to this user s profile file.
     *
     * @return <i>true</i> if profile was written successfully
     * <i>false</i> otherwise
     */
    public boolean writeProfile() {
        return writeProfile(m_user);
    }

    /**
     * Writes current profile data to the file of this profile's name in p_user s folder.
     *
     * @param p_user name of the user
     *
     * @return <i>true</i> if profile was written successfully
     * <i>false</i> otherwise
     */
    public boolean writeProfile(String p_user) {
        String newFileName = IMEnvBase.getEnv("USERS_DATA") + "/" + p_user + "/" + m_profileFileName + ".tmp";
        String fileName = IMEnvBase.getEnv("USERS_DATA") + "/" + p_user + "/" + m_profileFileName;
        String backupFileName = IMEnvBase.getEnv("USERS_DATA") + "/" + p_user + "/" + m_profileFileName + ".bak";
        PrintStream ps = null;
        try {
            ps = new PrintStream(new FileOutputStream(newFileName));
            String blockName;
            String settingName;
            PropertyMap settings;
            if (m_modified) {
                ps.print(MODSTRING + "\n");
            }
            for (Iterator blocksIt = m_configSettings.keySet().iterator(); blocksIt.hasNext();) {
                blockName = (String) blocksIt.next();
                if (blockName.equalsIgnoreCase("EnumAllLayouts")) {
                    continue; //sehol nem irjuk ki
                }
                ps.print("[" + blockName + "]" + "\n");
                settings = (PropertyMap) m_configSettings.get(blockName);
                if (settings != null) {
                    for (Iterator settingsIt = settings.keySet().iterator(); settingsIt.hasNext();) {
                        settingName = (String) settingsIt.next();
                        ps.print(profileEncode(settingName) + "=" + profileEncode((String) settings.get(settingName)) + "\n");
                    }
                    //a SavedLayouts utan tesszuk ki az EnumAllLayouts -ot
                    if (blockName.equalsIgnoreCase("SavedLayouts")) {
                        ps.print("[EnumAllLayouts]" + "\n");
                        StringBuilder sb = new StringBuilder(256);
                        sb.append("Enum=");
                        for (Iterator settingsIt = settings.keySet().iterator(); settingsIt.hasNext();) {
                            settingName = (String) settingsIt.next();
                            sb.append(settingName).append("\\n");
                        }
                        ps.print(sb  + "\n");
                    }
                }
            }
            ps.close();
        } catch (Throwable t) {
            if (ps != null) {
                ps.close();
                new File(newFileName).delete();
            }
            DEBUG("Error in ViewerProfileManager. Saving profile file failed: " + newFileName);
            DEBUG(Helper.throwable2String(t));
            return false;
        }
        // newFile lett ide irva,az ideiglenes profile.ini....
        File newFile = new File(newFileName);
        File origFile = new File(fileName);
        File backupFile = new File(backupFileName);
        if (backupFile.exists()) {
            if (origFile.exists()) {
                backupFile.delete();
                origFile.renameTo(backupFile);
            }
        } else {
            if (origFile.exists()) {
                origFile.renameTo(backupFile);
            }
        }
        if (!newFile.renameTo(origFile)) {
            backupFile.renameTo(origFile);
            return false;
        }
        try {
            String command = IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh";
            Helper.runCommand(
                    new String[]{command, "-f", fileName},
                    new String[]{"HOME=" + IMEnvBase.getEnv("HOME")}
            );
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Sets p_users profile to content of this user s profile.
     *
     * @param p_users array that contains the users which profile
     * need to be changed
     *
     * @return <i>LinkedList</i> containing user names which s
     * profile could not be changed
     */
    public LinkedList<String> writeProfile(String[] p_users) {
        DEBUG("Writing profile to multiple users...");
        LinkedList<String> ret = new LinkedList<String>();
        for (int i = 0; i < p_users.length; i++) {
            if (!writeProfile(p_users[i])) {
               ret.add(p_users[i]);
            }
        }
        DEBUG("Writing for multiple users done.");
        return ret;
    }

    public LinkedList<String> updateProfile(String[] p_users, boolean p_overWrite) {
        DEBUG("Updating profile of multiple users...");
        LinkedList<String> ret = new LinkedList<String>();
        for (int i = 0; i < p_users.length; i++) {
            if (!updateProfile(p_users[i], p_overWrite)) {
               ret.add(p_users[i]);
            }
        }
        DEBUG("Updating multiple profiles done.");
        return ret;
    }

    public boolean updateProfile(String p_user, boolean p_overWrite) {
        ViewerProfileManager vpm = new ViewerProfileManager(p_user);
        if (!vpm.profileExists) {
            return writeProfile(p_user);
        }
        BlockMap blocks = new BlockMap();
        for (String blockName : (Set<String>) m_configSettings.keySet()) {
            // A Rules block without (valid) rules has nothing to give: the other keys of Rules are not copied.
            if (blockName.equals(USER_SENSITIVE_DATA_BLOCK) || blockName.equals("Rules") && getMatchingRules() == null) {
                continue;
            }
            if (blockName.equals("Rules")) {
                if (!p_overWrite || vpm.getSettingsForBlock("Rules") == null) {
                    Map otherRules = vpm.getMatchingRules();
                    if (otherRules == null) {
                        if (!vpm.setMatchingRules(getMatchingRules())) {
                            PropertyMap settings = (PropertyMap) getSettingsForBlock("Rules").clone();
                            for (Iterator it = settings.keySet().iterator(); it.hasNext();) {
                                String key = (String) it.next();
                                if (!key.equals("Rules")) {
                                    it.remove();
                                }
                            }
                            blocks.put(blockName, settings);
                        }
                    } else {
                        Map ownRules = getMatchingRules();
                        Set ownKeys = new HashSet();
                        for (String[] rule : (Set<String[]>) ownRules.keySet()) {
                            String seriesDescription = rule[1];
                            if (ownKeys.contains(seriesDescription)) {
                                continue;
                            }
                            ownKeys.add(seriesDescription);
                        }
                        Iterator it = otherRules.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry me = (Map.Entry) it.next();
                            String[] key = (String[]) me.getKey();
                            if (ownKeys.contains(key[1])) {
                                it.remove();
                            }
                        }
                        for (String[] rule : (Set<String[]>) ownRules.keySet()) {
                            otherRules.put(rule, ownRules.get(rule));
                        }
                        vpm.setMatchingRules(otherRules);
                        PropertyMap settings = vpm.getSettingsForBlock("Rules");
                        blocks.put(blockName, settings);
                    }
                } else {
                    vpm.setMatchingRules(getMatchingRules());
                    PropertyMap settings = vpm.getSettingsForBlock("Rules");
                    blocks.put(blockName, settings);
                }
            } else {
                blocks.put(blockName, getSettingsForBlock(blockName).clone());
            }
        }
        vpm.add(blocks, p_overWrite);
        return vpm.writeProfile(p_user);
    }

    boolean add(BlockMap p_blocks, boolean p_overWrite) {
        String blockName;
        for (Iterator blocksIt = p_blocks.keySet().iterator(); blocksIt.hasNext();) {
            blockName = (String) blocksIt.next();
            PropertyMap settings2Add = (PropertyMap) p_blocks.get(blockName);
            PropertyMap settings = (PropertyMap) m_configSettings.get(blockName);
            if (settings == null) {
                m_configSettings.put(blockName, settings2Add);
            } else if (!p_overWrite
                       && (blockName.equals("SavedLayouts")
                           || blockName.equals("General")
                           || ("PrintPanelSrv".equals(blockName) && settings2Add.remove("FullBlockOverwrite") == null)
                          )
                      ) {
                for (Iterator it = settings2Add.keySet().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    if ("ActionMacros".equals(key)) {
                       String oldValue = (String) settings.get(key);
                       String newValue;
                       if (oldValue == null) {
                          newValue = (String) settings2Add.get(key);
                       } else {
                          newValue = oldValue + (String) settings2Add.get(key);
                       }
                       settings.put(key, newValue);
                    } else if ("PrintTemplates".equals(key)) {
                       Document doc2Add = CopyUserToolbox.parsePrintLayouts((String) settings2Add.get(key), null);
                       Document origDoc = CopyUserToolbox.parsePrintLayouts((String) settings.get(key), null);
                       if (origDoc == null) {
                           origDoc = CopyUserToolbox.parsePrintLayouts("<PT v=\"1\"/>", null);
                       }
                       Element ptElem = (Element) origDoc.getElementsByTagName("PT").item(0);
                       // index for speedup
                       Map templates = new HashMap();
                       NodeList nodes = ptElem.getElementsByTagName("t");
                       for (int i = 0; i < nodes.getLength(); i++) {
                           Element el = (Element) nodes.item(i);
                           templates.put(el.getAttribute("n"), el);
                       }
                       nodes = doc2Add.getElementsByTagName("t");
                       for (int i = 0; i < nodes.getLength(); i++) {
                           Element el = (Element) nodes.item(i);
                           String name = el.getAttribute("n");
                           if (templates.containsKey(name)) {
                              ptElem.replaceChild(origDoc.importNode(el, true), (Node) templates.get(name));
                           } else {
                              ptElem.appendChild(origDoc.importNode(el, true));
                           }
                       }
                       settings.put(key, CopyUserToolbox.printLayoutsDOM2Str(origDoc));
                    } else {
                       settings.put(key, settings2Add.get(key));
                    }
                }
            } else {
                m_configSettings.put(blockName, settings2Add);
            }
        }
        return true;
    }

    public String[] getBlockNames() {
        return (String[]) m_configSettings.keySet().toArray(new String[m_configSettings.keySet().size()]);
    }

    public PropertyMap getSettingsForBlock(String blockName) {
        return (PropertyMap) m_configSettings.get(blockName);
    }

    public boolean setSettingForBlock(String blockName, PropertyMap settings) {
        if (m_configSettings.containsKey(blockName)) {
            m_configSettings.put(blockName, settings);
            return true;
        } else {
            return false;
        }
    }

    public boolean removeBlocks(String[] blockNames) {
        for (int i = 0; i < blockNames.length; i++) {
                m_configSettings.remove(blockNames[i]);
        }
        return true;
    }

    /**
     * Removes every block whose name is not in blockNames.
     */
    public boolean cropBlocks(String[] blockNames) {
        final Set subset = new HashSet(Arrays.asList(blockNames));
        for (Iterator it = m_configSettings.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (!subset.contains(name)) {
                it.remove();
            } else {
                System.out.println("not deleted: "+name);
            }
        }
        return subset.isEmpty();
    }

    /**
     * Sets the Rules property in Rules section to be equal to given rules.
     *
     * @param rules the rules to write
     *
     * @return <i>true</i> for success <i>false</i> otherwise, also if
     * block Rules doesn't exist
     */
    public boolean setMatchingRules(Map<String[], String> rules) {
        PropertyMap blockData = getSettingsForBlock("Rules");
        if (blockData == null) {
            return false;
        }
        TreeSet added = new TreeSet();
        StringBuffer value = new StringBuffer(256);
        for (Object key : rules.keySet()) {
            String[] ruleKey = (String[]) key;
            String ruleVal = rules.get(ruleKey);
            String pydName = ruleKey[1];
            if (added.add(pydName + ruleVal)) {
                String studyDesc = ruleKey[0];
                value.append(studyDesc.length()).append(" ").append(studyDesc).append(ruleVal.length()).append(" ").append(ruleVal).append(pydName.length()).append(" ").append(pydName);
            }
        }
        blockData.put("Rules", value.toString());
        return setSettingForBlock("Rules", blockData);
    }

    /**
     * Returns the Rules property of rules section of current profile file.
     *
     * @return the rules keyed by two element arrays, or null if the
     * Rules block or property is missing or cannot be parsed
     */
    public Map<String[], String> getMatchingRules() {
        DEBUG("GETMATCHINGRULES");
        PropertyMap layoutSection = getSettingsForBlock("SavedLayouts");
        String name;
        HashSet layoutNames = new HashSet();
        for (Iterator it = layoutSection == null ? layoutNames.iterator() : layoutSection.keySet().iterator(); it.hasNext();) {
            name = (String) it.next();
            layoutNames.add(name);
        }
        PropertyMap ruleSection = getSettingsForBlock("Rules");
        if (ruleSection == null) {
            return null;
        }
        String rulesString = (String) ruleSection.get("Rules");
        if (rulesString == null) {
            return null;
        }
        DEBUG("rulestring = " + rulesString);
        Map ret = new LinkedHashMap();
        SettingParser parser;
        try {
            parser = new SettingParser(this, rulesString);
            int i = 0;
            String key0;
            String key1;
            String key2;
            while (parser.hasNext()) {
                i++;
                key0 = (String) parser.next();
                key1 = (String) parser.next();
                if (key1 == null) {
                    return null;
                }
                key2 = (String) parser.next();
                if (key2 == null) {
                    return null;
                }
                ret.put(new String[] {key0, key2}, key1);
            }
            return ret;
        } catch (IOException e) {
            return null;
        }
    }

    public void removeUserSensitiveData() {
         removeBlocks(new String[] {USER_SENSITIVE_DATA_BLOCK});
    }

    public void setEditedFlag() {
    }

    public static String getGroupProfileData(IMSession session, String fileName, String p_user) {
        String sessionID = session.COOKIE.getProperty("sessionid");
        String ret = "";
        String groupID = null;
        ResultSet rs = null;
        try {
            if (p_user != null) {
                groupID = IMAdminToolbox.getUserGroup(p_user);
            } else if (sessionID != null) {
                    String query = "SELECT USERID, AGROUP FROM " + IMEnvBase.getEnv("SESSIONTBL") + " as s, " + IMEnvBase.getEnv("ACCESSTBL") + " as a WHERE SID=? AND s.USERID=a.ID";
                    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
                        stmt.setString(1, sessionID);
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            groupID = rs.getString("AGROUP");
                        }
                        rs.close();
                    }
            }
            if (groupID != null) {
                ret = getUserProfileData(new File(IMEnvBase.getEnv("USERS_DATA") + "/" + "#" + groupID + "/" + fileName), "/#" + groupID);
            }
        } catch (Throwable t) {
            Helper.defaultCatch(t);
        }

        return ret;
    }

    /**
     * If p_user is null, the user is looked up by the session id.
     * If withGroup is set and the user has no such file, the group file is used.
     */
    public static String getUserProfileData(IMSession session, String fileName, boolean withGroup, String p_user) {
        String sessionID = session.COOKIE.getProperty("sessionid");
        String ret = "";
        String userID = null;
        String groupID = null;
        ResultSet rs = null;
        try {
            if (p_user != null) {
                userID = p_user;
                if (withGroup) {
                    groupID = IMAdminToolbox.getUserGroup(p_user);
                }
            } else if (sessionID != null) {
                String query = "SELECT USERID, AGROUP FROM " + IMEnvBase.getEnv("SESSIONTBL") + " as s, " + IMEnvBase.getEnv("ACCESSTBL") + " as a WHERE SID=? AND s.USERID=a.ID";
                try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
                    stmt.setString(1, sessionID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        userID = rs.getString("USERID");
                        groupID = rs.getString("AGROUP");
                    }
                    rs.close();
                }
            }
            if (userID != null) {
                File file = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + userID + "/" + fileName);
                String profileOwner = userID;
                if (withGroup && !file.exists() && groupID != null) {
                    file = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + "#" + groupID + "/" + fileName);
                    profileOwner = "#" + groupID;
                }
                ret = getUserProfileData(file, profileOwner);
            }
        } catch (Throwable t) {
            Helper.defaultCatch(t);
        }

        return ret;
    }

    public static String getUserProfileData(File file, String group) throws IOException {
        Helper.DEBUG("getUserProfileData file:" + file.getAbsolutePath());
        if (file.exists()) {
            long len = file.length();
            byte[] buf = new byte[(int) len];
            FileInputStream inp = new FileInputStream(file);
            inp.read(buf, 0, (int) len);
            inp.close();
            String data = new String(buf);
            if (data.startsWith(MODSTRING)) {
                data = data.substring(MODSTRING.length() + 1);
                ViewerProfileManager tmp = new ViewerProfileManager(group);
                tmp.removeModifiedMark();
                tmp.writeProfile();
            }
            if (data.indexOf("\r") < 0) {
               data = Helper.replace(data, "\n", "\r\n");
            }
            return data;
        } else {
            return "";
        }
    }
    
    public static String writeUserProfileXML(IMSession session, String fileName, String data) {
        String sessionID = session.COOKIE.getProperty("sessionid");
        if (sessionID == null || session.regID == null) {
           Helper.ERRORLOG("Sid or user cannot be found in session");
           return "ERROR: Sid or user cannot be found in session";
        }
        try {
           String userID = session.regID;
           
           String rownum = "" + System.currentTimeMillis() + "." + Helper.getCounter();
           String tmpFileName = IMEnvBase.getEnv("USERS_DATA") + "/" + userID + "/" + "tmp." + fileName + "." + rownum;
           String targetFileName = IMEnvBase.getEnv("USERS_DATA") + "/" + userID + "/" + fileName;
           File userDir = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + userID);
           if (!isInsideFolder(userDir, new File(targetFileName)) || !isInsideFolder(userDir, new File(tmpFileName))) {
              Helper.ERRORLOG("Invalid profile file name: " + fileName);
              return "ERROR: Invalid profile file name";
           }
           
           Helper.writeTextFile(tmpFileName, data);
           Helper.renameTo(new File(tmpFileName), new File(targetFileName));

           try {
                String command = IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh";
                Helper.runCommand(
                        new String[]{command, "-f", targetFileName},
                        new String[]{"HOME=" + IMEnvBase.getEnv("HOME")}
                );
            } catch (Throwable t) {
               Helper.defaultCatch(t);
            }
        } catch (Throwable t) {
           Helper.defaultCatch(t);
           return "ERROR: " + Helper.throwable2String(t);
        }
        return "OK";
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    /**
     * Creates an element named propertyTo2Create from the given configuration
     * file and appends it to p_element.
     *
     * @param config the  document we want to create this element belongs to
     * @param p_element the element that will contain the newly created element
     * @param pathToConfig the path to the configuration file that name property is
     * encoded as the child of propertyTo2Create element
     * @param propertyTo2Create tag name of the config element that will contain
     * the property read from configuration file
     *
     * @return <i>true</i> if file exists and element was successfully created
     * <i>false</i> otherwise.
     */
    public static boolean createElementFromConfigFile(Document config, Element p_element,
                                                      String pathToConfig, String propertyTo2Create,
                                                      boolean usePropFile) {
        return createElementFromConfigFile(config, p_element, pathToConfig, propertyTo2Create, usePropFile, null, false);
    }
    /**
     * Creates an element named propertyTo2Create from the given configuration
     * file and appends it to p_element.
     *
     * @param config the  document we want to create this element belongs to
     * @param p_element the element that will contain the newly created element
     * @param pathToConfig the path to the configuration file that name property is
     * encoded as the child of propertyTo2Create element
     * @param propertyTo2Create tag name of the config element that will contain
     * the property read from configuration file
     *
     * @return <i>true</i> if file exists and element was successfully created
     * <i>false</i> otherwise.
     */
    public static boolean createElementFromConfigFile(Document config, Element p_element,
                                                      String pathToConfig, String propertyTo2Create,
                                                      boolean usePropFile, String prefix) {
        return createElementFromConfigFile(config, p_element, pathToConfig, propertyTo2Create, usePropFile, prefix, false);
    }

    /**
     * @param config the  document we want to create this element belongs to
     * @param p_element the element that will contain the newly created element
     * @param pathToConfig the path to the configuration file that name property is
     * encoded as the child of propertyTo2Create element
     * @param propertyTo2Create tag name of the config element that will contain
     * the property read from configuration file
     *
     * @return <i>true</i> if file exists and element was successfully created
     * <i>false</i> otherwise.
     */
    public static boolean createElementFromConfigFile(Document config, Element p_element,
                                                      String pathToConfig, String propertyTo2Create,
                                                      boolean usePropFile, String prefix, boolean encodeLines) {
        return createElementFromConfigFile(config,p_element,pathToConfig,propertyTo2Create,usePropFile,prefix,encodeLines,false);
    }
    /**
     * @param config the  document we want to create this element belongs to
     * @param p_element the element that will contain the newly created element
     * @param pathToConfig the path to the configuration file that name property is
     * encoded as the child of propertyTo2Create element
     * @param propertyTo2Create tag name of the config element that will contain
     * the property read from configuration file
     * @param usePropFile if true, a IMProperties object will be used,
     * otherwise only one node will be created with the content of a file
     * @param prefix prefix adding to the key, if null the keys will be the same
     * @param p_nativeEncoding if true, file is read in native encoding, otherwise UTF-8 is assumed
     *
     * @return <i>true</i> if file exists and element was successfully created
     * <i>false</i> otherwise.
     */
    public static boolean createElementFromConfigFile(Document config, Element p_element, String pathToConfig,
                                                      String propertyTo2Create, boolean usePropFile,
                                                      String prefix, boolean encodeLines, boolean p_nativeEncoding) {
        if (!new File(pathToConfig).exists()) return false;
        Element propRoot = config.createElement(propertyTo2Create);
        if (!usePropFile) {
            setTextContent(propRoot, pathToConfig, encodeLines, p_nativeEncoding);
        } else {
            IMProperties props = new IMProperties();
            props.recRead(pathToConfig);
            if (!props.isEmpty()) {
                Enumeration keys = props.keys();
                String key;
                String value;
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    value = props.getProperty(key);
                    if (p_nativeEncoding) {
                       try {
                          value = new String(value.getBytes("UTF-8"));
                       } catch (UnsupportedEncodingException uee) {
                           Helper.defaultCatch(uee);
                       }
                    }
                    if (encodeLines) {
                       value = Helper.replace(Helper.replace(value, "\n", "\\n"), "\r", "\\r");
                    }
                    if (prefix != null) {
                        key = prefix + key;
                    }
                    Element theal = config.createElement(key);
                    theal.setTextContent(value);
                    propRoot.appendChild(theal);
                }
            } else {
                setTextContent(propRoot, pathToConfig, encodeLines, p_nativeEncoding);
            }
        }
        p_element.appendChild(propRoot);
        return true;
    }

    public static void setTextContent(Element p_elem, String p_filePath, boolean p_encodeLines, boolean p_nativeEncoding) {
        String value;
        if (p_nativeEncoding) {
            value = Helper.readTextFile(p_filePath);
        } else {
            value = Helper.readTextFileUTF8(p_filePath);
        }
        if (p_encodeLines) {
            p_elem.setTextContent(Helper.replace(Helper.replace(value, "\n", "\\n"), "\r", "\\r"));
        } else {
            p_elem.setTextContent(value);
        }
    }

    /**
     *
     * @param config the  document we want to create this element belongs to
     * @param p_parser the builder used to parse the xml file
     * @param p_element the element that will contain the newly created element
     * @param pathToConfig the path to the xml file
     * @param propertyTo2Create tag name of the element that will contain
     * the content of the xml file
     *
     * @return <i>true</i> if file exists and element was successfully created
     * <i>false</i> otherwise.
     */
    public static boolean createElementsFromXMLFile(Document config, DocumentBuilder p_parser, Element p_element,
                                                    String pathToConfig, String propertyTo2Create) {
        if (!new File(pathToConfig).exists()) return false;
        Document doc = null;
        try {
           doc = p_parser.parse(new File(pathToConfig));
        } catch (Exception ex) {
           Helper.defaultCatch(ex);
           return false;
        }
        doc.getDocumentElement().normalize();
        Node propRoot = doc.getDocumentElement();
        Element topNode = config.createElement(propertyTo2Create);
        if (config.adoptNode(propRoot) == null) {
           Helper.DEBUG("adopt failed");
        } else {
           Helper.DEBUG("adopt OK");
        }
        Element finalRoot = config.createElement("XML");
        p_element.appendChild(topNode);
        topNode.appendChild(finalRoot);
        finalRoot.appendChild(propRoot);
        return true;
    }


    /**
     * gets the contents of the spmiketypes.conf file, if there is no viewer
     * configuration file (confName), this is just the file identified by 'defaultConfPath'.
     * If 'confName' exists in viewer configuration dir, then that contents is added to
     * the original properties file.
     *
     * @param defaultConfPath
     * @param confName
     * @return
     */
    public static String getSpeechMikeList(String defaultConfPath, String confName) {
        String path = IMEnvBase.getEnv("CONF");
        path = path + "/" + confName;
        if (!new File(path).exists()) {
            return Helper.readTextFile(defaultConfPath);
        } else {
            StringBuffer ret = new StringBuffer();
            //merge the 2 properties files
            Properties prop = mergeSpeechMikeLists(defaultConfPath, path);
            //build the proprty list again
            Enumeration enum1 = prop.propertyNames();
            String key = null;
            String value = null;
            while (enum1.hasMoreElements()) {
                key = (String) enum1.nextElement();
                value = prop.getProperty(key);
                ret.append(key).append("=").append(value).append("\r\n");
            }
            return ret.toString();
        }
    }

    public static void addSpeechMikeList(String defaultConfPath, String confName, Document config, Element target) {
        String path = IMEnvBase.getEnv("CONF");
        path = path + "/" + confName;
        Properties prop = new Properties();
        if (!new File(path).exists()) {
            FileInputStream inp;
            try {
               inp = new FileInputStream(defaultConfPath);
               prop.load(inp);
               inp.close();
            } catch (Throwable t) {
               Helper.defaultCatch(t);
            }
        } else {
            prop = mergeSpeechMikeLists(defaultConfPath, path);

        }
        Enumeration enum1 = prop.propertyNames();
        String key = null;
        String value = null;
        while (enum1.hasMoreElements()) {
            key = (String) enum1.nextElement();
            value = prop.getProperty(key);
            Helper.DEBUG("invalidname:'" + key + "'");
            Element theal = config.createElement(key);
            Helper.DEBUG("texttoadd2:'" + value + "'");
            theal.setTextContent(value);
            target.appendChild(theal);
        }

    }

    public static Properties mergeSpeechMikeLists(String defaultConfPath, String localConfPath) {
        Properties prop = new Properties();
        Properties lprop = new Properties();
        try {
            FileInputStream inp = new FileInputStream(defaultConfPath);
            prop.load(inp);
            inp.close();
            inp = new FileInputStream(localConfPath);
            lprop.load(inp);
            inp.close();
        } catch (Throwable t) {
            Helper.defaultCatch(t);
        }
        //merge properties...
        Enumeration enum1 = prop.propertyNames();
        String key = null;
        String value = null;
        while (enum1.hasMoreElements()) {
            key = (String) enum1.nextElement();
            value = lprop.getProperty(key);
            Helper.DEBUG("checking prop, name:" + key + " value:" + value + " defvalue:" + prop.getProperty(key));
            if (value != null) {
               //join actions...
               Set s = Helper.splitIntoSet(prop.getProperty(key), ",");
               s.addAll(Helper.splitIntoSet(value, ","));
               //iterate the set and build the new value
               StringBuffer b = new StringBuffer();
               Iterator i = s.iterator();
               while (i.hasNext()) {
                   b.append(",").append((String) i.next());
               }
               value = b.toString();
               if (value.length()>0) {
                   value = value.substring(1);
               }
               prop.setProperty(key, value);
            }
        }
        //...and add the keys of the local file alone
        for (String localKey : lprop.stringPropertyNames()) {
            if (prop.getProperty(localKey) == null) {
                prop.setProperty(localKey, lprop.getProperty(localKey));
            }
        }
        return prop;
    }

    public static String getUser(IMSession context) {
        String sessionID = context.COOKIE.getProperty("sessionid");
        ResultSet resultSet = null;
        try {
            if (sessionID != null) {
                try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT USERID FROM " + IMEnvBase.getEnv("SESSIONTBL") + " as s, " + IMEnvBase.getEnv("ACCESSTBL") + " as a WHERE SID=? AND s.USERID=a.ID")) {
                    stmt.setString(1, sessionID);
                    resultSet = stmt.executeQuery();
                    if (resultSet.next()) {
                       return resultSet.getString("USERID");
                    } else {
                       return null;
                    }
                }
            } else {
                return null;
            }
        } catch (Throwable t) {
            Helper.defaultCatch(t);
            return null;
        }
    }

    /**
     * This method converts the SavedLayouts and Rules sections of the current
     * profile to a user/HangingProtocol element structure.
     *
     * @param config the document object that is used to create elements
     *
     * @param root the root of the DOM object that is build to transmit user
     * profile to WebViewer client
     */
    public void createXML(Document config, Element root) {
        Element user = config.createElement("user");
        root.appendChild(user);
        Element hp = config.createElement("HangingProtocol");
        user.appendChild(hp);
        parseLayoutSection(config, hp);
        parseRulesSection(config, hp);
    }

    /**
     * This method parses the saved hanging protocol section of a profile.ini file,
     * creates HP elements and sets its Name and State element. Then the Modality
     * element is calculated and set. The state element is used by server to store
     * hanging protocol settings.
     *
     * @param configdoc the document that is used to create elements
     *
     * @param hp the hanging protocol element which child elements are set
     *
     */
    private void parseLayoutSection(Document configdoc, Element hp) {
        PropertyMap layStateProp = (PropertyMap) m_configSettings.get("SavedLayouts");
        if (layStateProp != null) {
            Element layouts = configdoc.createElement("Layouts");
            hp.appendChild(layouts);
            Element xml = configdoc.createElement("XML");
            layouts.appendChild(xml);
            Element hps = configdoc.createElement("HPs");
            xml.appendChild(hps);
            for (String name : (Set<String>) layStateProp.keySet()) {
                if (name.startsWith("~")) {
                    continue;
                }
                Element group = configdoc.createElement("HP");
                hps.appendChild(group);
                Element hpn = configdoc.createElement("Name");
                hpn.setTextContent(name);
                group.appendChild(hpn);
                String state = (String) layStateProp.get(name);
                Element hps1 = configdoc.createElement("State");
                hps1.setTextContent(state);
                String modalitytag = "modality[";
                int modalityIndex = state.indexOf(modalitytag);
                Element hpltyst = configdoc.createElement("Modality");
                boolean createDefault = true;
                if (modalityIndex != -1) {
                    String sub = state.substring(modalityIndex);
                    int separatorIndex = sub.indexOf("]");
                    if (separatorIndex != -1) {
                        String modality = state.substring(modalityIndex + modalitytag.length(), modalityIndex + separatorIndex);
                        modality = modality.trim().replace(" ", ",");
                        hpltyst.setTextContent(modality);
                        createDefault = false;
                    }
                }
                if (createDefault) {
                   hpltyst.setTextContent("Default");
                }
                group.appendChild(hpltyst);
                group.appendChild(hps1);
            }
        }
    }

    /**
     * This method parses the rules section of profile.ini file. It adds the I type
     * HangingProtocolLearning setting first, then the S type Rules and
     * Clusters settings.
     *
     * @param configdoc the document that is used to create elements
     *
     * @param hp the hanging protocol element to which the settings
     * are added
     *
     */
    private void parseRulesSection(Document configdoc, Element hp) {
        String propname;
        String propvalue;
        PropertyMap rulesProp = (PropertyMap) m_configSettings.get("Rules");
        if (rulesProp != null) {
            propname = "HangingProtocolLearning";
            propvalue = (String) rulesProp.get(propname);
            if (propvalue != null) {
               addDoubleElement(configdoc, hp, "I", propname, propvalue);
            }
            propname = "Rules";
            propvalue = (String) rulesProp.get(propname);
            if (propvalue != null) {
                addDoubleElement(configdoc, hp, "S", propname, propvalue);
            }
            propname = "Clusters";
            propvalue = (String) rulesProp.get(propname);
            if (propvalue != null) {
                addDoubleElement(configdoc, hp, "S", propname, propvalue);
            }
        }
    }

    /**
     * This method adds the given property name, value pair to p_parent element
     * the structure of this additional setting tags is:</br>
     * &lt;special tag named by the value of property name&gt;</br>
     * &nbsp;&lt;special tag named by the value of property type&gt;</br>
     * &nbsp;&lt;setting value&gt;</br>
     * &nbsp;&lt;/special tag named by the value of property type&gt;</br>
     * &lt;/special tag named by the value of property name&gt;</br>
     *
     * @param config the document that is used to create elements
     *
     * @param p_parent the hanging protocol element to which the settings
     * are added
     *
     * @param p_type the value that special tag is set to, that</br>
     * identifies the type of the property value in this tag value
     *
     * @param p_name the value that special tag is set to, that</br>
     * identifies the name of the property tag
     *
     */
    public void addDoubleElement(Document config, Element p_parent,
                                 String p_type, String p_name, String p_value) {
        Element histprop = config.createElement(p_name);
        p_parent.appendChild(histprop);
        Element histprop1 = config.createElement(p_type);
        histprop1.setTextContent(p_value);
        histprop.appendChild(histprop1);
    }

    /**
     * Gets the configuration and profile data for the viewer as an xml string
     *
     * @param context
     * @return the content of the xml, or null on error
     */
    public static String getAllDataForViewer(IMSession context, String user, boolean p_pluginSupport) {
        String viewerconfdir = IMEnvBase.getEnv("CONF");
        StringBuffer ret = new StringBuffer("");
        String plugins = "";
        
        if (p_pluginSupport) {
            plugins = PluginToolbox.getPluginsData(context, "v8", true);
            if (plugins == null) {
               Helper.ERRORLOG("plugins is null!");
               return null;
            }
        }
        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        try {
            // parsed config files must not pull in external entities
            dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException pce) {
            Helper.defaultCatch(pce);
        }
        try {
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            String configroot = "config";
            Element root = doc.createElement(configroot);
            doc.appendChild(root);
            if (p_pluginSupport) {
               Element pluginsTag = doc.createElement("plugins");
               pluginsTag.setTextContent(plugins);
               root.appendChild(pluginsTag);
            }
            Element server = doc.createElement("server");
            root.appendChild(server);
            Element guiformat = doc.createElement("guiformat");
            server.appendChild(guiformat);

            //fill configuration elements from properties
            createElementFromConfigFile(doc, guiformat, viewerconfdir + "/nameformat.cfg", "nameformat", true, null, true);
            createElementFromConfigFile(doc, guiformat, viewerconfdir + "/dateformat.cfg", "dateformat", true, null, true);
            createElementFromConfigFile(doc, guiformat, viewerconfdir + "/timeformat.cfg", "timeformat", true, null, true);
            if (p_pluginSupport) {
               createElementFromConfigFile(doc, server, viewerconfdir + "/gui.conf", "gui", true);
            }
            createElementFromConfigFile(doc, server, viewerconfdir + "/institution", "institution", true);
            if (p_pluginSupport) {
               createElementFromConfigFile(doc, server, viewerconfdir + "/fieldNames.rec", "fieldnames", true, "fieldnames-");
               createElementFromConfigFile(doc, server, viewerconfdir + "/fieldValues.rec", "fieldvalues", true, "fieldvalues-");
            }
            String fileName = IMEnvBase.getEnv("DICOM_VAR") +  "/mappings/global/viewer.map";

            createElementFromConfigFile(doc, server, fileName, "coercion", false, null, false, true);
            if (p_pluginSupport) {
                fileName = LocalizedMessage.getActualLocaleAsNamePostfix();
                if (fileName != null && fileName.length() > 0 && !"_en_US".equals(fileName)) {
                   Element language = doc.createElement("language");
                   language.setTextContent(fileName);
                   server.appendChild(language);
                   fileName = IMEnvBase.getEnv("VIEWERDEFAULTS_HOME") + "/Viewer" + fileName + ".properties";
                   Helper.DEBUG("language file name:" + fileName);
                   if (new File(fileName).exists()) {
                      language = doc.createElement("languageversion");
                      language.setTextContent("" + new File(fileName).lastModified());
                      server.appendChild(language);
                   }
                }
            }
            createElementsFromXMLFile(doc,
                                      docBuilder,
                                      server, viewerconfdir + "/series_description_keywords.xml",
                                      "series_description_keywords");

            if (p_pluginSupport) {
                createElementFromConfigFile(doc, server, viewerconfdir + "/speech_recognition.cfg", "speech_recognition", false);

                DicomSrvToolbox.VersionInfo vinfo = DicomSrvToolbox.getServerVersion();
                if (vinfo != null) {
                   Element verElement = doc.createElement("version");
                   verElement.setTextContent(vinfo.getVersion());
                   server.appendChild(verElement);

                   verElement = doc.createElement("type");
                   verElement.setTextContent(vinfo.getServerType().getTypeName());
                   server.appendChild(verElement);

                   verElement = doc.createElement("clonedate");
                   verElement.setTextContent(vinfo.getCloneDate());
                   server.appendChild(verElement);
                }
            }

            //getting spmiketypes!!!
            String spMikeFile = "spmiketypes.conf";
            String commonSPFile = IMEnvBase.getEnv("DOWNLOAD_HOME") + "/" + spMikeFile;
            if (new File(commonSPFile).exists()) {
               Element spconfElement = doc.createElement("spmiketypes");
               addSpeechMikeList(commonSPFile, spMikeFile, doc, spconfElement);
               server.appendChild(spconfElement);
            }

            String groupProfile = getGroupProfileData(context, "profile.xml", user).trim();
            if (groupProfile.length() == 0) {
                //first try to read the default profile from the variable dir
                fileName = "/home/medsrv/var/conf/default_profile.xml";
                if (new File(fileName).exists()) {
                   groupProfile = Helper.readTextFile(fileName);
                } else {
                    //if not found, read the default profile from viewerdefaults dir
                   fileName = IMEnvBase.getEnv("VIEWERDEFAULTS_HOME")+ "/default_profile.xml";
                   groupProfile = Helper.readTextFile(fileName);
                }
            }
            String userProfile = getUserProfileData(context, "profile.xml", false, user).trim();
            if (userProfile.length() == 0) {
                String serverUser = user != null ? user : getUser(context);
                if (serverUser == null) {
                   Helper.ERRORLOG("user couldn't be detected!");
                } else {
                   ViewerProfileManager userProfileManager = new ViewerProfileManager(serverUser);

                   if (userProfileManager.profileExists) {
                      userProfileManager.createXML(doc, root);
                   }
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            ret.append(writer.toString().trim());
            String res = ret.toString();
            String rt = "<" + configroot + ">";
            int i = res.indexOf(rt);
            if (i == -1) {
                Helper.ERRORLOG("Hmm, getuserconfig result doesn't contain <config> tag..." + res);
            } else {
                StringBuffer newResult = new StringBuffer(res.substring(0, i + rt.length()));
                if (groupProfile != null) {
                    newResult.append("<userdefault>").append(groupProfile).append("</userdefault>");
                }
                if (userProfile.length()>0) {
                    newResult.append(userProfile);
                }
                newResult.append(res.substring(i + rt.length()));
                res = newResult.toString();
            }
            return res;
        } catch (Throwable t) {
            Helper.defaultCatch(t);
            return null;
        }
    }

}
