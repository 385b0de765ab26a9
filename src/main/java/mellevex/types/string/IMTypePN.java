/*
 * Turns DICOM person names into display text: displayText hands every value to
 * displayOrdinaryText, which keeps the family name and appends the given and middle names,
 * dropping prefix and suffix.
 */
package mellevex.types.string;

import mellevex.types.IMType;

/**
 * A DICOM person name, family^given^middle^prefix^suffix, shown as "family, given middle".
 */
public class IMTypePN extends IMType
{
    public static String displayOrdinaryText(String value)
    {
        if (value == null || value.indexOf('^') < 0)
        {
            return value;
        }
        String[] parts = value.split("\\^");
        // Math.min keeps short names in range: "Doe^John^Q^Dr" gives "John Q", so "Doe, John Q";
        // "Doe^" splits to just "Doe", leaving rest empty.
        String rest = String.join(" ", java.util.Arrays.copyOfRange(parts, 1, Math.min(parts.length, 3))).trim();
        return rest.length() == 0 ? parts[0] : parts[0] + ", " + rest;
    }

    public String displayText(String value)
    {
        return displayOrdinaryText(value);
    }
}
