package mellevex.imtables;

/**
 * Gives the value of a field by its field id.
 */
public interface FieldValueProvider
{
    /** The value of a field, or null when there is none. */
    String getValue(String colid);
}
