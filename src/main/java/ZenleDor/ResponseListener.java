package ZenleDor;

import java.util.ArrayList;

/**
 * Takes the records a response reader parses. For each record the reader makes it the context's
 * current row and calls receive(context); each implementation overrides one of the record
 * methods, and the defaults lead from one to the next until they reach it. The batch methods
 * get all records of a response once it is read.
 */
public interface ResponseListener {
	default void receive(AdoRequest request) { processRecord(request); }
	default void processRecord(AdoRequest request) { onResponse(request); }
	default void onResponse(AdoRequest request) { onRow(request); }
	default void onRow(AdoRequest request) { writeParams(request); }
	default void writeParams(AdoRequest request) { processRecords(request); }
	default void processRecords(AdoRequest request) { processResult(request); }
	default void processResult(AdoRequest request) { readPage((RequestContext) request); }
	default void readPage(RequestContext request) { processResponse(request); }
	default void processResponse(RequestContext request) { handleResponse(request); }
	default void handleResponse(RequestContext request) { handleRecord(request); }
	default void handleRecord(RequestContext request) { }

	default void onBatch(ArrayList<ResponseContext> records) { onBatchComplete(records); }
	default void onBatchComplete(ArrayList<ResponseContext> records) { handleRecordList(records); }
	default void handleRecordList(ArrayList<ResponseContext> records) { handleRecords(records); }
	default void handleRecords(ArrayList<ResponseContext> records) { applyCriteria(records); }
	default void applyCriteria(ArrayList<ResponseContext> records) { processRows(records); }
	default void processRows(ArrayList<ResponseContext> records) { processBatch(records); }
	default void processBatch(ArrayList<ResponseContext> records) { processRecords(new ArrayList<RequestParams>(records)); }
	default void processRecords(ArrayList<RequestParams> records) { processResults(records); }
	default void processResults(ArrayList<RequestParams> records) { handleBatch(records); }
	default void handleBatch(ArrayList<RequestParams> records) { }
}
