package ZenleDor;

/**
 * A recipient of an enveloped message: its id and the content key wrapped for it.
 */
class RecipientEntry {
	CmsParser.RecipientId recipientId = new CmsParser.RecipientId();
	CmsParser.Field keyWrap = new CmsParser.Field();
}
