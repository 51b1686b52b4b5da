package ZenleDor;

/**
 * UPDATEEMAILTEMPLATECONTENT: replaces the content of the email template EmailTemplateId with the
 * file at File, or else with the text Content.
 */
public class UpdateEmailTemplateContentProcedure extends UpdateEmailFullContentProcedure {
	public UpdateEmailTemplateContentProcedure() {
		super("EmailTemplateId", "emailTemplate/%s/content.json");
	}
}
