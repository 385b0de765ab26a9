/*
 * Parses layouts from XML snippets, checks them and renders them against an in-memory data source,
 * covering mode comparison, XML round trips, properties forms, input property rules and mandatory
 * fields. Each snippet goes through read, which wraps it in a layout element and hands the opening
 * line and the rest of the reader to Layout.parseXML; refusal expects reading or check() to throw
 * and returns the message. SOURCE answers field values from the static VALUES map, which
 * anEmptyMandatoryInputIsNamed fills and which keeps its entries for the rest of the class.
 */
package mellevex.layout;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The layout engine: modes, reading and writing layouts, properties forms, the rules of the
 * inputs' properties and mandatory fields.
 */
public class LayoutTest
{
    /** The values of a study by field id, all editable. */
    private static final Map<String, String> VALUES = new HashMap<>();
    private static final LayoutDataSource SOURCE = new LayoutDataSource()
    {
        // An id absent from VALUES reads as the empty string, so a mandatory field counts as
        // missing until the test puts a value for it.
        public String getValue(FieldPointer field) { return VALUES.getOrDefault(field.m_sfieldID, ""); }
        public boolean isEditable(FieldPointer field) { return true; }
        public IMSession getSession() { return null; }
    };

    @BeforeClass
    public static void init() throws Exception
    {
        TestEnv.init();
    }

    private static Layout read(String... parts) throws Exception
    {
        // For read("<A/>") the reader holds "<layout>\n<A/>\n</layout>\n"; readLine consumes
        // "<layout>" as the tag, so parseXML continues with the children and the closing line.
        BufferedReader reader = new BufferedReader(new StringReader("<layout>\n" + String.join("\n", parts) + "\n</layout>\n"));
        Layout layout = new Layout();
        layout.parseXML(reader.readLine(), reader);
        return layout;
    }

    private static String refusal(String... parts)
    {
        try
        {
            read(parts).check();
            // fail throws an AssertionError, an Error that the catch below does not intercept, so
            // an accepted snippet fails the test; the return only satisfies the compiler.
            fail("accepted " + parts[0]);
            return null;
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    /** A part of the test with a text, a Boolean and a list property. */
    static class Part extends ChildlessLayoutPart
    {
        /**
         * The type of each default picks the form control: a String gives a text field, a Boolean
         * a checkbox and a List a select with its entries as options.
         */
        static final Map<String, Object> VALIDPROPS = Map.of("name", "x", "shown", Boolean.TRUE, "kind", List.of("a", "b"));

        Part() { super(null, VALIDPROPS); }
        public String generateXML(String indent) { return generateXML(indent, "part"); }
        public String getPropertiesForm(String formName, IMSession session) { return getPropertiesForm(formName, session, VALIDPROPS, List.of("name", "shown", "kind"), null); }
        public void parseXML(String tag, BufferedReader reader) throws IMException { parseXML(tag, reader, "part"); }
        public String getNonXmlEditingHtml(String width, OperatingMode mode, LayoutDataSource source, String formMode) { return ""; }
    }

    @Test
    public void modesEqualTheirSubModes()
    {
        // equals holds between a mode and its sub-modes in either direction, yet two sub-modes are
        // not equal to each other and PRINTING equals neither; equalsStrict needs the identical
        // mode.
        assertTrue(Macro.EDITING.equals(Macro.VIEWEREDITING) && Macro.BATCHAPPROVING.equals(Macro.EDITING));
        assertFalse(Macro.VIEWEREDITING.equals(Macro.BATCHAPPROVING) || Macro.PRINTING.equals(Macro.EDITING));
        assertFalse(Macro.EDITING.equalsStrict(Macro.VIEWEREDITING));
        assertTrue(Macro.VIEWEREDITING.equalsStrict(Macro.VIEWEREDITING));
    }

    @Test
    public void layoutIsReadWrittenAndReread() throws Exception
    {
        String xml = "<layout>\n  <CheckBoxInputMacro id=\"order\" content=\"study_ISOR\" refresh=\"a&quot;&lt;b\"/>\n"
                     + "  <MultiValueInputMacro id=\"m\" content=\"study_MODY\" range=\"FILE:\"/>\n</layout>\n";
        // The two splits pick out the two macro lines; read re-wraps them, so the output must
        // reproduce the two-space indent and re-escape the quote and less-than in refresh.
        Layout layout = read(xml.split("\n", 3)[1], xml.split("\n")[2]);
        assertEquals(xml, layout.generateXML(""));
        assertEquals("a\"<b", read(xml.split("\n")[1]).getDescendant("order").getProperty("refresh"));
        assertEquals("Unknown tag <Bogus>", refusal("<Bogus id=\"x\"/>"));
        Part part = new Part();
        try
        {
            // A null reader is enough for a single self-closing tag, and an attribute outside
            // VALIDPROPS is refused with the class name in the message.
            part.parseXML("<part name=\"n\" color=\"red\"/>", null);
            fail();
        }
        catch (IMException e)
        {
            assertEquals("Unknown property \"color\" in " + Part.class.getName(), e.getMessage());
        }
    }

    @Test
    public void propertiesFormOffersTextCheckboxAndSelect() throws Exception
    {
        Part part = new Part();
        part.parseXML("<part kind=\"b\" shown=\"false\"/>", null);
        String form = part.getPropertiesForm("f", null);
        assertTrue(form.contains("<INPUT type=text name=\"p_name\" value=\"x\">"));
        // shown=false leaves the box unchecked, and the hidden false field after it still submits
        // a value when the box is not ticked.
        assertTrue(form.contains("<INPUT type=checkbox name=\"p_shown\" value=true><INPUT type=hidden name=\"p_shown\" value=false>"));
        assertTrue(form.contains("<SELECT name=\"p_kind\"><OPTION>a</OPTION><OPTION selected>b</OPTION></SELECT>"));
    }

    @Test
    public void inputPropertiesAreChecked() throws Exception
    {
        Layout layout = read("<MultiValueInputMacro content=\"study_MODY\" range=\"FILE:\" valueseparator=\"%7C\" rows=\"2\"/>",
                             "<MultiValueInputMacro content=\"MODY\" range=\"DB:\" displayseparator=\",\" isunique=\"true\"/>");
        layout.check();
        String html = layout.getNonXmlEditingHtml("1", Macro.EDITING, SOURCE, null);
        assertTrue(html.contains("<textarea cols='35' rows='2' id='study_MODY_mviTxt'"));
        // The FILE: range yields the list file MODY.lst and the URL-encoded %7C arrives as |; the
        // second input, given no value separator, gets a backslash, written \\\\ here, plus its
        // own display separator and isunique.
        assertTrue(html.contains("registerMSH( \"study_MODY\", \"MODY.lst\", null, \"|\", \";\", false, 10);"));
        assertTrue(html.contains("registerMSH( \"_MODY\", null, \"_MODY_x\", \"\\\\\", \",\", true, 10);"));
        // A two-character separator is refused, as are a missing range on a multi-value input and
        // a missing content on a checkbox, whose message names the tag and id.
        assertTrue(refusal("<MultiValueInputMacro content=\"study_MODY\" range=\"FILE:\" valueseparator=\"ab\"/>").startsWith("Invalid value \"ab\""));
        assertTrue(refusal("<MultiValueInputMacro content=\"study_MODY\"/>").startsWith("The required property \"range\" is missing"));
        assertTrue(refusal("<CheckBoxInputMacro id=\"c\"/>").startsWith("Required property \"content\" missing in CheckBoxInputMacro c"));
    }

    @Test
    public void anEmptyMandatoryInputIsNamed() throws Exception
    {
        Layout layout = read("<CheckBoxInputMacro content=\"study_ISOR\" mandatory=\"true\"/>",
                             "<MultiValueInputMacro content=\"study_MODY\" range=\"FILE:\" mandatory=\"true\"/>");
        layout.check();
        // ISOR holding no counts as filled, so only MODY, which has no entry yet, is reported, by
        // its UI name rather than its id.
        VALUES.put("ISOR", "no");
        Validator validator = new Validator(SOURCE);
        layout.checkMandatory(validator);
        assertEquals(List.of(IMBaseFieldManager.staticGetUiName("MODY")), validator.getMissingFields());
        VALUES.put("MODY", "CT");
        // A fresh Validator is needed because the first one still lists MODY.
        validator = new Validator(SOURCE);
        layout.checkMandatory(validator);
        assertEquals(List.of(), validator.getMissingFields());
        // In PRINTING mode the stored checkbox text itself is printed as cell content, found at
        // index 3 of the split on opening and closing TD tags.
        assertEquals("no", layout.getNonXmlEditingHtml("1", Macro.PRINTING, SOURCE, null).split("</?TD>")[3]);
    }
}
