package com.pelvera.replicator;

import android.content.Context;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.replicator.batch.ListBinParam;
import com.pelvera.replicator.data.MasterReplicaIQueueRow;
import com.pelvera.replicator.data.ReplicaType;
import com.pelvera.replicator.helpers.DatabaseIQUEUEHelper;

import java.util.ArrayList;
import java.util.Hashtable;

import xone.utils.Base64;

/**
 * Applies the downloaded operations waiting in the app's IQUEUE database, in their order, through
 * RplService.processSingleOper, until none is left. An operation that needs the history of a row
 * asks the server for it (RplService._ERROR_CODE -2: the cycle repeats); one that fails stops
 * the work (-1). The server ids of the last operations applied are left in RplService.
 */
public class BatchThread extends Thread {
	private final Context context;
	private final AppDescriptor appDescriptor;
	private final RplService rplService;

	public BatchThread(Context context, AppDescriptor appDescriptor, RplService rplService) {
		super("RplBatchThread");
		this.context = context;
		this.appDescriptor = appDescriptor;
		this.rplService = rplService;
	}

	@Override
	public void run() {
		try {
			DatabaseIQUEUEHelper helper = DatabaseIQUEUEHelper.getInstance(context, appDescriptor.getReplicaLicense());
			ArrayList<MasterReplicaIQueueRow> rows;
			while (!(rows = helper.getPendingIQueueRows(appDescriptor.getAppName())).isEmpty()) {
				for (MasterReplicaIQueueRow row : rows) {
					if (!apply(row))
						return;
					helper.deleteFromMasterReplicaIQueue(String.valueOf(row.getId()));
				}
			}
		} catch (Exception e) {
			RplLogger.LogError(" *** RPL REC: error applying operations", e);
			rplService._ERROR_CODE = -1;
		} finally {
			rplService._BatchIQUEUERunning = false;
		}
	}

	/** False when the work stops here: the row stays for the next pass. */
	private boolean apply(MasterReplicaIQueueRow row) throws Exception {
		SqlParser parser = new SqlParser("ROWID");
		if (parser.ParseSqlString(row.getSql()) == -1) {
			RplLogger.LogError(" *** RPL REC: syntax error in operation " + row.getOperId());
			rplService._ERROR_CODE = -1;
			return false;
		}
		Hashtable<String, String> mappings = ListBinParam.Deserialize(Base64.decode(row.getMap()));
		if (!rplService.processSingleOper(parser, row.getOperId(), mappings, row.getDmidpr())) {
			if (rplService.m_bAskHistory) {
				int rc = rplService.requestHistoric(parser.GetRowId(), parser.GetTableName(), row.getOperId(), row.getDmidpr() + 1);
				if (rc == 219) {
					// the server has no history of the row: the operation cannot apply
					rplService.sendError("No history for operation, skipped", row.getSql());
					markProcessed(row);
					return true;
				}
				rplService._ERROR_CODE = rc == 0 ? -2 : -1;
			} else if (rplService._ERROR_CODE == 0) {
				rplService._ERROR_CODE = -1;
			}
			return false;
		}
		if (rplService.m_bFilesSupport)
			rplService.checkFileFields(context, parser, ReplicaType.In);
		markProcessed(row);
		return true;
	}

	private void markProcessed(MasterReplicaIQueueRow row) {
		if (row.getIsDmid()) {
			rplService._lastDMIDServerProc = row.getServerId();
			rplService._lastDMIDOperIDProc = row.getOperId();
		} else {
			rplService._lastIDServerProc = row.getServerId();
			rplService._lastIDOperIDProc = row.getOperId();
		}
	}
}
