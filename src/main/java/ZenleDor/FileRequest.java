package ZenleDor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Returns the rows of a bulk export file: the file of job JobId (of export Type), downloaded
 * through RestFileOperation, or the local CSV file FileLocation. The CSV header names the columns
 * (mapped to the table's columns through other:xpath, see CsvRecordParser). Each row goes through
 * the extractor's readRecord and then out as a row of the extractor's request. At most PageSize
 * rows (1000) are returned in one call; the rest wait in the statement's state store ("ITERATOR")
 * for the next call. When the statement names its one job (OnlyOneJob in the state store), the
 * file's last row carries no rows@next: no page follows it. A refused access token sets
 * BulkExtractor.accessTokenExpired.
 */
public class FileRequest implements AdoStatement, AdoCommand {
	private final AttributeMetadata fieldList;
	private final BulkExtractor extractor;
	/** Set while the last row of the statement's only job goes out. */
	private boolean lastRow;

	public FileRequest(AttributeMetadata fieldList, BulkExtractor extractor) {
		this.fieldList = fieldList;
		this.extractor = extractor;
	}

	@Override
	public void execute(AdoRequest request) {
		StateStore store = StateStoreUtil.getStateStore(request);
		StateIterator rows = (StateIterator) store.get("ITERATOR");
		BulkExtractor.accessTokenExpired = false;
		if (rows == null) {
			try {
				rows = new StateIterator(request.execute(new AdoStatement() {
					@Override
					public void execute(AdoRequest part) {
						read((RequestContext) part);
					}
				}, request.newParams()));
			} catch (UnauthorizedException e) {
				BulkExtractor.accessTokenExpired = true;
				return;
			}
		}
		int pageSize = StringUtils.toInt(request.getParameter("PageSize"), 1000);
		boolean onlyOneJob = StringUtils.toBoolean((String) store.get("OnlyOneJob"), false);
		RequestContext page = new RequestContext(extractor.requestContext, request.getInputs(), this);
		for (int n = 0; (pageSize <= 0 || n < pageSize) && rows.hasNext(); n++) {
			StateStoreUtil.copyRows(rows.next(), page.getOutput());
			lastRow = onlyOneJob && !rows.hasNext();
			page.pushRow();
		}
		store.put("ITERATOR", rows.hasNext() ? rows : null);
	}

	/** Reads the CSV rows of the file as rows of part. */
	private void read(RequestContext part) {
		String file = part.getParameter("FileLocation");
		if (!StringUtils.isEmpty(file)) {
			CsvResponseHandler csv = new CsvResponseHandler(part, new CsvRecordParser(part, fieldList));
			try {
				char[] text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).toCharArray();
				csv.write(text, 0, text.length);
			} catch (IOException e) {
				throw new MarketoException("BulkExports", "Could not read " + file + ": " + StringUtils.describe(e));
			}
			csv.finish();
			return;
		}
		String endpoint = StringUtils.valueOrDefault(part.getParameter("RESTEndpoint"), "");
		int rest = endpoint.lastIndexOf("rest");
		if (rest < 0)
			throw new MarketoException("BulkExports", "Invalid URL specified.  Please ensure that the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");
		part.setParam("URL", endpoint.substring(0, rest) + "bulk/v1/" + MarketoBulkExport.exportResource(part.getParameter("Type"))
				+ "/" + part.getParameter("JobId") + "/file.json");
		new RestFileOperation(part, fieldList).run(null);
	}

	/** A row of the file: the extractor adds the job's columns, and it goes out unless skipped. */
	@Override
	public void readRecord(RequestParams row) {
		extractor.readRecord(row);
		if (lastRow)
			row.remove("rows@next");
		if (StringUtils.isEmpty(row.get("SkipRow")))
			extractor.requestContext.flush();
	}
}
