package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class extends java.util.Properties.
 *
 * It improves the way how line breaks are handled, since the originial
 * java.util.Properties class is a bit too inflexible. Especially, if you
 * only use line breaks, without escaping them, the Properties loader
 * cuts of anything from the first line break on.
 */
public class IMProperties extends java.util.Properties {

    /* *****************
     * Stuff for debugging
     * *********************************************************************** */
    protected void debug(String info) {
        IMEnv.debugLog("IMProperties: " + info);
    }

    /* *****************
     * Member variables
     * *********************************************************************** */
    static final long serialVersionUID = 0L;
/**
     * Existing parsing modes for the recLoad method. The primary mechanism is the
     * IMLoad method (which equals <code>IMProperties.DEFMODE_IMPB</code>). Another
     * parsing mechanism supports the so-called "Java Default Format" (which equals
     * <code>IMProperties.DEFMODE_JAVA</code>).
     * The "Java Default Format" allows to have comments in the file, which start
     * with a '#' sign, but the default java.util.Properties mechanism does not
     * support escaping of comments. Thereby this mode is somehow limited, since
     * to store escape characters '\' in a classical property file, it is necessary
     * to escape these characters '\' themselves.
     */
    public static final int DEFMODE_IMPB       = 0;

    /**
     * Parsing mode for the recLoad method. This parsing mechanism supports the
     * so-called "Java Default Format" (which equals <code>IMProperties.DEFMODE_JAVA</code>).
     * The "Java Default Format" allows to have comments in the file, which start
     * with a '#' sign, but the default java.util.Properties mechanism does not
     * support escaping of comments. Thereby this mode is somehow limited, since
     * to store escape characters '\' in a classical property file, it is necessary
     * to escape these characters '\' themselves.
     */
    public static final int DEFMODE_JAVA       = 1;

    /**
     * Parsing mode for the recLoad method. The file is read in the "Java Default
     * Format", but values may additionally be surrounded with quotes or single
     * quotes. Surrounding quotes are only stripped if they are either both
     * quotes or both single quotes.
     */
    public static final int DEFMODE_JAVA_QUOTES = 2;

    // Used when saving. Range of characters that may serve as value separators
    private static final int DELIMITER_FIRST = 0x21;
    private static final int DELIMITER_LAST = 0x40;
    private static final int DELIMITER_NUM = 0x20;

    // Used when loading. Tells wheter we loaded from filestream or not.
    // It *should* be a local variable, but we want to avoid passing around
    // too many variables (if, at all, possible due how delegation works)
    boolean m_isReadFromFile = false;

    /**
     * By default, the generic IMPB header is used on #recSave() and #recWrite()
     */
    boolean useGenericHeader = true;

    private static final String UTF8_HEADER = "# ENCODING=UTF-8";

    /* *****************
     * Constructors
     * *********************************************************************** */

    /**
     * <code>Properties</code> constructor
     *
     * Creates an empty property list with no default values.
     * @see java.util.Properties#Properties()
     */
    public IMProperties() {
        super();
    }

    /**
     * <code>Properties</code> constructor
     *
     * @see java.util.Properties#Properties(Properties)
     */
    public IMProperties(Properties defaults) {
        super(defaults);
    }

    /**
     * Allows custom setting if the generic IMPB header should
     * be added to the properties file (typically a warning, that
     * this file has been generated and mustn't be edited at all).
     * @param generic Set to <code>true</code> if the generic header
     * should be included
     */
    public void setUseGenericHeader(boolean generic) {
        useGenericHeader = generic;
    }

    /* *****************
     * Instance methods
     * *********************************************************************** */

    /**
     * IMPB extended recLoad method
     * Load a property list from an <code>InputStream</code> instance.
     *
     * The first character after the '=' defines the separator that encloses
     * the value.
     *
     * @param is input stream to read from
     * @see java.util.Properties
     */
    public void recLoad(InputStream is) {
        recLoad(is, DEFMODE_IMPB);
    }

    /**
     * IMPB extended recLoad method
     * Load a property list from an <code>InputStream</code> instance.
     *
     * In IMPB mode the first character after the '=' defines the separator
     * that encloses the value.
     *
     * @param is input stream to read from
     * @param mode the parsing <code>mode</code> (e.g. <code>DEFMODE_JAVA</code> or
     *        <code>DEFMODE_IMPB</code>)
     * @see java.util.Properties
     */
    public void recLoad(InputStream is, int mode) {
        try {
            if (mode == DEFMODE_JAVA) {
                super.load(is);
            } else if (mode == DEFMODE_JAVA_QUOTES) {
                super.load(is);
                // Strip quotes and single quotes
                Enumeration enumer = propertyNames();
                while (enumer.hasMoreElements()) {
                    String key = (String) enumer.nextElement();
                    String value = getProperty(key);
                    if (
                            null == value || value.length() < 2) {
                        continue;
                    }

                    if ((value.startsWith("\"") && value.endsWith("\""))
                            || (value.startsWith("'") && value.endsWith("'"))) {
                        setProperty(key, value.substring(1, value.length() - 1));
                    }

                }
            } else {
                IMLoad(is);
            }
        } catch (IOException e) {
            debug("IOException " + e.getMessage());
        }
    }

    /**
     * IMPB extended recRead method
     * Read property list from a file.
     * It takes care that the content is loaded as ISO-8859-1 unless (!) the
     * first line is the exact char sequence "<code>{@value #UTF8_HEADER}</code>".
     * If so, UTF-8 is used. In all other cases, ISO-8859-1 is used.
     *
     * @return successful operation or not
     * @param filename name of the file to read from
     * @param mode the parsing <code>mode</code> (e.g. <code>DEFMODE_JAVA</code> or
     *        <code>DEFMODE_IMPB</code>)
     * @see #recLoad
     */
    public boolean recReadEx(String filename, int mode) {
        m_isReadFromFile = true;
        FileInputStream fs;
        try {
            fs = new FileInputStream(filename);
            recLoad(fs, mode);
            fs.close();
        } catch (FileNotFoundException e) {
            // Just ignore not existing files
            return false;
        } catch (IOException e) {
            debug("IOException " + e.getMessage());
            return false;
        } finally {
            m_isReadFromFile = false;
        }
        return true;
    }

    /**
     * IMPB extended recRead method
     * Read property list from a file.
     * @param filename name of the file to read from
     * @see #recLoad
     * @return successful operation or not
     */
    public boolean recReadEx(String filename) {
        return recReadEx(filename, DEFMODE_IMPB);
    }

    /**
     * IMPB extended recRead method
     * Read property list from a file.
     * Ignores all possible errors and also does not return success information.
     * @param filename name of the file to read from
     * @see #recLoad
     * @see #recReadEx(String, int)
     * @param mode the parsing <code>mode</code> (e.g. <code>DEFMODE_JAVA</code> or
     *        <code>DEFMODE_IMPB</code>)
     */
    public void recRead(String filename, int mode) {
        recReadEx(filename, mode);
    }

    /**
     * IMPB extended recRead method
     * Read property list from a file.
     * Ignores all possible errors and also does not return success information.
     * @param filename name of the file to read from
     * @see #recLoad
     * @see #recReadEx(String)
     */
    public void recRead(String filename) {
        recReadEx(filename, DEFMODE_IMPB);
    }

    /* *****************
     * Private/static methods
     * *********************************************************************** */

    private void IMLoad(InputStream p_inputStream) throws IOException {
        char c;
        int iRes = -1;
        final int LOOKING_FOR_KEY = 0;
        final int READING_KEY = 1;
        final int LOOKING_FOR_VALUE_SEPARATOR = 2;
        final int READING_VALUE = 3;
        final int IN_COMMENT = 4;
        int state = LOOKING_FOR_KEY;
        StringBuffer currentKey = new StringBuffer();
        StringBuffer currentValue = new StringBuffer();
        char valueSeparator = '"';
        BufferedInputStream bis = new BufferedInputStream(p_inputStream);

        char[] inputBuffer = new char[2048];
        InputStreamReader reader = null;
        if (m_isReadFromFile) {
            bis.mark(bis.available());
            BufferedReader br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
            String firstLine = br.readLine();
            bis.reset();

            if (UTF8_HEADER.equals(firstLine)) {
                reader = new InputStreamReader(bis, "UTF-8");
            } else {
                reader = new InputStreamReader(bis, "ISO-8859-1");
            }

        } else {
            reader = new InputStreamReader(bis);
        }

        while (-1 != (iRes = reader.read(inputBuffer))) {
            for (int i = 0; i < iRes; i++) {
                c = inputBuffer[i];
                switch (state) {

                    case LOOKING_FOR_KEY: {
                        if (c == '#') {
                            state = IN_COMMENT;
                        } else if (!Character.isWhitespace(c)) {
                            state = READING_KEY;
                            i--;
                        }
                        break;
                    }
                    case READING_KEY: {
                        if (c == '=') {
                            state = LOOKING_FOR_VALUE_SEPARATOR;
                        } else {
                            currentKey.append(c);
                        }
                        break;
                    }
                    case LOOKING_FOR_VALUE_SEPARATOR: {
                        valueSeparator = c;
                        state = READING_VALUE;
                        break;
                    }
                    case READING_VALUE: {
                        if (c == valueSeparator) {
                            setProperty(currentKey.toString(), currentValue.toString());
                            currentKey.delete(0, currentKey.length());
                            currentValue.delete(0, currentValue.length());
                            state = IN_COMMENT;
                        } else {
                            currentValue.append(c);
                        }
                        break;
                    }
                    case IN_COMMENT: {
                        if (c == '\n') {
                            state = LOOKING_FOR_KEY;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finds a separator for the values that are to be saved.
     * A "separator" is a character that's not used in the value that we want to save.
     * We check for all characters within an ASCII range and return the first one
     * that occurs not within a value.
     * @return the first character that is not used within <code>s</code>
     */
    private static char findSeparator(String s) {
        char c = '\0';         // The separator
        int i;                 // Main loop

        int[] charUsed = new int[DELIMITER_NUM];
        for (i = 0; i < DELIMITER_NUM; i++) {
            charUsed[i] = 0;
        }

        // Tag all characters within the range [DELIMITER_FIRST, DELIMITER_LAST]
        for (i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c >= DELIMITER_FIRST && c <= DELIMITER_LAST) {
                charUsed [ c - DELIMITER_FIRST ] = 1;
            }
        }

        // Check for two separators, which are used most
        if (charUsed[ 34 - DELIMITER_FIRST ] == 0) // "
        {
            return '"';
        } else if (charUsed[ 39 - DELIMITER_FIRST ] == 0) // '
        {
            return '\'';
        }

        // Check if any of the reserved characters can be used
        for (i = 0; i < DELIMITER_NUM && charUsed[i] == 1; i++) {
            ;
        }
        if (i < DELIMITER_NUM) {
            return (char) (i + DELIMITER_FIRST);
        }

        // Well, otherwise not. Return 0.
        return (char) 0x00;
    }

    /**
     * Save a property list to an <code>OutputStream</code> instance.
     * <p>
     * Each value is enclosed in a separator character that does not occur in
     * the value itself; ' or " are preferred.
     *
     * @param pos output stream to write to
     * @param header String to put in as the header of the property file. May be
     * <code>null</code>, if you don't want to have a header.
     */
    public void IMSave(OutputStream pos,
                              String header) throws IOException {
        IMSave(pos, header, true);
    }

    /**
     * Save a property list to an <code>OutputStream</code> instance.
     * <p>
     * Each value is enclosed in a separator character that does not occur in
     * the value itself; ' or " are preferred.
     *
     * @param pos output stream to write to
     * @param header String to put in as the header of the property file. May be
     * <code>null</code>, if you don't want to have a header.
     * @param includeUTF8Header if true, the UTF-8 header is written into the
     *        properties file.
     */
    public void IMSave(OutputStream pos,
                              String header, boolean includeUTF8Header) throws IOException {
        OutputStreamWriter os = new OutputStreamWriter(pos, "UTF-8");
        String element;

        if (includeUTF8Header) {
            os.write(UTF8_HEADER + "\n");
        }

        // Save header string if there is one
        if (header != null) {
            os.write(header);
            os.write('\n');
            os.flush();
        }

        // Save all elements line by line
        Enumeration elements = propertyNames();
        while (elements.hasMoreElements()) {
            String key = (String)elements.nextElement();
            element = getProperty(key);
            char separator = findSeparator(element);

            // Write our property line
            os.write(key);
            os.write('=');
            os.write(separator);
            os.write(element);
            os.write(separator);
            os.write('\n');
            os.flush();
        }
        os.flush();
    }


    /**
     * Save this property list into an output stream.
     *
     * @param pos output stream to write to. This stream is <i>not</i> closed,
     * you must manually close it when you're finished.
     * @param header String to put in as the header of the property file. May be
     * <code>null</code>, if you don't want to have a header.
     */
    public void recSave(OutputStream pos, String header) {
        String completeHeader = (useGenericHeader ? "# THIS IS A GENERATED FILE. DO NOT EDIT !!!\n" : "");
        if (header != null) {
            completeHeader += header;
        }

        try {
            IMSave(pos, completeHeader);
        } catch (IOException e) {
            debug("IOException " + e.getMessage());
        }
    }

    /**
     * Save this property list into an output stream.
     * <p>
     * This method is the same as {@link #IMSave Properties.save} except that
     * it creates the file with a header
     *
     * @param pos output stream to write to
     */
    public void recSave(OutputStream pos) {
        recSave(pos, null);
    }

    /**
     * Save this property list into a file.
     * <p>
     * This method is the same as {@link #IMSave Properties.save} except that
     * it creates the file with a header
     *
     * @param filename Name of the file
     * @param header String to put in as the header of the property file. May be
     * <code>null</code>, if you don't want to have a header.
     */
    public void recWrite(String filename, String header)  {
        File parent = (new File(filename)).getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        FileOutputStream fs;
        try {
            fs = new FileOutputStream(filename);
            recSave(fs, header);
            fs.close();
        } catch (FileNotFoundException e) {
            Helper.DEBUG("IMProperties:recWrite", Helper.throwable2String(e));
        } catch (IOException e) {
            Helper.DEBUG("IMProperties:recWrite", Helper.throwable2String(e));
        }
    }


    /**
     * Save this property list into a file.
     * <p>
     * This method is the same as {@link #IMSave Properties.save} except that
     * it creates the file with a header
     *
     * @param filename Name of the file
     */
    public void recWrite(String filename)  {
        recWrite(filename, null);
    }

    /**
     * Converts a \n separated string into an array of strings. 
     * @param input String to seperate into tokens
     * @return array of strings, one string per token in string
     */
    public static String[] tokenize(String input) {
        return tokenize(input, "\n");
    }

    /**
     * Converts a seperatedBy separated string into an array of strings.
     * Also removes \r when last character.
     * @param input String to seperate into tokens
     * @param seperatedBy delimiter
     * @return array of strings, one string per token in string
     */
    public static String[] tokenize(String input, String seperatedBy) {
        StringTokenizer st = new StringTokenizer(input, seperatedBy);
        List<String> values = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.endsWith("\r")) {
                token = token.substring(0, token.length() - 1);
            }
            values.add(token);
        }

        return values.toArray(new String[]{});
    }

    /**
     * Converts array of strings to a \n seperated string
     * @param input array of strings to combine to one string
     * @return string with \n as seperators
     */
    public static String assemble(String[] input) {
        return assemble(input, "\n");
    }

    /**
     * Converts array of strings to a joinedBy seperated string
     * @param input array of strings to combine to one string
     * @param joinedBy delimiter
     * @return string with joinedBy seperators
     */
    public static String assemble(String[] input, String joinedBy) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < input.length; i++) {
            buffer.append(joinedBy + input[i]);
        }
        String output = buffer.toString();
        if (buffer.length() > 0) {
            output = buffer.substring(joinedBy.length());
        }

        return output;
    }

    /**
     * Returns the value of a property
     *
     * @return Value of the property
     */
    public static String readValueFromFile(String filename,
                                           String property) {
        return readValueFromFile(filename, property, DEFMODE_IMPB);
    }

    /**
     * Returns the value of a property in a specific mode. Possible modes are
     * DEFMODE_IMPB, DEFMODE_JAVA and DEFMODE_JAVA_QUOTES
     *
     * @return Value of the property
     */
    public static String readValueFromFile(String filename,
                                           String property, int mode) {
        return readValueFromFile(filename, property, mode, "");
    }

    /**
     * Returns the value of a property
     *
     * @return Value of the property
     */
    public static String readValueFromFile(String filename,
                                           String property, String defaultValue) {
        return readValueFromFile(filename, property, DEFMODE_IMPB, defaultValue);
    }

    /**
     * Returns the value of a property in a specific mode. Possible modes are
     * DEFMODE_IMPB, DEFMODE_JAVA and DEFMODE_JAVA_QUOTES
     *
     * @return Value of the property
     */
    public static String readValueFromFile(String filename,
                                           String property, int mode, String defaultValue) {
        IMProperties iProps = new IMProperties();
        iProps.recRead(filename, mode);
        return iProps.getProperty(property, defaultValue);
    }

    /**
     * Returns the value of a property as an array. Each line of the file
     * gets a field in the array
     *
     * @return Value of the property
     */
    public static String[] readValuesFromFile(String filename, String property) {
        return readValuesFromFile(filename, property, DEFMODE_IMPB);
    }

    /**
     * Returns multiple values of a property in a specific mode. Possible modes are
     * DEFMODE_IMPB, DEFMODE_JAVA and DEFMODE_JAVA_QUOTES
     *
     * @return Value of the property
     */
    public static String[] readValuesFromFile(String filename, String property, int mode) {
        return tokenize(readValueFromFile(filename, property, mode));
    }

    /**
     * Returns the values of a property as an array. Each line of the file
     * is a field in the array. If the property doesn't exist, a default
     * value is used
     *
     * @return Value of the property
     */
    public static String[] readValuesFromFile(String filename, String property,
                                              String[] defaultValues) {
        return readValuesFromFile(filename, property, DEFMODE_IMPB, defaultValues);
    }


    /**
     * Returns the values of a property in a specific mode as an array. Each line of the file
     * is a field in the array. If the property doesn't exist, a default
     * value is used
     *
     * @return Value of the property
     */
    public static String[] readValuesFromFile(String filename,
                                              String property, int mode, String[] defaultValues) {
        return tokenize(readValueFromFile(filename, property, mode, assemble(defaultValues)));
    }

    /**
     * Sets the value for a property
     */
    public static void setValueInFile(String filename,
                                      String property, String value) {
        setValueInFile(filename, property, value, true);
    }

    /**
     * Sets the value for a property
     */
    public static void setValueInFile(String filename, String property,
                                      String value, boolean isHeaderInFile) {
        IMProperties iProps = new IMProperties();
        iProps.recRead(filename);
        iProps.setProperty(property, value);
        iProps.setUseGenericHeader(isHeaderInFile);
        iProps.recWrite(filename);
    }

    public void setValues(String property, String[] inputValues) {
        setProperty(property, assemble(inputValues));
    }

    /**
     * Sets the value for a property with an array. Each value will be
     * a line in the file
     */
    public static void setValuesInFile(String filename, String property,
                                       String[] inputValues) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < inputValues.length; i++) {
            buffer.append("\n" + inputValues[i]);
        }
        String newValue = buffer.toString();
        if (buffer.length() > 0) {
            newValue = buffer.substring(1);
        }

        IMProperties iProps = new IMProperties();
        iProps.recRead(filename);
        iProps.setProperty(property, newValue);
        iProps.recWrite(filename);
    }

    /**
     * Removes a property from the file
     */
    public static void removeValueFromFile(String filename, String property) {
        IMProperties iProps = new IMProperties();
        iProps.recRead(filename);

        iProps.remove(property);
        iProps.recWrite(filename);
    }

    /**
     * Returns a Java Set with all tokens for <code>key</code>
     * @param key Key to request all tokens for
     * @return Java Set which holds all tokens
     */
    public Set<String> getValueSet(String key) {
        Set set = new HashSet();

        String value = getProperty(key);
        if (value == null) {
            return set;
        }

        set.addAll(Arrays.asList(tokenize(value)));

        return set;
    }

    /**
     * Returns all tokens for <code>key</code>
     * @param key Key to request all tokens for
     * @return String array which holds all tokens
     */
    public String[] getValues(String key) {
        return containsKey(key) ? tokenize(getProperty(key)) : null;
    }

    @Override
    public String toString() {
        String result = super.toString() + ":";
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            result += "\n  " + key + " -> " + getProperty(key);
        }

        return result;
    }
}
