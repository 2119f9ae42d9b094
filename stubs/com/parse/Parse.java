package com.parse;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Parse client SDK, whose server is gone: objects are kept by class in a small
 * JSON file in the app's files directory, and queries match against what is stored there.
 */
public class Parse {
	private static final String STORE_FILE = "parse_store.json";
	private static Context sContext;

	/**
	 * Keeps the application context; the ids are not checked.
	 */
	public static void initialize(Context context, String applicationId, String clientKey) {
		sContext = context.getApplicationContext();
	}

	static synchronized JSONObject readStore() throws IOException, JSONException {
		File file = storeFile();
		return file.exists() ? new JSONObject(FileUtils.readFileToString(file, "UTF-8")) : new JSONObject();
	}

	static synchronized void writeStore(JSONObject store) throws IOException {
		FileUtils.writeStringToFile(storeFile(), store.toString(), "UTF-8");
	}

	private static File storeFile() throws IOException {
		if (sContext == null) throw new IOException("Parse.initialize has not been called");
		return new File(sContext.getFilesDir(), STORE_FILE);
	}
}
