/*
 * Stand-in for the processing framework's processor interface; the framework itself can't be had.
 * The framework calls init with its configuration, then process, then cleanup.
 */
package com.dalrario.framework.api.spark.processor;

import java.io.Serializable;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public interface CustomProcessor extends Serializable {

	void init(Map<String, Object> conf);

	Dataset<Row> process(Dataset<Row> dataset) throws Exception;

	void cleanup();
}
