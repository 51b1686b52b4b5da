package ZenleDor;

/**
 * The separators of an EDIFACT interchange, as its UNA service string gives them.
 */
class EdiDelimiters {
	char componentSeparator;
	char dataSeparator;
	char decimalMark;
	char releaseCharacter;
	char repetitionSeparator;
	char segmentTerminator;
}
