/*
 * Adapts a protocol connection to the base adapter for protocol requests, responses and events,
 * adding nothing beyond its constructor.
 */
package ZenleDor;

class ProtocolConnectionAdapter extends BaseAdapter<ProtocolRequest, ProtocolResponse, ProtocolEvent> implements ProtocolListener {

	
	
	
	public ProtocolConnectionAdapter(ProtocolConnection conn) {
		super(conn);
	}
}
