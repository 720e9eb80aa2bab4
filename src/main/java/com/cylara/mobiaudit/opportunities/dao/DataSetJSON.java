/*
 * Public holders shaped like the reply, one class per JSON object level, with the rows as
 * MailboxRow.
 */
package com.cylara.mobiaudit.opportunities.dao;

import java.util.ArrayList;

/**
 * Reply of the opportunities data set call: {"dataset":{"data":[rows]}}
 */
public class DataSetJSON {

	public DataSet dataset;

	public static class DataSet {
		public ArrayList<MailboxRow> data;
	}
}
