package mellevex.layout.datasource.pointer;

/**
 * A field pointer for one instance of the field.
 */
public class FieldInstancePointer extends FieldPointer {

	private final String m_sinstance;

	public FieldInstancePointer(FieldPointer pointer, String instance) {
		super(pointer);
		m_sinstance = instance;
	}

	/** The input name: table, field id and instance, joined by underscores. */
	public String composeFormInputName() {
		return m_stable + "_" + m_sfieldID + "_" + m_sinstance;
	}
}
