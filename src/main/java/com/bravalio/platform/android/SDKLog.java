package com.bravalio.platform.android;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Appends the SDK's log lines to sdk_log.txt in the app's files folder. */
public class SDKLog {
	public static final String LOG_FILE = "sdk_log.txt";

	public static synchronized void writeLogTOFile(String msg, int level) {
		if (Constant.activity == null) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(new File(Constant.activity.getFilesDir(), LOG_FILE), true);
			writer.write(System.currentTimeMillis() + " [" + level + "] " + msg + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
