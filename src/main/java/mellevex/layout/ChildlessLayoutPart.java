package mellevex.layout;

import mellevex.exception.IMException;

import java.util.Map;

/**
 * A layout part holding no other parts, and only the properties it names with their defaults.
 */
public abstract class ChildlessLayoutPart extends LayoutPart {

	/** The properties this part may hold, with their defaults; null allows any. */
	private final Map<String, Object> m_validProps;

	public ChildlessLayoutPart(LayoutPart parent, Map<String, Object> validProps) {
		super(parent);
		m_validProps = validProps;
	}

	protected void checkPropertyName(String name) throws IMException {
		if (m_validProps != null && !m_validProps.containsKey(name)) {
			throw new IMException("Unknown property \"" + name + "\" in " + getClass().getName());
		}
	}
}
