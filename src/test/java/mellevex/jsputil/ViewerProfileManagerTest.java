/*
 * Works on ViewerProfileManager without the web layer: a profile.ini is loaded, decoded, changed
 * and written back. The resulting file text, its .bak copy and the block maps are then compared.
 * The toString checks show each block as a key-to-value map in file order. map builds PropertyMap
 * arguments for add from key/value pairs, and createElementFromConfigFile is checked against a DOM
 * document built in memory.
 */
package mellevex.jsputil;

import mellevex.TestEnv;

import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Reading and writing profile.ini files, the rules string, the merge rules of a profile update
 * and the elements made from viewer config files.
 */
public class ViewerProfileManagerTest
{
    @Before
    public void setUp() throws Exception
    {
        TestEnv.init();
    }

    private static String read(String path) throws Exception
    {
        // Reads with the platform default charset; every text compared here is plain ASCII.
        return new String(Files.readAllBytes(TestEnv.file(path).toPath()));
    }

    @Test
    public void profileIsDecodedAndWrittenBackEncoded() throws Exception
    {
        // The text holds the escapes \-, \( \) and \n, two comment lines and a stale
        // [EnumAllLayouts] block.
        String text = "[A]\n// comment\n# comment\nk\\-ey=\\(v\\)\\nw\n[SavedLayouts]\nL1=1\nL2=2\n[EnumAllLayouts]\nEnum=old\n";
        TestEnv.write("users/u/profile.ini", text);
        ViewerProfileManager vpm = new ViewerProfileManager("u");
        // Decoding turns \- into =, \( and \) into [ and ], and \n into a newline. The comment
        // lines are no settings, so block A has one key.
        assertEquals("[v]\nw", vpm.getSettingsForBlock("A").get("k=ey"));
        assertEquals(1, vpm.getSettingsForBlock("A").size());
        // With the mark removed, writeProfile writes no mark line, re-encodes key and value, and
        // drops the comments. It rebuilds Enum from the layout names L1 and L2 and keeps the old
        // text as profile.ini.bak.
        vpm.removeModifiedMark();
        vpm.writeProfile();
        assertEquals("[A]\nk\\-ey=\\(v\\)\\nw\n[SavedLayouts]\nL1=1\nL2=2\n[EnumAllLayouts]\nEnum=L1\\nL2\\n\n", read("users/u/profile.ini"));
        assertEquals(text, read("users/u/profile.ini.bak"));

        // Another profile file is written back to itself; a profile that failed to load leaves no temporary file.
        TestEnv.write("users/u/hp.ini", "[A]\nx=1\n");
        // Without removeModifiedMark, hp.ini is written back with the mark line first.
        new ViewerProfileManager("u", "hp.ini").writeProfile();
        assertEquals(ViewerProfileManager.MODSTRING + "\n[A]\nx=1\n", read("users/u/hp.ini"));
        // none.ini does not exist: writeProfile returns false and leaves no none.ini.tmp behind.
        assertEquals(false, new ViewerProfileManager("u", "none.ini").writeProfile());
        assertEquals(false, TestEnv.file("users/u/none.ini.tmp").exists());
    }

    @Test
    public void rulesStringRoundTripsAndMalformedGivesNull() throws Exception
    {
        // Each string is written as its length followed by its characters, and each rule takes
        // three strings, the first and third forming the key and the second the value. So 4 HEAD,
        // 3 L 1 and 5 AXIAL make the first rule, the 3 counting the space in L 1.
        TestEnv.write("users/u/profile.ini", "[SavedLayouts]\n[Rules]\nRules=4 HEAD3 L 15 AXIAL0 1 x1 y\n");
        ViewerProfileManager vpm = new ViewerProfileManager("u");
        Map<String[], String> rules = vpm.getMatchingRules();
        assertEquals(2, rules.size());
        String[] first = rules.keySet().iterator().next();
        assertEquals("HEAD|AXIAL|L 1", first[0] + "|" + first[1] + "|" + rules.get(first));
        // Writing the parsed rules back must give the identical string.
        vpm.setMatchingRules(rules);
        assertEquals("4 HEAD3 L 15 AXIAL0 1 x1 y", vpm.getSettingsForBlock("Rules").get("Rules"));
        // A length past the end, a rule lacking its third string, or a length that is not a number
        // each make getMatchingRules return null.
        for (String bad : new String[] {"9 HEAD", "4 HEAD3 L 1", "x HEAD"})
        {
            vpm.getSettingsForBlock("Rules").put("Rules", bad);
            assertNull(bad, vpm.getMatchingRules());
        }
    }

    @Test
    public void updateMergesSomeBlocksKeyByKey() throws Exception
    {
        TestEnv.write("users/u/profile.ini", "[General]\nActionMacros=a;\nX=1\n[PrintPanelSrv]\nPrintTemplates=<PT v=\"1\"><t n=\"p\">old</t><t n=\"q\"/></PT>\nY=1\n[Other]\nZ=1\n");
        ViewerProfileManager vpm = new ViewerProfileManager("u");
        ViewerProfileManager.BlockMap blocks = new ViewerProfileManager.BlockMap();
        blocks.put("General", map("ActionMacros", "b;", "W", "2"));
        blocks.put("PrintPanelSrv", map("PrintTemplates", "<PT v=\"1\"><t n=\"r\"/><t n=\"p\">new</t></PT>"));
        blocks.put("Other", map("V", "3"));
        // add with false merges: ActionMacros values are appended (a; then b;) and the other
        // General keys are added or replaced. PrintTemplates merge by each t's n attribute, so p
        // is replaced, q is kept and r is appended. Other, however, is replaced as a whole.
        vpm.add(blocks, false);
        assertEquals("{ActionMacros=a;b;, X=1, W=2}", vpm.getSettingsForBlock("General").toString());
        assertEquals("{PrintTemplates=<PT v=\"1\"><t n=\"p\">new</t><t n=\"q\"/><t n=\"r\"/></PT>, Y=1}", vpm.getSettingsForBlock("PrintPanelSrv").toString());
        assertEquals("{V=3}", vpm.getSettingsForBlock("Other").toString());

        // FullBlockOverwrite=1 replaces the block with the given keys, and that key itself is not
        // kept.
        blocks.put("PrintPanelSrv", map("FullBlockOverwrite", "1", "Y", "2"));
        vpm.add(blocks, false);
        assertEquals("{Y=2}", vpm.getSettingsForBlock("PrintPanelSrv").toString());
        blocks.put("General", map("W", "5"));
        // With true the stored General is replaced outright, losing ActionMacros and X.
        vpm.add(blocks, true);
        assertEquals("{W=5}", vpm.getSettingsForBlock("General").toString());
    }

    private static ViewerProfileManager.PropertyMap map(String... keysAndValues)
    {
        ViewerProfileManager.PropertyMap map = new ViewerProfileManager.PropertyMap();
        // As with part elsewhere, an odd argument count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void configFileElementsTakePrefixOrWholeText() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("r");
        TestEnv.write("a.rec", "K=\"v\"\n");
        TestEnv.write("plain.txt", "no\r\nrecord");
        // The record file with prefix p- gives an element whose child is named p-K and holds v
        // without its quotes.
        ViewerProfileManager.createElementFromConfigFile(doc, root, TestEnv.file("a.rec").getPath(), "a", true, "p-");
        // The extra true takes plain.txt as whole text, with its CRLF written as the characters
        // backslash-r and backslash-n.
        ViewerProfileManager.createElementFromConfigFile(doc, root, TestEnv.file("plain.txt").getPath(), "b", true, null, true);
        // A missing file returns false; root's last child is still the element for plain.txt.
        assertEquals(false, ViewerProfileManager.createElementFromConfigFile(doc, root, TestEnv.file("none").getPath(), "c", true));
        assertEquals("p-K=v", root.getFirstChild().getFirstChild().getNodeName() + "=" + root.getFirstChild().getTextContent());
        assertEquals("no\\r\\nrecord", root.getLastChild().getTextContent());
    }
}
