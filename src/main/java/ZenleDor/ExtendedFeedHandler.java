package ZenleDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A FeedHandler whose row has the set columns in their order, each from the node of that name,
 * else from the properties.
 */
public class ExtendedFeedHandler extends FeedHandler {
	public ExtendedFeedHandler(AdoRequest request) {
		super(request);
	}

	@Override
	public void flush(AdoRequest request) {
		LinkedHashMap<String, String> out = new LinkedHashMap<>();
		for (String column : columns) {
			String value = properties == null ? null : properties.get(column);
			for (Map.Entry<String, String> node : row.entrySet())
				if (node.getKey().equalsIgnoreCase(column))
					value = node.getValue();
			out.put(column, value);
		}
		row = out;
		super.flush(request);
	}
}
