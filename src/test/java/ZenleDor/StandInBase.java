package ZenleDor;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import stubs.MarketoServer;

/**
 * The stand-in of a test class, and statements run on it as MarketoConsole runs them.
 */
public abstract class StandInBase {
	static MarketoServer server;
	static String endpoint;

	@BeforeClass
	public static void start() throws Exception {
		server = MarketoServer.start(0, "id", "secret", "soapuser", "soapkey");
		endpoint = "http://127.0.0.1:" + server.getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** A connection with the REST and SOAP settings; properties in extra replace those before them. */
	static ConnectionContext connect(String extra) {
		ConnectionContext c = new ConnectionContext("RESTEndpoint=" + endpoint + "/rest;ClientId=id;ClientSecret=secret;SOAPEndpoint=" + endpoint
				+ "/soap/mktows/2_9;UserID=soapuser;EncryptionKey=soapkey;" + extra);
		c.setPipeline(MarketoConnectorSetup.buildPipeline(c, PipelineType.FULL));
		return c;
	}

	static ArrayList<ResponseContext> run(String extra, String sql) {
		return connect(extra).query(sql, null);
	}

	static ArrayList<ResponseContext> run(String sql) {
		return run("", sql);
	}

	static String error(ConnectionContext c, String sql) {
		try {
			c.query(sql, null);
		} catch (MarketoException e) {
			return e.getMessage();
		}
		fail("no error: " + sql);
		return null;
	}

	static String error(String extra, String sql) {
		return error(connect(extra), sql);
	}

	/** The values of one column, row by row. */
	static List<String> column(List<ResponseContext> rows, String name) {
		ArrayList<String> values = new ArrayList<>();
		for (ResponseContext row : rows)
			values.add(row.get(name));
		return values;
	}
}
