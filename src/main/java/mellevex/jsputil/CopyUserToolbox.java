package mellevex.jsputil;

import mellevex.util.Helper;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Helpers for copying a user's settings to other users.
 */
public class CopyUserToolbox {

    /**
     * Parses the print layouts of a profile (a &lt;PT&gt; document).
     *
     * @param parser the builder to use, or null for a new one
     * @return the document, or null for null or text that is no XML
     */
    public static Document parsePrintLayouts(String text, DocumentBuilder parser) {
        if (text == null) {
            return null;
        }
        try {
            if (parser == null) {
                parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            }
            return parser.parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            Helper.DEBUG("CopyUserToolbox", "print layouts not parsed: " + e);
            return null;
        }
    }

    /**
     * @return the text of the print layouts document, without XML declaration
     */
    public static String printLayoutsDOM2Str(Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            Helper.defaultCatch(e);
            return null;
        }
    }
}
