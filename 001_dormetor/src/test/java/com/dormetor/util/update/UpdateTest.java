/*
 * Packs a version 42 of compta.jar plus lib/calm.jar into a site folder with UpdateBuilder and
 * serves that folder from a local HTTP server. It then calls Update.runUpdate twice against it.
 * From version 41 the files must land in home and the restart command must run there. From version
 * 42 the call must report the program as up to date.
 */
package com.dormetor.util.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.util.UpdateBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An update package built by UpdateBuilder and served over HTTP is found and installed by the
 * update check of the program at start-up; an installed version is left as it is.
 */
class UpdateTest {

	@Test
	void aNewerVersionIsInstalledAndTheCurrentOneIsUpToDate(@TempDir Path dir) throws Exception {
		File site = Files.createDirectories(dir.resolve("site")).toFile();
		File home = Files.createDirectories(dir.resolve("home")).toFile();
		File jar = Files.writeString(dir.resolve("compta.jar"), "version 42").toFile();
		File lib = Files.writeString(dir.resolve("calm.jar"), "calm 42").toFile();
		UpdateBuilder builder = new UpdateBuilder(site, "compta");
		// A null folder puts the file at the root of the package, while lib places calm.jar in a
		// lib subfolder, where it is later expected under home.
		builder.addFile(null, jar);
		builder.addFile("lib", lib);
		builder.build("42");

		// Port 0 lets the system choose a free port, which getAddress reports for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/updates/ledger/", exchange -> {
			// Any request under the context is answered with the site file of the same last path
			// segment; a missing file gets 404 with length -1, which sends no body.
			Path file = site.toPath().resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
			byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/updates/ledger");
			// the version as DormeTor.checkUpdate passes it, the restart command run in home
			assertFalse(Update.runUpdate("compta", url, "41 (omnikit version 7)", home.getPath(), "touch restarted"));
			assertEquals("version 42", Files.readString(home.toPath().resolve("compta.jar")));
			assertEquals("calm 42", Files.readString(home.toPath().resolve("lib/calm.jar")));
			// The restart command may finish after runUpdate returns, so the test polls up to 100
			// times at 50 ms, about five seconds, for the file it creates.
			for (int i = 0; i < 100 && !new File(home, "restarted").exists(); i++)
				Thread.sleep(50);
			assertTrue(new File(home, "restarted").exists(), "the program restarted");

			// At version 42 nothing newer is offered, and the call returns true.
			assertTrue(Update.runUpdate("compta", url, "42 (omnikit version 7)", home.getPath(), "touch again"));
		} finally {
			server.stop(0);
		}
	}
}
