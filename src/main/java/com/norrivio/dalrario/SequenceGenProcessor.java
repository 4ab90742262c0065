/*
 * Fills in missing id values in a Spark dataset and stores those rows in a database table over
 * JDBC. init must run first: it reads the connection settings, id column, table and insert
 * columns, and turns the insert template into a parameterised statement. process then opens one
 * connection per partition. Each row whose id is null gets the next value of a database sequence
 * and is added to an insert batch, which is committed once the partition is read. Rows that
 * already carry an id pass through unchanged and are not inserted.
 */
package com.norrivio.dalrario;

import com.dalrario.framework.api.spark.processor.CustomProcessor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;

public class SequenceGenProcessor implements CustomProcessor {

	/**
	 * Settings map read from the "connectionConfig" entry of the init configuration; it also
	 * supplies the JDBC keys named by the constants at the end of the class.
	 */
	private Map<String, Object> connectionConfig = null;
	private static final long serialVersionUID = 611540615477277784L;
	private static final Log LOGGER = LogFactory.getLog(SequenceGenProcessor.class);
	private String idColumn = null;
	private List<String> insertColumns = null;

	@Override
	public void init(Map<String, Object> conf) {
		LOGGER.error("inside init of SequenceGenProcessor version1.");
		this.connectionConfig = (Map<String, Object>) conf.get("connectionConfig");
		this.idColumn = (String) this.connectionConfig.get("ID_COLUMN");
		this.tableName = (String) this.connectionConfig.get("TABLE_NAME");
		String insertColumnString = (String) this.connectionConfig.get("INSERT_COLUMNS");
		// Column names are used exactly as split, without trimming, both in the SQL column list
		// and as row field names when binding values.
		this.insertColumns = Arrays.asList(insertColumnString.split(","));

		// One placeholder per insert column, e.g. "A,B,C" gives "?,?,?"; the count must match the
		// values bound in addRowToStatementBatch.
		StringBuilder builder = new StringBuilder("?");
		for (int i = 1; i < this.insertColumns.size(); i++) {
			builder.append(",?");
		}

		// The template is rewritten in place, so a second init call finds no placeholders left and
		// keeps the first table and columns.
		this.insertQuery = this.insertQuery.replace("SCHMA_NAME_TABLE_NAME", this.tableName);
		this.insertQuery = this.insertQuery.replace("COLUMNS_STRING", insertColumnString);
		this.insertQuery = this.insertQuery.replace("VALUES_STRING", builder.toString());

	}

	@Override
	public Dataset<Row> process(Dataset<Row> databaseDataset) throws Exception {
		LOGGER.error("inside process of SequenceGenProcessor version1");
		String[] fieldNames = databaseDataset.schema().fieldNames();
		// The function reads the enclosing processor's fields, so those values travel with it to
		// wherever each partition runs.
		return databaseDataset.mapPartitions(new MapPartitionsFunction<Row, Row>() {

			private static final long serialVersionUID = -4034840759548841965L;

			@Override
			public Iterator<Row> call(Iterator<Row> inputRowsIterator) throws Exception {
				// Every output row of the partition is held in this list until the commit, so the
				// whole partition sits in memory.
				List<Row> smartRowList = new ArrayList<>();
				Connection connection = null;
				PreparedStatement preStatement = null;
				try {
					connection = getConnection(connectionConfig);
					// The sequence keys and the insert batch are committed together, as one unit.
					connection.setAutoCommit(false);
					preStatement = connection.prepareStatement(insertQuery);
					LOGGER.debug("Insert Query " + insertQuery);

					while (inputRowsIterator.hasNext()) {
						Row smartRow = inputRowsIterator.next();
						// Check for Id Column
						boolean nullIdColumn = smartRow.getAs(idColumn) == null;
						// The id is looked up here by its exact name, while the copy loop below
						// matches the id field ignoring case.
						if (nullIdColumn) {
							Object sequenceKey = fetchNextSequenceKey(connection);
							// Create the new Row
							List<Object> objectList = new ArrayList<>();
							for (String fieldName : fieldNames) {
								Object value = null;
								if (idColumn.equalsIgnoreCase(fieldName)) {
									value = sequenceKey;
								} else {
									value = smartRow.getAs(fieldName);
								}
								objectList.add(value);
							}

							// The new row keeps the original schema, so its values must follow the
							// field order of fieldNames taken from the dataset.
							Row newRow = new GenericRowWithSchema(objectList.toArray(), smartRow.schema());
							addRowToStatementBatch(newRow, preStatement);
							smartRowList.add(newRow);
						} else {
							smartRowList.add(smartRow);
						}
					}

					// Execute the Insert Statement

					preStatement.executeBatch();
					// Any failure is logged, rolled back and rethrown, which fails the task, so a
					// partially processed partition is never returned or stored.
					connection.commit();
				} catch (Exception ex) {
					LOGGER.error(ex);
					if (connection != null) {
						connection.rollback();
					}
					throw ex;
				} finally {
					// Close the Statements
					if (preStatement != null) {
						preStatement.close();
					}

					if (connection != null) {
						connection.close();
					}
				}

				return smartRowList.iterator();
			}

			// Binds values by 1-based position in insertColumns order, matching the placeholders
			// built in init, then queues the row.
			private void addRowToStatementBatch(Row newRow, PreparedStatement preStatement) throws SQLException {
				int counter = 1;

				for (String field : insertColumns) {
					preStatement.setObject(counter, newRow.getAs(field));
					counter++;
				}

				preStatement.addBatch();

			}

			private Connection getConnection(Map<String, Object> connConfig)
					throws ClassNotFoundException, SQLException {
				String username = (String) connConfig.get(USERNAME);
				String password = (String) connConfig.get(PASSWORD);

				String dbDriver = (String) connConfig.get(DRIVER_CLASS);
				String connectionURL = (String) connConfig.get(CONNECTION_URL);
				Class.forName(dbDriver);
				return DriverManager.getConnection(connectionURL, username, password);
			}

			// Each call runs one query on the partition's connection, so keys are drawn inside the
			// same transaction as the batch; if the query returns no row the key is 0.
			private long fetchNextSequenceKey(Connection connection) throws SQLException {
				ResultSet result = null;
				Statement statement = connection.createStatement();
				try {
					result = statement.executeQuery("VALUES NEXT value FOR order_seq");
					Long sequenceValue = 0L;
					if (result.next()) {
						sequenceValue = result.getLong(1);
					}

					result.close();
					return sequenceValue;
				} finally {
					// Closing the statement also closes its result set when the query fails.
					statement.close();
				}
			}

		}, RowEncoder.apply(databaseDataset.schema()));
	}

	@Override
	public void cleanup() {
		LOGGER.error("inside cleanup of SequenceGenProcessor version1");

	}

	private String tableName = null;

	private String insertQuery = "INSERT INTO SCHMA_NAME_TABLE_NAME(COLUMNS_STRING) VALUES(VALUES_STRING)";

	private static final String CONNECTION_URL = "CONNECTION_URL";
	private static final String PASSWORD = "PASSWORD";
	private static final String USERNAME = "USERNAME";
	private static final String DRIVER_CLASS = "DRIVER_CLASS";

}
