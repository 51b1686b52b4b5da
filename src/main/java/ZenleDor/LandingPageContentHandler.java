/*
 * Sends an insert, update or delete of one piece of landing page content, chosen by the Action
 * input, as a request built from a resource path and query parameters. execute validates the
 * operation and builds the path from LandingPageId, plus ContentId for update and delete. For add
 * and update it also appends the style fields through addStyleParams. onResponse is the callback
 * for that request and writes one result row when the reply carries an id.
 */
package ZenleDor;

public class LandingPageContentHandler extends BaseOperation implements OperationInterface, RequestInterface {
   public LandingPageContentHandler() {
   }

   @Override
   public void onResponse(ResponseContext response) throws OperationException {
      // A reply with an empty or missing id writes no row.
      String id = response.getValue("id");
      if (!StringUtils.isNullOrEmpty(id)) {
         // Each reply with an id counts as exactly one affected row, written as its own output
         // row.
         this.context.setOutput("@affectedrows", "1");
         this.context.flushRow();
      }

   }

   @Override
   public String getName() {
      return "";
   }

   @Override
   public void execute(RequestContext request) throws OperationException {
      // initialize runs before any read of the context or params.
      this.initialize(request);
      String operationName = request.getParameter("operationName");
      this.validator.validate(request.getParameter("constraintType"), operationName);
      String action = this.context.getValue("Action");
      StringBuilder resource = new StringBuilder("landingPage");
      resource.append("/").append((String) this.context.getValue("LandingPageId")).append("/");
      // Action is matched ignoring case; any other value sets no Operation and leaves the resource
      // as landingPage/{id}/.
      if (StringUtils.equalsIgnoreCase(action, "ADD")) {
         this.params.set("Operation", "INSERT");
         this.params.add("QueryParamName", "contentId");
         // Add passes the content id as a query parameter rather than in the path, read from the
         // field contentId.
         this.params.add("QueryParamValue", this.context.getValue("contentId"));
         resource.append("content.json");
         this.addStyleParams();
      } else if (StringUtils.equalsIgnoreCase(action, "UPDATE")) {
         this.params.set("Operation", "UPDATE");
         resource.append("content").append("/").append((String) this.context.getValue("ContentId")).append(".json");
         this.addStyleParams();
      } else if (StringUtils.equalsIgnoreCase(action, "DELETE")) {
         this.params.set("Operation", "DELETE");
         resource.append("content").append("/").append((String) this.context.getValue("ContentId")).append("/delete.json");
      }

      // Resource and ParentObject are set after the branch, so every action sends them, and this
      // object is passed as the one that receives the response.
      this.params.set("Resource", resource.toString());
      this.params.set("ParentObject", "asset");
      this.context.send(new ImportRequest(), this.params, this);
   }

   /**
    * Each field is added as a name entry followed by its value entry, in a fixed order, so names
    * and values line up by position.
    */
   private void addStyleParams() throws OperationException {
      // type is always sent, even when empty; each field below is sent only when non-empty, so a
      // blank backgroundColor adds nothing.
      this.params.add("QueryParamName", "type");
      this.params.add("QueryParamValue", this.context.getValue("type"));
      String backgroundColor = this.context.getValue("backgroundColor");
      if (!StringUtils.isNullOrEmpty(backgroundColor)) {
         this.params.add("QueryParamName", "backgroundColor");
         this.params.add("QueryParamValue", backgroundColor);
      }

      String borderColor = this.context.getValue("borderColor");
      if (!StringUtils.isNullOrEmpty(borderColor)) {
         this.params.add("QueryParamName", "borderColor");
         this.params.add("QueryParamValue", borderColor);
      }

      String borderStyle = this.context.getValue("borderStyle");
      if (!StringUtils.isNullOrEmpty(borderStyle)) {
         this.params.add("QueryParamName", "borderStyle");
         this.params.add("QueryParamValue", borderStyle);
      }

      String borderWidth = this.context.getValue("borderWidth");
      if (!StringUtils.isNullOrEmpty(borderWidth)) {
         this.params.add("QueryParamName", "borderWidth");
         this.params.add("QueryParamValue", borderWidth);
      }

      String height = this.context.getValue("height");
      if (!StringUtils.isNullOrEmpty(height)) {
         this.params.add("QueryParamName", "height");
         this.params.add("QueryParamValue", height);
      }

      String hideDesktop = this.context.getValue("hideDesktop");
      if (!StringUtils.isNullOrEmpty(hideDesktop)) {
         this.params.add("QueryParamName", "hideDesktop");
         this.params.add("QueryParamValue", hideDesktop);
      }

      String hideMobile = this.context.getValue("hideMobile");
      if (!StringUtils.isNullOrEmpty(hideMobile)) {
         this.params.add("QueryParamName", "hideMobile");
         this.params.add("QueryParamValue", hideMobile);
      }

      String imageOpenNewWindow = this.context.getValue("imageOpenNewWindow");
      if (!StringUtils.isNullOrEmpty(imageOpenNewWindow)) {
         this.params.add("QueryParamName", "imageOpenNewWindow");
         this.params.add("QueryParamValue", imageOpenNewWindow);
      }

      String left = this.context.getValue("left");
      if (!StringUtils.isNullOrEmpty(left)) {
         this.params.add("QueryParamName", "left");
         this.params.add("QueryParamValue", left);
      }

      String linkUrl = this.context.getValue("linkUrl");
      if (!StringUtils.isNullOrEmpty(linkUrl)) {
         this.params.add("QueryParamName", "linkUrl");
         this.params.add("QueryParamValue", linkUrl);
      }

      String opacity = this.context.getValue("opacity");
      if (!StringUtils.isNullOrEmpty(opacity)) {
         this.params.add("QueryParamName", "opacity");
         this.params.add("QueryParamValue", opacity);
      }

      String top = this.context.getValue("top");
      if (!StringUtils.isNullOrEmpty(top)) {
         this.params.add("QueryParamName", "top");
         this.params.add("QueryParamValue", top);
      }

      String value = this.context.getValue("value");
      if (!StringUtils.isNullOrEmpty(value)) {
         this.params.add("QueryParamName", "value");
         this.params.add("QueryParamValue", value);
      }

      String width = this.context.getValue("width");
      if (!StringUtils.isNullOrEmpty(width)) {
         this.params.add("QueryParamName", "width");
         this.params.add("QueryParamValue", width);
      }

      String zIndex = this.context.getValue("zIndex");
      if (!StringUtils.isNullOrEmpty(zIndex)) {
         this.params.add("QueryParamName", "zIndex");
         this.params.add("QueryParamValue", zIndex);
      }

   }
}
