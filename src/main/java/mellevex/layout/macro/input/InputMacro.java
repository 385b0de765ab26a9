package mellevex.layout.macro.input;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * A macro showing and editing the value of one field.
 */
public abstract class InputMacro extends Macro {

	public InputMacro(LayoutPart part) {
		super(part);
	}

	protected abstract String getFieldName();

	protected abstract String getValue(LayoutDataSource source);

	/** The id of the element to get the focus, or null. */
	public abstract String getFocusID(DBLayoutDataSource source);

	public abstract FieldPointer getFieldPointer();

	/** The name the page shows beside the input. */
	public String getLabel() {
		return getFieldName();
	}

	protected String getFieldUIName(String colid) {
		return IMBaseFieldManager.staticGetUiName(colid);
	}

	/** With mandatory="true", an empty value names the field to the validator. */
	public void checkMandatory(Validator validator) {
		if ("true".equals(getProperty("mandatory"))) {
			String value = getValue(validator.getDataSource());
			if (value == null || value.length() == 0) {
				validator.addMissingField(getFieldName());
			}
		}
	}
}
