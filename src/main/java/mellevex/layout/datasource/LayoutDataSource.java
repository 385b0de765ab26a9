package mellevex.layout.datasource;

/**
 * The values a layout shows and edits.
 */
public abstract class LayoutDataSource
{
}
