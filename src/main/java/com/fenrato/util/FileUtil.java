/*
 * Writes an input stream to a file, truncating any existing content, by copying in 10 KB chunks
 * until read returns -1. save prints and rethrows any failure and always closes the output stream.
 * The input stream is left open for the caller.
 */
package com.fenrato.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Save data from InputStream to actual file
	 * @param target The File target
	 * @param dataStream The stream to dump into the file
	 * @throws Exception
	 */
	public static void save(File target, InputStream dataStream) throws Exception{

		try {
			//Create file
			target.createNewFile();

			//Open stream
			FileOutputStream fileOutputStream = new FileOutputStream(target,false);

			try {
				//Copy to the file
				copyStream(dataStream,fileOutputStream);
			} finally {
				fileOutputStream.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	public static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		byte[] buffer = new byte[10*1024];
		int len;

		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}

}
