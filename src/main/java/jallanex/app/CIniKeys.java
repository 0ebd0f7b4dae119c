/*
 * Supplies six fixed key strings through package-private getters, one per field, so callers in the
 * same package share one spelling of each key.
 */
package jallanex.app;

public class CIniKeys {
	private final String m_szKeyAutolevel =		"AutoLevelsEnabled";
	private final String m_szKeyClipLow =		"ClipLowPct";
	private final String m_szKeyClipHigh =		"ClipHighPct";
	private final String m_szKeyGamma =			"Gamma";
	private final String m_szKeyLogFilter =		"LogFilter";
	private final String m_szKeyLogarithm =		"UseLogarithm";

	String getKeyAutolevels() {
		return m_szKeyAutolevel;
	}
	String getKeyClipLow() {
		return m_szKeyClipLow;
	}
	String getKeyClipHigh() {
		return m_szKeyClipHigh;
	}
	String getKeyGamma() {
		return m_szKeyGamma;
	}
	String getKeyLogFilter() {
		return m_szKeyLogFilter;
	}
	String getKeyUseLogarithm() {
		return m_szKeyLogarithm;
	}

	/**
	 * Only constructs an instance and discards it; it reads no arguments and produces no output.
	 */
	public static void main(String[] args) {
		new CIniKeys();
	}
}
