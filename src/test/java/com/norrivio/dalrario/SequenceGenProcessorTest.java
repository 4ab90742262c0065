/*
 * Tests SequenceGenProcessor by running it on a local Spark session against an in-memory Derby
 * database built from the /schema.sql resource. Each test makes its own database, runs three rows
 * through init, process and cleanup, then collects the output and checks both the returned rows
 * and the table contents. The tests expect null IDs to be filled from the sequence, given IDs to
 * be kept, a failing batch to leave nothing behind, and a missing sequence to fail with an error
 * naming ORDER_SEQ.
 */
package com.norrivio.dalrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalrario.framework.api.spark.processor.CustomProcessor;

public class SequenceGenProcessorTest {

	private static SparkSession spark;

	@BeforeClass
	public static void startSpark() {
		spark = SparkSession.builder().master("local[2]").appName("test").getOrCreate();
	}

	@AfterClass
	public static void stopSpark() {
		spark.stop();
	}

	private static Connection database(String name, boolean withSchema) throws Exception {
		// Each test passes a different name, so no table or sequence state carries over between
		// tests; create=true makes the database on first use.
		Connection connection = DriverManager.getConnection("jdbc:derby:memory:" + name + ";create=true", "app", "app");
		try (InputStream in = SequenceGenProcessorTest.class.getResourceAsStream("/schema.sql");
				Statement statement = connection.createStatement()) {
			// Line comments are stripped before splitting on semicolons, so comment text is never
			// run as SQL.
			String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "");
			for (String sql : schema.split(";")) {
				// With withSchema false, every statement mentioning SEQUENCE is skipped, which
				// leaves the orders table in place but no sequence.
				if (!sql.isBlank() && (withSchema || !sql.contains("SEQUENCE"))) {
					statement.execute(sql);
				}
			}
		}
		return connection;
	}

	private static Dataset<Row> run(String name) throws Exception {
		Map<String, Object> connectionConfig = new HashMap<String, Object>();
		connectionConfig.put("ID_COLUMN", "ID");
		connectionConfig.put("TABLE_NAME", "orders");
		connectionConfig.put("INSERT_COLUMNS", "ID,NAME");
		connectionConfig.put("DRIVER_CLASS", "org.apache.derby.jdbc.EmbeddedDriver");
		// This URL has no create=true, so the processor connects to the database that database()
		// has already built under the same name.
		connectionConfig.put("CONNECTION_URL", "jdbc:derby:memory:" + name);
		connectionConfig.put("USERNAME", "app");
		connectionConfig.put("PASSWORD", "app");
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("connectionConfig", connectionConfig);

		List<Row> rows = Arrays.asList(RowFactory.create(null, "apple"), RowFactory.create(500L, "pear"),
				RowFactory.create(null, "plum"));
		// coalesce(1) puts all three rows in one partition, so the duplicate-key test sees them
		// handled as a single batch.
		Dataset<Row> input = spark.createDataFrame(rows, StructType.fromDDL("ID BIGINT, NAME STRING")).coalesce(1);
		CustomProcessor processor = new SequenceGenProcessor();
		processor.init(conf);
		Dataset<Row> result = processor.process(input);
		// Datasets are lazy, so the tests only run the processor's work when they call
		// collectAsList on the result.
		processor.cleanup();
		return result;
	}

	@Test
	public void fillsNullIdsFromTheSequenceAndInsertsOnlyThoseRows() throws Exception {
		try (Connection connection = database("filled", true)) {
			List<String> rows = new ArrayList<String>();
			for (Row row : run("filled").collectAsList()) {
				rows.add(row.toString());
			}
			// Apple and plum had null IDs and get 1 and 2 in row order; pear keeps its given 500.
			assertEquals(Arrays.asList("[1,apple]", "[500,pear]", "[2,plum]"), rows);

			List<String> inserted = new ArrayList<String>();
			try (ResultSet table = connection.createStatement().executeQuery("SELECT ID, NAME FROM orders ORDER BY ID")) {
				while (table.next()) {
					inserted.add(table.getLong(1) + "," + table.getString(2));
				}
			}
			// Pear already had an ID, so only the two filled rows reach the table.
			assertEquals(Arrays.asList("1,apple", "2,plum"), inserted);
		}
	}

	@Test
	public void keepsNoRowOfAPartitionWhoseBatchFails() throws Exception {
		try (Connection connection = database("taken", true)) {
			// Pre-inserting id 2 makes plum's generated ID collide with an existing row.
			connection.createStatement().executeUpdate("INSERT INTO orders VALUES (2, 'kiwi')");
			try {
				run("taken").collectAsList();
				fail("expected the duplicate id 2 to fail the action");
			} catch (Exception expected) {
				// The failed batch leaves no row behind, not even apple with id 1.
			}
			try (ResultSet table = connection.createStatement().executeQuery("SELECT COUNT(*) FROM orders")) {
				table.next();
				// A count of 1 means only kiwi is left, so apple's insert from the same batch was
				// not kept.
				assertEquals(1, table.getInt(1));
			}
		}
	}

	@Test
	public void failsWithTheSqlErrorWhenTheSequenceIsMissing() throws Exception {
		try (Connection connection = database("noseq", false)) {
			run("noseq").collectAsList();
			fail("expected the missing sequence to fail the action");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("ORDER_SEQ"));
		}
	}
}
