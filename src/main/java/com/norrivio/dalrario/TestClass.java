/*
 * Times the conversion of line-delimited JSON records into flat JSON objects, run by two pool
 * workers in parallel. Each worker's run reads an alias file mapping output names to slot paths
 * and parses each data line with JsonIterator. It builds one JSONObject per record through
 * extractVariablesFromSlotJSON, writes the results line by line, and prints elapsed seconds for
 * reading, parsing and writing. main waits for both workers before printing the total.
 */
package com.norrivio.dalrario;

import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.dalrario.jsonlib.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class TestClass extends Thread {

	private String id = null;

	public TestClass(String id) {
		this.id = id;
	}

	public static void main(String[] args) throws IOException {

		// Each TestClass is used only as a Runnable here, so run executes on a pool thread rather
		// than on a thread it starts itself.
		ExecutorService executor = Executors.newFixedThreadPool(2);
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < 2; i++) {
			Runnable worker = new TestClass("" + i);
			executor.execute(worker);
		}
		// This will make the executor accept no new threads
		// and finish all existing threads in the queue
		executor.shutdown();
		// Wait until all threads are finish
		while (!executor.isTerminated()) {

		}
		// Durations are whole seconds by integer division, so 1999 ms prints as 1.
		long endTime = System.currentTimeMillis();
		System.out.println("Finished all threads " + (endTime - startTime) / 1000);
	}

	public void run() {

		// Read the field alias file
		System.out.println("Test Sample User 23/01");

		long startTime = System.currentTimeMillis();
		List<String> fields = null;

		try {
			fields = FileUtils.readLines(new File("/home/user/Downloads/client_sql_query.txt"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		Map<String, String> fieldsMap = new HashMap<String, String>();
		// Each alias line has the form "path as name": "IS.LACCT19 as acct" maps acct to
		// IS.LACCT19. A line without " as " maps its trimmed text to itself, and a repeated name
		// keeps the last path read.
		for (String field : fields) {
			String[] fieldAlias = field.split(" as ");
			if(fieldAlias.length==1) {
				System.out.println("Field Length is one for "+fieldAlias[0]);
				fieldsMap.put(fieldAlias[0].trim(), fieldAlias[0].trim());
			}else {
				fieldsMap.put(fieldAlias[1].trim(), fieldAlias[0].trim());
			}
			
		}
		
		System.out.println(new Date());
		System.out.println(startTime);
		// Read the Slot File Data
		List<String> tests = null;
		try {
			tests = FileUtils.readLines(new File("/home/user/Downloads/client_data_1200.txt"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		long readTime = System.currentTimeMillis();
		System.out.println("Read time = " + (readTime - startTime) / 1000);
		System.out.println(new Date());
		System.out.println(readTime);
		// Process the Data
		List<String> finalData = new ArrayList<String>();
		for (String data : tests) {
			// Each line must hold one whole JSON object; its top-level keys are the slot names
			// used in the alias paths.
			Map<String, Any> dataMap = JsonIterator.deserialize(data.trim()).asMap();
			finalData.add(extractVariablesFromSlotJSON(dataMap, fieldsMap));

		}
		long parseTime = System.currentTimeMillis();
		System.out.println(new Date());
		System.out.println(parseTime);
		System.out.println("Parse time = " + (parseTime - readTime) / 1000);

		// Write the Data
		try {
			FileUtils.writeLines(new File("/home/user/Downloads/client_output.txt"), finalData);
		} catch (IOException e) {
			e.printStackTrace();
		}

		long writeTime = System.currentTimeMillis();
		System.out.println(new Date());
		System.out.println(writeTime);
		System.out.println("Write time = " + (writeTime - parseTime) / 1000);
		System.out.println("Overall time = " + (writeTime - startTime) / 1000);

	}

	/**
	 * Builds a comma-terminated list of values in the HashMap's key order; a two-part path whose
	 * slot is missing adds nothing. The counter check runs after appending, so at most 370 values
	 * are written.
	 */
	private String extractVariablesFromSlot(Map<String, Any> dataMap, Map<String, String> fieldsMap) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String field : fieldsMap.keySet()) {
			String[] fieldLocation = fieldsMap.get(field).split("\\.");
			if (fieldLocation.length >= 2) {
				Any fieldValue = dataMap.get(fieldLocation[0]);
				if (fieldValue != null) {
					if (fieldValue instanceof Any) {
						sb.append(fieldValue.get(fieldLocation[1])).append(",");
					} else {
						sb.append(fieldValue).append(",");
					}

				}

			} else {
				sb.append(dataMap.get(fieldLocation[0])).append(",");
			}

			if(i++ >368) {
				break;
			}
		}

		return sb.toString();
	}

	private String extractVariablesFromSlotJSON(Map<String, Any> dataMap, Map<String, String> fieldsMap) {
		JSONObject map = new JSONObject();

		// Add the static values
		Long cm11 = Long.parseLong(dataMap.get("IS").get("LACCT19").toString().trim().substring(1, 11));
		String CW_TRNSDTTM = dataMap.get("CW").get("TRNSDTTM").toString().substring(1, 4);
		String DX_JULIAN = StringUtils.leftPad(dataMap.get("DX").get("JULIAN").toString(), 3, "0");
		String CW_LSEQ_NO = StringUtils.leftPad(dataMap.get("CW").get("LSEQ_NO").toString(), 10, "0");
		map.put("cm11", cm11);
		// cas_pkey joins characters 1 to 3 of TRNSDTTM, the JULIAN value padded to 3 digits and
		// LSEQ_NO padded to 10, then parses the result as one number: "A123…", "7" and "42" give
		// 1230070000000042.
		map.put("cas_pkey", Long.parseLong(CW_TRNSDTTM + DX_JULIAN + CW_LSEQ_NO));
		for (String field : fieldsMap.keySet()) {
			// First will be the slot name second will be the Key
			String[] fieldLocation = fieldsMap.get(field).split("\\.");
			if (fieldLocation.length >= 2) {
				Any fieldValue = dataMap.get(fieldLocation[0]);
				// "SLOT.NAME[2]" reads element 2 of array NAME inside slot SLOT. As in the plain
				// branch, a missing slot adds no key.
				if(fieldLocation[1].endsWith("]")) {
					// "NAME[2]" splits into "NAME" and "2]", and dropping the bracket gives index
					// 2.
					String[] fieldNameAndIndex = fieldLocation[1].split("\\[");
					String fieldName = fieldNameAndIndex[0];
					int fieldIndex = Integer.parseInt(fieldNameAndIndex[1].trim().replace("]", ""));
					if (fieldValue != null) {
						map.put(field, fieldValue.get(fieldName).get(fieldIndex).object());
					}
				} else {
					
					if (fieldValue != null) {
						if (fieldValue instanceof Any) {
							map.put(field, fieldValue.get(fieldLocation[1]).object());
						} else {
							map.put(field, fieldValue);
						}

					}

				}
				

			} else {
				// A one-part path spelled '' stores that literal text, and a missing top-level key
				// still stores the key with a null value, unlike the two-part branches.
				if (fieldLocation[0].equals("''")) {
					map.put(field, "''");
				} else if (dataMap.get(fieldLocation[0]) != null) {
					map.put(field, dataMap.get(fieldLocation[0]).object());
				} else {
					map.put(field, null);
				}

			}

		}

		return map.toString();
	}
	
	

}
