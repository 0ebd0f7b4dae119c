package pelvanex;

import java.util.HashSet;

import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

public class TwainSource {
	
	/** Имя источника изображений */
	private String m_ProductName;
	
	/** Семейство продуктов */
	private String m_ProductFamily;
	
	/** Производитель источника */
	private String m_Manufacturer;
	
	/** 
	 * Уникальный ключ (в бд позволяющий их уникально идентифицировать, 
	 * в дальнейшем любые их настройки будут сохраняться с этим ключем.)
	 */
	private Integer m_SourceIdKey;
	
	// Значения для различных настроек. К ним будет прибавляться ключ источника
	// изображений для того чтобы идентифицировать настройку и к какому источнику она относится.
	public static final int KEY_TWAIN_AUTO_IMPORT						= 1;
	public static final int KEY_TWAIN_AUTO_IMPORT_DIR					= 2;
	public static final int KEY_TWAIN_AUTO_IMPORT_ERROR_DIR				= 3;
	public static final int KEY_TWAIN_WAIT_FOR_CLOSE					= 4;
	public static final int KEY_TWAIN_PREFER_MEMXFER					= 5;
	public static final int KEY_TWAIN_SHOW_LAUNCH_DIALOG				= 6;
	public static final int KEY_TWAIN_SHOW_IMPORT_DIALOG				= 7;
	public static final int KEY_TWAIN_DEFAULT_TYPE						= 8;
	public static final int KEY_TWAIN_DEFAULT_ORIENTATION				= 9;
	public static final int KEY_TWAIN_SOURCE_PRODUCT					= 10;
	public static final int KEY_TWAIN_SOURCE_FAMILY						= 11;
	public static final int KEY_TWAIN_SOURCE_MANUFACTURER				= 12;
	public static final int KEY_TWAIN_SHOW_QUICK_LAUNCH_BUTTON			= 13;
	public static final int KEY_TWAIN_QUICK_LAUNCH_TEXT					= 14;
	public static final int KEY_TWAIN_QUICK_LAUNCH_TOOLTIP				= 15;
	public static final int KEY_TWAIN_QUICK_LAUNCH_ICON					= 16;
	public static final int KEY_TWAIN_QUICK_LAUNCH_ICON_S				= 17;
	public static final int KEY_TWAIN_QUICK_LAUNCH_ICON_H				= 18;
	public static final int KEY_TWAIN_USE_STUDY							= 19;
	
	/**
	 * Шаг между ключами источников: ключи источников идут с 1000 через этот шаг,
	 * настройки источника хранятся по ключу (ключ источника + ключ настройки).
	 */
	public static final int SETTINGS_KEY_RANGE	= 20;


	/**
	 * Создать источник и найти его существующий ключ в настройках.
	 * @param manufacturer
	 * @param productFamily
	 * @param productName
	 */
	public TwainSource(String manufacturer, String productFamily, String productName){
		m_Manufacturer 	= manufacturer;
		m_ProductFamily = productFamily;
		m_ProductName 	= productName;
		// May be null. The settings getters then return their defaults until getSourceIdKey()
		// assigns a key.
		m_SourceIdKey	= getExistingSourceIdKey();
	}
	
	/**
	 * Создать источник с заданным ключом.
	 * @param manufacturer
	 * @param productFamily
	 * @param productName
	 * @param sourceIdKey 
	 */
	public TwainSource(String manufacturer, String productFamily, String productName, int sourceIdKey){
		m_Manufacturer 	= manufacturer;
		m_ProductFamily = productFamily;
		m_ProductName 	= productName;
		m_SourceIdKey	= sourceIdKey;
	}
	
	/**
	 * Reads the value stored at source key + settingId. With no key assigned yet, returns def
	 * without reading the settings.
	 */
	public Integer getIntSetting(int settingId, int def) {
		if (m_SourceIdKey == null)
			return def;
		else
			return CLocalSettings.getIntVal(m_SourceIdKey + settingId, def);
	}
	
	public String getManufacturer() {
		return m_Manufacturer;
	}
	
	public String getProductFamily() {
		return m_ProductFamily;
	}
	
	public String getProductName() {
		return m_ProductName;
	}
	
	/**
	 * Получить ключ. Если его не существует, генерим.
	 * @return ключ
	 */
	public Integer getSourceIdKey() {
		// Assigns a key lazily, reusing a matching slot or taking a free one. Still null when all
		// nine slots belong to other sources.
		if (m_SourceIdKey == null)
			m_SourceIdKey = generateSourceIdKey();
		return m_SourceIdKey;
	}
	
	public String getStringSetting(int settingId, String def) {
		if (m_SourceIdKey == null)
			return def;
		else
			return CLocalSettings.getStringVal(m_SourceIdKey + settingId, def);
	}
	
	public void setManufacturer(String manufacturer) {
		m_Manufacturer = manufacturer;
	}
	
	public void setProductFamily(String productFamily) {
		m_ProductFamily = productFamily;
	}
	
	public void setProductName(String productName) {
		m_ProductName = productName;
	}
	
	/**
	 * The "name, family, manufacturer" text is the value matched against the slot key. Changing
	 * this format stops existing slots from matching.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(m_ProductName);
		sb.append(", ");
		sb.append(m_ProductFamily);
		sb.append(", ");
		sb.append(m_Manufacturer);
		
		return sb.toString();
	}
	
	private Integer generateSourceIdKey() {
		
		Integer retVal = null;
		
		// Если источник уже записан, берём его ключ, иначе - свободный слот.
		for (int i = 1000; i < 1180; i += SETTINGS_KEY_RANGE) {
			LocalSetting ls = CLocalSettings.getSetting(i);
			if (ls == null || ls.getStringValue() == null) {
				retVal = i;
			}
			else if (ls.getStringValue().equals(this.toString())) {
				retVal = i;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Получить ключ для существующего источника.
	 * @return Integer ключ, либо null, если источник не существует.
	 */
	private Integer getExistingSourceIdKey() {
		
		Integer retVal = null;
		
		// Same nine slots as generateSourceIdKey, but only an exact toString() match counts. Empty
		// slots are ignored, so the result is null until the source has been written to the
		// settings.
		for (int i = 1000; i < 1180; i += SETTINGS_KEY_RANGE) {
			LocalSetting ls = CLocalSettings.getSetting(i);
			if (ls != null && ls.getStringValue() != null && ls.getStringValue().equals(this.toString())) {
				retVal = i;
				break;
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Uses the same three fields as equals(), and not the key. Two objects for the same device
	 * therefore collapse to one entry in a HashSet.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_Manufacturer == null) ? 0 : m_Manufacturer.hashCode());
		result = prime * result + ((m_ProductFamily == null) ? 0 : m_ProductFamily.hashCode());
		result = prime * result + ((m_ProductName == null) ? 0 : m_ProductName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TwainSource other = (TwainSource) obj;
		if (m_Manufacturer == null) {
			if (other.m_Manufacturer != null)
				return false;
		} else if (!m_Manufacturer.equals(other.m_Manufacturer))
			return false;
		if (m_ProductFamily == null) {
			if (other.m_ProductFamily != null)
				return false;
		} else if (!m_ProductFamily.equals(other.m_ProductFamily))
			return false;
		if (m_ProductName == null) {
			if (other.m_ProductName != null)
				return false;
		} else if (!m_ProductName.equals(other.m_ProductName))
			return false;
		return true;
	}

	/**
	 * Вернуть множество известных источников (из настроек)
	 * @return
	 */
	public static HashSet<TwainSource> getTwainSourcesFromDb() {
		HashSet<TwainSource> retVal = new HashSet<TwainSource>();
		
		for (int i = 1000; i < 1180; i += SETTINGS_KEY_RANGE) {
			LocalSetting ls = CLocalSettings.getSetting(i);
			if (ls != null && ls.getStringValue() != null) {
				// Шаг 1. Проверка на то что прочитано из настроек - мало ли.
				String manufacturer = CLocalSettings.getStringVal(i + KEY_TWAIN_SOURCE_MANUFACTURER, "");
				String family 		= CLocalSettings.getStringVal(i + KEY_TWAIN_SOURCE_FAMILY, 		"");
				String name 		= CLocalSettings.getStringVal(i + KEY_TWAIN_SOURCE_PRODUCT, 	"");
				// The slot key holds the identifying text, while the three parts are read from
				// slot + 10, 11 and 12.
				if (name != null && family != null && manufacturer != null) {
					// The slot index is passed in as the key, so no settings lookup is done per
					// source.
					TwainSource s = new TwainSource(manufacturer, family, name, i);
					retVal.add(s);
				}
			}
		}
		
		return retVal;
	}
}
