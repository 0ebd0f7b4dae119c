/*
 * Defines a closed set of material group codes 0 to 89 as single instances of an EnumeratedType
 * subclass. Most of the codes are known only by number and a handful by name. Static fields are
 * built in declaration order, so the range markers FIRST and END can refer to constants declared
 * above them. The static fromInt and fromString helpers pass a code or a name, together with this
 * class's token, to the shared EnumeratedType lookup and cast the answer back, which is how stored
 * values become these instances again.
 */
package sytavio.enums;

/**
 * MaterialGroupType Enumeration
 */
public final class MaterialGroupType extends EnumeratedType {
	/**
	 * Serialization version tag; changing it makes instances written under the current value
	 * unreadable by standard Java deserialization.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Code 0 stands outside the marked range: FIRST points at X1 rather than at this constant, so
	 * a range that begins at FIRST leaves NONE out.
	 */
	public static final MaterialGroupType NONE = new MaterialGroupType(0);
    public static final MaterialGroupType X1 = new MaterialGroupType(1);
	public static final MaterialGroupType X2 = new MaterialGroupType(2);
	public static final MaterialGroupType X3 = new MaterialGroupType(3);
	public static final MaterialGroupType FILLING_GLASS_IONOMER = new MaterialGroupType(4);
	public static final MaterialGroupType X5 = new MaterialGroupType(5);
	public static final MaterialGroupType FILLING_AMALGAM = new MaterialGroupType(6);
	public static final MaterialGroupType FILLING_COMPOSITE = new MaterialGroupType(7);
	public static final MaterialGroupType X8 = new MaterialGroupType(8);
	public static final MaterialGroupType X9 = new MaterialGroupType(9);
	public static final MaterialGroupType X10 = new MaterialGroupType(10);
	public static final MaterialGroupType X11 = new MaterialGroupType(11);
	public static final MaterialGroupType X12 = new MaterialGroupType(12);
	public static final MaterialGroupType X13 = new MaterialGroupType(13);
	public static final MaterialGroupType X14 = new MaterialGroupType(14);
	public static final MaterialGroupType X15 = new MaterialGroupType(15);
	public static final MaterialGroupType X16 = new MaterialGroupType(16);
	public static final MaterialGroupType X17 = new MaterialGroupType(17);
	public static final MaterialGroupType X18 = new MaterialGroupType(18);
	public static final MaterialGroupType X19 = new MaterialGroupType(19);
	public static final MaterialGroupType X20 = new MaterialGroupType(20);
	public static final MaterialGroupType X21 = new MaterialGroupType(21);
	public static final MaterialGroupType X22 = new MaterialGroupType(22);
	public static final MaterialGroupType FILLING_BASE_FILLING = new MaterialGroupType(23);
	public static final MaterialGroupType X24 = new MaterialGroupType(24);
	public static final MaterialGroupType X25 = new MaterialGroupType(25);
	public static final MaterialGroupType X26 = new MaterialGroupType(26);
	public static final MaterialGroupType X27 = new MaterialGroupType(27);
	public static final MaterialGroupType X28 = new MaterialGroupType(28);
	public static final MaterialGroupType FILLING_TEMPORARY = new MaterialGroupType(29);
	public static final MaterialGroupType X30 = new MaterialGroupType(30);
	public static final MaterialGroupType X31 = new MaterialGroupType(31);
	public static final MaterialGroupType X32 = new MaterialGroupType(32);
	public static final MaterialGroupType X33 = new MaterialGroupType(33);
	public static final MaterialGroupType X34 = new MaterialGroupType(34);
	public static final MaterialGroupType X35 = new MaterialGroupType(35);
	public static final MaterialGroupType X36 = new MaterialGroupType(36);
	public static final MaterialGroupType X37 = new MaterialGroupType(37);
	public static final MaterialGroupType X38 = new MaterialGroupType(38);
	public static final MaterialGroupType X39 = new MaterialGroupType(39);
	public static final MaterialGroupType X40 = new MaterialGroupType(40);
	public static final MaterialGroupType X41 = new MaterialGroupType(41);
	public static final MaterialGroupType X42 = new MaterialGroupType(42);
	public static final MaterialGroupType X43 = new MaterialGroupType(43);
	public static final MaterialGroupType X44 = new MaterialGroupType(44);
	public static final MaterialGroupType X45 = new MaterialGroupType(45);
	public static final MaterialGroupType X46 = new MaterialGroupType(46);
	public static final MaterialGroupType X47 = new MaterialGroupType(47);
	public static final MaterialGroupType X48 = new MaterialGroupType(48);
	public static final MaterialGroupType X49 = new MaterialGroupType(49);
	public static final MaterialGroupType X50 = new MaterialGroupType(50);
	public static final MaterialGroupType X51 = new MaterialGroupType(51);
	public static final MaterialGroupType X52 = new MaterialGroupType(52);
	public static final MaterialGroupType X53 = new MaterialGroupType(53);
	public static final MaterialGroupType X54 = new MaterialGroupType(54);
	public static final MaterialGroupType X55 = new MaterialGroupType(55);
	public static final MaterialGroupType X56 = new MaterialGroupType(56);
	public static final MaterialGroupType X57 = new MaterialGroupType(57);
	public static final MaterialGroupType X58 = new MaterialGroupType(58);
	public static final MaterialGroupType X59 = new MaterialGroupType(59);
	public static final MaterialGroupType X60 = new MaterialGroupType(60);
	public static final MaterialGroupType X61 = new MaterialGroupType(61);
	public static final MaterialGroupType X62 = new MaterialGroupType(62);
	public static final MaterialGroupType X63 = new MaterialGroupType(63);
	public static final MaterialGroupType X64 = new MaterialGroupType(64);
	public static final MaterialGroupType X65 = new MaterialGroupType(65);
	public static final MaterialGroupType X66 = new MaterialGroupType(66);
	public static final MaterialGroupType X67 = new MaterialGroupType(67);
	public static final MaterialGroupType X68 = new MaterialGroupType(68);
	public static final MaterialGroupType X69 = new MaterialGroupType(69);
	public static final MaterialGroupType X70 = new MaterialGroupType(70);
	public static final MaterialGroupType X71 = new MaterialGroupType(71);
	public static final MaterialGroupType X72 = new MaterialGroupType(72);
	public static final MaterialGroupType X73 = new MaterialGroupType(73);
	public static final MaterialGroupType X74 = new MaterialGroupType(74);
	public static final MaterialGroupType X75 = new MaterialGroupType(75);
	public static final MaterialGroupType X76 = new MaterialGroupType(76);
	public static final MaterialGroupType X77 = new MaterialGroupType(77);
	public static final MaterialGroupType X78 = new MaterialGroupType(78);
	public static final MaterialGroupType X79 = new MaterialGroupType(79);
	public static final MaterialGroupType X80 = new MaterialGroupType(80);
	public static final MaterialGroupType X81 = new MaterialGroupType(81);
	public static final MaterialGroupType X82 = new MaterialGroupType(82);
	public static final MaterialGroupType X83 = new MaterialGroupType(83);
	public static final MaterialGroupType X84 = new MaterialGroupType(84);
	public static final MaterialGroupType X85 = new MaterialGroupType(85);
	public static final MaterialGroupType X86 = new MaterialGroupType(86);
	public static final MaterialGroupType X87 = new MaterialGroupType(87);
	/**
	 * Code 88 is one of the few named entries; the numbered constants around it give every code
	 * from 0 to 89 its own instance.
	 */
	public static final MaterialGroupType FISSURE_SEALANT = new MaterialGroupType(88);
	public static final MaterialGroupType X89 = new MaterialGroupType(89);

	/**
	 * An alias of X1, not a new instance, so it is the same object as X1 when compared with ==.
	 */
	public static final MaterialGroupType FIRST = X1;
	/**
	 * Built from whatever next() returns for X89, the highest code declared; this needs X89 to be
	 * initialized already, which holds only because static initializers run top to bottom and X89
	 * is declared first, while a reference to a later field would still see null.
	 */
	public static final MaterialGroupType END = (MaterialGroupType) X89.next();
	
	/**
	 * Private, so the instances above are the only ones this class creates, which lets callers
	 * compare them with ==.
	 */
	private MaterialGroupType(int value) {
		super(value);
	}

	/**
	 * For serialization: Get an instance of this enumerated type.
	 */
	public static MaterialGroupType fromInt(int val) {
		// The class literal tells the shared lookup which type's instances to search, and the cast
		// narrows its EnumeratedType result to this type.
		return (MaterialGroupType) EnumeratedType.fromInt(MaterialGroupType.class, val);
	}

	/**
	 * For serialization: Get an instance of this enumerated type.
	 */
	public static MaterialGroupType fromString(String str) {
		// The unqualified call resolves to the inherited two-argument static fromString, not to
		// this one-argument method, because overloads are chosen by argument count and types, so
		// it does not recurse.
		return (MaterialGroupType)fromString(MaterialGroupType.class, str);
	}

	/**
	 * Returns the string representation of this instance's name.
	 */
	@Override
	public String asString() {
		// Overridden only to delegate; the result is exactly what EnumeratedType.asString
		// produces.
		return super.asString();
	}
}
