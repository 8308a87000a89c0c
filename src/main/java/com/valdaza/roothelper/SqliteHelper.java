/*
 * Runs SQL through the sqlite3 tool and splits its output into rows of string fields. getTables
 * and getTable build their SQL and pass it to query. query uses sh when the app can read the
 * database file and su otherwise, then parses what comes back.
 */
package com.valdaza.roothelper;

import static com.valdaza.roothelper.CMDProcessor.quote;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.valdaza.roothelper.CMDProcessor.CommandResult;

/**
 * Reads an SQLite database with the sqlite3 tool, as root when the app cannot read the file. Fields
 * and rows are parted by the control characters 0x1f and 0x1e, so values may hold newlines.
 */
public class SqliteHelper {

	/**
	 * These are chosen because they are unlikely to appear in stored text. A value that does
	 * contain them would split wrongly.
	 */
	private static final String FIELD_SEPARATOR = "\u001f";
	private static final String ROW_SEPARATOR = "\u001e";

	private final File mDatabase;

	public SqliteHelper(File database) {
		mDatabase = database;
	}

	/** The names of the database's tables, or null when it cannot be read. */
	public List<String> getTables() {
		List<String[]> rows = query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name;");
		if (rows == null)
			return null;
		List<String> tables = new ArrayList<String>();
		for (String[] row : rows)
			tables.add(row[0]);
		return tables;
	}

	/**
	 * One map per column of the table: its "name" and its "values" in the first rows, up to limit,
	 * as a String[] ("NULL" for a null). Empty when the table cannot be read.
	 */
	public List<HashMap<String, Object>> getTable(String tableName, int limit) {
		List<HashMap<String, Object>> table = new ArrayList<HashMap<String, Object>>();
		// Quotes the name as an SQL identifier by doubling inner quotes, so my"t becomes "my""t".
		String name = "\"" + tableName.replace("\"", "\"\"") + "\"";
		List<String[]> columns = query("PRAGMA table_info(" + name + ");");
		List<String[]> rows = query("SELECT * FROM " + name + " LIMIT " + limit + ";");
		// If either query fails, the result is an empty list, not null.
		if (columns == null || rows == null)
			return table;
		for (int c = 0; c < columns.size(); c++) {
			String[] values = new String[rows.size()];
			for (int r = 0; r < values.length; r++)
				values[r] = c < rows.get(r).length ? rows.get(r)[c] : null;
			HashMap<String, Object> column = new HashMap<String, Object>();
			column.put("name", columns.get(c)[1]);
			column.put("values", values);
			table.add(column);
		}
		return table;
	}

	/** The rows the SQL gives, each split into its fields; null when sqlite3 fails. */
	private List<String[]> query(String sql) {
		CMDProcessor cmd = new CMDProcessor();
		// The database path and the SQL both go through quote, so spaces and quotes in them reach
		// sqlite3 as one argument each.
		CommandResult result = (mDatabase.canRead() ? cmd.sh : cmd.su).runWaitFor(RootHelper.appSqlite
				+ " -batch -separator " + quote(FIELD_SEPARATOR) + " -newline " + quote(ROW_SEPARATOR)
				+ " -nullvalue NULL " + quote(mDatabase.getAbsolutePath()) + " " + quote(sql));
		if (!result.success())
			return null;
		List<String[]> rows = new ArrayList<String[]>();
		// A null stdout is read as zero rows rather than as a failure.
		if (result.stdout == null)
			return rows;
		// Each row ends with its separator, the last one too.
		String output = result.stdout.substring(0, result.stdout.length() - 1);
		// The -1 limit keeps empty trailing fields, so a row whose last value is empty still has
		// one field per column.
		for (String row : output.split(ROW_SEPARATOR, -1))
			rows.add(row.split(FIELD_SEPARATOR, -1));
		return rows;
	}
}
