/*
 * Stand-in for the processing framework that loads processors: it reads a CSV into a local Spark
 * dataset, then calls init, process and cleanup on SequenceGenProcessor, as the framework does.
 * Arguments: a properties file with the connectionConfig keys, a CSV file with a header row, and
 * the CSV's schema as a Spark DDL string.
 */
package com.dalrario.framework.api.spark.processor;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

import com.norrivio.dalrario.SequenceGenProcessor;

public class ProcessorRunner {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			properties.load(reader);
		}
		Map<String, Object> connectionConfig = new HashMap<String, Object>();
		for (String key : properties.stringPropertyNames()) {
			connectionConfig.put(key, properties.getProperty(key));
		}
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("connectionConfig", connectionConfig);

		SparkSession spark = SparkSession.builder().master("local[*]").appName("ProcessorRunner").getOrCreate();
		try {
			Dataset<Row> input = spark.read().option("header", "true").schema(args[2]).csv(args[1]);
			CustomProcessor processor = new SequenceGenProcessor();
			processor.init(conf);
			// collect runs every partition, so every null id is filled and inserted
			for (Row row : processor.process(input).collectAsList()) {
				System.out.println(row);
			}
			processor.cleanup();
		} finally {
			spark.stop();
		}
	}
}
