package mellevex.layout;

/**
 * A mode a layout is shown in. A mode may be a sub-mode of another: equals holds for the same
 * mode or one a sub-mode of the other, equalsStrict for the same mode only.
 */
public class OperatingMode {

	private final String m_name;
	private final OperatingMode m_parent;

	public OperatingMode(String name, OperatingMode parent) {
		m_name = name;
		m_parent = parent;
	}

	public boolean equalsStrict(OperatingMode mode) {
		return this == mode;
	}

	public boolean equals(Object o) {
		return o instanceof OperatingMode && (isUnder((OperatingMode) o) || ((OperatingMode) o).isUnder(this));
	}

	public int hashCode() {
		return m_parent == null ? m_name.hashCode() : m_parent.hashCode();
	}

	private boolean isUnder(OperatingMode mode) {
		for (OperatingMode m = this; m != null; m = m.m_parent) {
			if (m == mode) return true;
		}
		return false;
	}

	public String toString() {
		return m_name;
	}
}
