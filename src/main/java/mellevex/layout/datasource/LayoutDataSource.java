package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * The values a layout shows and edits.
 */
public abstract class LayoutDataSource
{
    /** The value of a field; empty when it has none. */
    public abstract String getValue(FieldPointer field);

    public abstract boolean isEditable(FieldPointer field);

    public abstract IMSession getSession();

    /** The name of a field's form input: table and field id, joined by an underscore. */
    public String getFormInputName(FieldPointer field)
    {
        return field.m_stable + "_" + field.m_sfieldID;
    }
}
