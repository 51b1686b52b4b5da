package ZenleDor;

import java.util.Arrays;
import java.util.List;

/**
 * The tag names of an EDI document read as a tree of elements, and which segment names open and
 * close an interchange, a functional group and a transaction set (X12 and EDIFACT).
 */
class EdiTags {
	public String metaTag = "Meta";
	public String functionalGroupTag = "FunctionalGroup";
	public String transactionSetTag = "TransactionSet";
	public String dataTag = "Data";
	public String nameTag = "Name";
	public String unaTag = "UNA";
	public String valueTag = "Value";
	public String ignoredTag = "Comment";
	public String keyTag = "Key";

	private static final List<String> INTERCHANGE = Arrays.asList("ISA", "IEA", "UNB", "UNZ");
	private static final List<String> GROUP = Arrays.asList("GS", "GE", "UNG", "UNE");
	private static final List<String> TRANSACTION = Arrays.asList("ST", "SE", "UNH", "UNT");

	EdiTags segmentNames() {
		return this;
	}

	boolean isInterchangeSegment(String name) {
		return INTERCHANGE.contains(name);
	}

	boolean isGroupSegment(String name) {
		return GROUP.contains(name);
	}

	boolean isTransactionSegment(String name) {
		return TRANSACTION.contains(name);
	}
}
