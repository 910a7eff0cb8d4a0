package org.elvivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in (not part of the app) for the skins server at SkinManager.SERVER_ADDRESS, serving from
 * stubs/skins: org.elvivio.forecast_weather/skins/_skin_list.xml (the skin folders of icons/ and the
 * PNGs of backgrounds/, with version and long name from skins.properties), skins/<name>.zip (a zip
 * made from the folder icons/<name>), skins/<name>_preview.png and skins/backgrounds/<name>.png.
 * Repeated slashes in a path (the app builds "//") count as one; any other path gives 404. (A path
 * starting with "//" never gets here: the JDK's server answers 400 to it, but the app's HttpClient
 * sends "/org..." for SERVER_ADDRESS + "/org...".)
 */
class SkinsHandler implements HttpHandler {
	private static final String PREFIX = "/org.elvivio.forecast_weather/skins/";
	private static final File SKINS_DIR = new File(StubServer.STUBS_DIR, "skins");
	private static final File ICONS_DIR = new File(SKINS_DIR, "icons");
	private static final File BACKGROUNDS_DIR = new File(SKINS_DIR, "backgrounds");

	/** While this system property is "true", the skins server is down. */
	static final String DOWN = "forecast_weather.skins_server_down";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (Boolean.getBoolean(DOWN)) {
			// the server is down: the connection closes with no reply
			exchange.close();
			return;
		}
		String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
		String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
		byte[] body = null;
		if (name.equals("_skin_list.xml")) {
			body = skinList();
		} else if (name.endsWith(".zip") && new File(ICONS_DIR, name.replace(".zip", "")).isDirectory()) {
			body = zip(new File(ICONS_DIR, name.replace(".zip", "")));
		} else if (name.endsWith("_preview.png") && new File(ICONS_DIR, name).isFile()) {
			body = Files.readAllBytes(new File(ICONS_DIR, name).toPath());
		} else if (name.startsWith("backgrounds/") && new File(SKINS_DIR, name).isFile()) {
			body = Files.readAllBytes(new File(SKINS_DIR, name).toPath());
		}

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "text/xml" : name.endsWith(".zip") ? "application/zip" : "image/png");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The list in the form SkinManager.parseXmlResponse reads. */
	private static byte[] skinList() throws IOException {
		Properties catalogue = new Properties();
		try (Reader reader = Files.newBufferedReader(new File(SKINS_DIR, "skins.properties").toPath(), StandardCharsets.UTF_8)) {
			catalogue.load(reader);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n");
		for (File dir : sorted(ICONS_DIR.listFiles(File::isDirectory))) {
			entry(xml, "skin", dir.getName(), catalogue);
		}
		for (File png : sorted(BACKGROUNDS_DIR.listFiles((dir, fileName) -> fileName.endsWith(".png")))) {
			entry(xml, "background", png.getName().replace(".png", ""), catalogue);
		}
		return xml.append("</list>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void entry(StringBuilder xml, String tag, String name, Properties catalogue) {
		String[] versionAndLongName = catalogue.getProperty(name, "1.0 " + name).split(" ", 2);
		xml.append("\t<").append(tag).append(" zip_name=\"").append(name).append("\" long_name=\"").append(versionAndLongName[1])
				.append("\" version=\"").append(versionAndLongName[0]).append("\"/>\n");
	}

	/** The skin's files at the root of the zip, as SkinManager extracts them into the skin folder. */
	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : sorted(dir.listFiles())) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static File[] sorted(File[] files) {
		Arrays.sort(files);
		return files;
	}
}
