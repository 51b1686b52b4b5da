package ZenleDor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs SQL against Marketo from the command line. Arguments: a connection string such as
 * "RESTEndpoint=http://127.0.0.1:8080/rest;ClientId=id;ClientSecret=secret", then one statement;
 * without a statement, one statement per line is read from standard input. Prints the column
 * names, then one tab-separated line per row; an error goes to standard error with exit status 1.
 */
public class MarketoConsole {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: MarketoConsole <connection string> [statement]");
			System.exit(1);
		}
		ConnectionContext connection = new ConnectionContext(args[0]);
		connection.setPipeline(MarketoConnectorSetup.buildPipeline(connection, PipelineType.FULL));
		try {
			if (args.length > 1) {
				run(connection, args[1]);
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				for (String line; (line = in.readLine()) != null;)
					if (line.trim().length() > 0)
						run(connection, line);
			}
		} catch (RuntimeException e) {
			System.err.println(StringUtils.describe(e));
			connection.flushLog();
			System.exit(1);
		}
		connection.flushLog();
	}

	@SuppressWarnings("unchecked")
	static void run(ConnectionContext connection, String sql) {
		RequestContext request = connection.newRequest(sql, null);
		ArrayList<ResponseContext> rows = connection.getPipeline().execute(request);
		List<String> columns = (List<String>) request.getObject("columns");
		System.out.println(String.join("\t", columns));
		for (ResponseContext row : rows) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < columns.size(); i++)
				line.append(i > 0 ? "\t" : "").append(StringUtils.nullToEmpty(row.get(columns.get(i))));
			System.out.println(line);
		}
	}
}
