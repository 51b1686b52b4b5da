package ZenleDor;

/**
 * UPDATELANDINGPAGETEMPLATECONTENT: replaces the content of the landing-page template
 * LandingPageTemplateId with the file at File, or else with the text Content.
 */
public class UpdateLandingPageTemplateContentProcedure extends UpdateEmailFullContentProcedure {
	public UpdateLandingPageTemplateContentProcedure() {
		super("LandingPageTemplateId", "landingPageTemplate/%s/content.json");
	}
}
