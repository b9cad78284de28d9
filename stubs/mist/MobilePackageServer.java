/*
 * Stand-in for the package server that the Host setting names, which can't be had here.
 * Serves GET /mist/MobilePackage?...&Action=GetFiles with the files of
 * <folder>/<SolutionName>/<ProjectName>/ zipped; a project it doesn't have gets 404.
 * Start: java mist.MobilePackageServer <folder> <port>
 */
package mist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MobilePackageServer implements HttpHandler {
	private final File folder;

	public MobilePackageServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
		server.createContext("/mist/MobilePackage", new MobilePackageServer(new File(args[0])));
		server.start();
		System.out.println("Serving the projects of " + args[0] + " on port " + args[1]);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		File project = new File(folder, query.get("SolutionName") + "/" + query.get("ProjectName"));

		if (!"GetFiles".equals(query.get("Action")) || !project.isDirectory()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, 0);
		try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody())) {
			addFiles(zip, project, "");
		}
	}

	//Adds the files under the folder with paths relative to the project folder
	private void addFiles(ZipOutputStream zip, File directory, String prefix) throws IOException {
		for (File file : directory.listFiles()) {
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				addFiles(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}
}
