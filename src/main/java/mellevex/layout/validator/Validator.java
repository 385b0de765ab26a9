package mellevex.layout.validator;

import mellevex.layout.datasource.LayoutDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the names of the mandatory fields that have no value in a data source.
 */
public class Validator {

	private final LayoutDataSource m_source;
	private final List<String> m_missing = new ArrayList<String>();

	public Validator(LayoutDataSource source) {
		m_source = source;
	}

	public LayoutDataSource getDataSource() {
		return m_source;
	}

	public void addMissingField(String name) {
		m_missing.add(name);
	}

	public List<String> getMissingFields() {
		return m_missing;
	}
}
