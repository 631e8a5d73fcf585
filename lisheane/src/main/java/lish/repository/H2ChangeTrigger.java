package lish.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.h2.api.Trigger;

/**
 * H2 counterpart of the PostgreSQL function logchange(): writes the table name and the row id of
 * every inserted, updated or deleted row into the audit table. A failure is only logged, so it
 * never aborts the data change.
 */
public class H2ChangeTrigger implements Trigger {
	private static final Logger LOG = Logger.getLogger(H2ChangeTrigger.class.getName());

	private String tableName;
	private int idIndex;

	@Override
	public void init(Connection connection, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException {
		// lower case like TG_TABLE_NAME in PostgreSQL
		this.tableName = tableName.toLowerCase();
		// ORDINAL_POSITION counts from 1 and the row arrays from 0, so an id in the first column
		// gives idIndex 0. Without an id column, idIndex stays 0.
		try (ResultSet columns = connection.getMetaData().getColumns(null, schemaName, tableName, null)) {
			while (columns.next()) {
				if ("id".equalsIgnoreCase(columns.getString("COLUMN_NAME"))) {
					idIndex = columns.getInt("ORDINAL_POSITION") - 1;
				}
			}
		}
	}

	@Override
	public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws SQLException {
		// On delete newRow is null, so the id comes from the old row.
		Object[] row = newRow != null ? newRow : oldRow;
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO audt (table_, rowid_) VALUES (?, ?)")) {
			statement.setString(1, tableName);
			statement.setObject(2, row[idIndex]);
			statement.execute();
		} catch (SQLException x) {
			LOG.warning("[H2ChangeTrigger] " + tableName + ": " + x.getMessage());
		}
	}
}
