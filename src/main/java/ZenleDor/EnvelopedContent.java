package ZenleDor;

/**
 * The part of an enveloped message read before its encrypted content.
 */
class EnvelopedContent {
	CmsParser.RecipientList recipientInfos = new CmsParser.RecipientList();
	CmsParser.EncryptedContentInfo encryptedContent = new CmsParser.EncryptedContentInfo();
}
