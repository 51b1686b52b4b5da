package ZenleDor;

/**
 * Reads the UNA service string advice: "UNA" and then the component, data, decimal, release,
 * repetition and segment characters (positions 3 to 8).
 */
class UnaParser {
	static void parse(String una, EdiDelimiters delimiters) {
		delimiters.componentSeparator = una.charAt(3);
		delimiters.dataSeparator = una.charAt(4);
		delimiters.decimalMark = una.charAt(5);
		delimiters.releaseCharacter = una.charAt(6);
		delimiters.repetitionSeparator = una.charAt(7);
		if (una.length() > 8)
			delimiters.segmentTerminator = una.charAt(8);
	}
}
