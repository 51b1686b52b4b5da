/*
 * Picks the operation that serves a request from its entity and parent-object parameters, and
 * dispatches it with a response that starts as a copy of the request parameters. When no entity is
 * given and the table parameter is not "leads", the entity, resource, parent object and searchable
 * filters come from the table matched by the query's FROM name and are put into the response.
 * Parent object "asset" is checked first; other entities are then matched against fixed names,
 * with a default operation for the rest.
 */
package ZenleDor;

public class EntityDispatchCommand extends BaseOperation implements OperationInterface
{
    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void execute(RequestContext context) throws OperationException {
        // Read before the checks but used only on the table-match path, where it must be an
        // ApiQuery with a FROM table.
        ApiQuery query = (ApiQuery)context.getAttribute("query");
        String entity = StringUtils.normalize(StringUtils.valueOrDefault(context.getParameter("Entity"), ""));
        String parentObject = StringUtils.normalize(StringUtils.valueOrDefault(context.getParameter("parentobject"), ""));
        String table = StringUtils.normalize(StringUtils.valueOrDefault(context.getParameter("table"), ""));
        ResponseContext response = context.createResponse();
        StringUtils.copyParameters(context.getParameters(), response, false);
        TableMatch match = null;

        if (StringUtils.isEmpty(entity)) {
            if (table.equals("leads")) {
                entity = "leads";
            } else {
                match = ConnectionUtil.findTable(context, query.getFrom().getName(), true);
                entity = StringUtils.normalize(StringUtils.valueOrDefault(match.getProperty("other:entity"), ""));
                response.put("Entity", entity);
                response.put("Resource", match.getProperty("other:resource"));
                parentObject = StringUtils.normalize(StringUtils.valueOrDefault(match.getProperty("other:parentobject"), ""));
                response.put("parentobject", parentObject);
                response.put("searchableFilters", match.getProperty("searchableFilters"));
            }
        }

        // Parent object "asset" takes priority over the entity, so an asset with entity "leads"
        // still goes to an asset operation.
        if (parentObject.equals("asset")) {
            if (entity.equals("tokens")) {
                context.dispatch(new RestTokensOperation(), response);
            } else {
                context.dispatch(new MarketoRestAdapter(), response);
            }
        } else if (entity.equals("leads")) {
            context.dispatch(new LeadsTableQuery(), response);
        } else if (!entity.equals("activities") && !entity.equals("leadchanges")) {
            if (entity.equals("customobjects")) {
                context.dispatch(new MarketoCustomObjectAdo(), response);
            } else if (entity.equals("companies")) {
                // These fixed entities overwrite any Entity and Resource copied from a table match
                // with their own values.
                response.put("Entity", "Companies");
                response.put("Resource", "companies.json");
                context.dispatch(new MarketoAdo(), response);
            } else if (entity.equals("opportunities")) {
                response.put("Entity", "Opportunities");
                response.put("Resource", "opportunities.json");
                context.dispatch(new MarketoAdo(), response);
            } else if (entity.equals("opportunityroles")) {
                response.put("Entity", "OpportunityRoles");
                response.put("Resource", "opportunities/roles.json");
                context.dispatch(new MarketoAdo(), response);
            } else if (entity.equals("salespersons")) {
                response.put("Entity", "SalesPersons");
                response.put("Resource", "salespersons.json");
                context.dispatch(new MarketoAdo(), response);
            } else if (entity.equals("namedaccounts")) {
                response.put("Entity", "NamedAccounts");
                response.put("Resource", "namedaccounts.json");
                context.dispatch(new MarketoAdo(), response);
            } else if (entity.equals("programmembers")) {
                response.put("Entity", "ProgramMembers");
                context.dispatch(new ProgramMemberOperation(), response);
            } else if (entity.equals("staticmembership")) {
                context.dispatch(new MarketoListLeads(), response);
            } else {
                // Any other entity, including an empty one from a match that lacks other:entity,
                // reaches this default.
                context.dispatch(new MarketoLeadOperation(), response);
            }
        } else {
            // match is set only when the entity came from a table lookup, so an entity given as a
            // parameter sends no activitytypeid.
            if (match != null) {
                response.put("activitytypeid", match.getProperty("other:activitytypeid"));
            }

            context.dispatch(new MarketoTable(), response);
        }
    }
}
