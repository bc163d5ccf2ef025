/*
 * Starts CServer once for the class on a free HTTP port, with the model wstest-model.xml and the
 * MariaDB test base, then drives its web services over HTTP through call(). start() first requests
 * /model, then inserts two WsBook rows titled with PREFIX and keeps the id of Germinal for /data.
 * clean() deletes every row whose title starts with PREFIX, so rows the tests add go as well. The
 * tests share the server, those rows and whatever objects the server caches between requests. Two
 * tests call JSonWriter and CServlet.readBody directly, without going through HTTP.
 */
package com.dormetor.kit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import com.dormetor.kit.web.CServlet;
import com.dormetor.util.JSonWriter;
import com.dormetor.util.XmlWriter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web services CServer runs (Jetty on a free port) over the MariaDB test base, with the small
 * model wstest-model.xml (class WsBook) and its search-templates.xml.
 */
class CServerTest {

	private static final String HOST = System.getProperty("db.host", "localhost");
	private static final String BASE = System.getProperty("db.base", "dormetor_test");
	private static final String USER = System.getProperty("db.user", "dormetor");
	private static final String PASSWORD = System.getProperty("db.password", "dormetor");
	/** Titles of the rows this test writes, removed at the end. */
	private static final String PREFIX = "cserver-test ";

	/**
	 * The HTTP port of the server, not the database port; db() always connects on 3306.
	 */
	private static int port;
	/**
	 * The generated key of the Germinal row, read by dataServesAFieldValue.
	 */
	private static int germinalId;

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://" + HOST + ":3306/" + BASE + "?useSSL=false", USER, PASSWORD);
	}

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The second argument carries user, password, host, the free port and the base in that
		// order.
		CServer.main(new String[] { "wstest-model.xml", USER + ":" + PASSWORD + "@" + HOST + ":" + port + "/" + BASE });
		// This request comes before the inserts below, because they need the table it builds.
		call("/model", null); // the first request builds the session and the WsBook table
		try (Connection c = db();
				PreparedStatement p = c.prepareStatement("insert into WsBook(title, pages) values (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			// Two rows of 400 pages each; only the generated key of Germinal is kept.
			for (String title : new String[] { "Germinal", "Nana" }) {
				p.setString(1, PREFIX + title);
				p.setInt(2, 400);
				p.executeUpdate();
				try (ResultSet keys = p.getGeneratedKeys()) {
					keys.next();
					if (title.equals("Germinal")) germinalId = keys.getInt(1);
				}
			}
		}
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection c = db(); PreparedStatement p = c.prepareStatement("delete from WsBook where title like ?")) {
			// Deletes both seeded rows and any row with the same prefix in its title.
			p.setString(1, PREFIX + "%");
			p.executeUpdate();
		}
	}

	/**
	 * The status code, the count response header (null when it is absent) and the raw body of one
	 * HTTP answer.
	 */
	private static class Answer {
		int status;
		String count;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** GET, or POST of the body when there is one; gzip answers are unzipped. */
	private static Answer call(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		if (body != null) {
			// With output enabled, HttpURLConnection sends the request as a POST.
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Answer a = new Answer();
		a.status = c.getResponseCode();
		a.count = c.getHeaderField("count");
		// getInputStream throws for error statuses, so bodies of 400 and above, like the 500 of
		// /check, are read from the error stream.
		InputStream is = a.status < 400 ? c.getInputStream() : c.getErrorStream();
		// The gzip stream wraps the body only when the server declares that encoding.
		if ("gzip".equals(c.getContentEncoding())) is = new GZIPInputStream(is);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		is.transferTo(out);
		a.body = out.toByteArray();
		return a;
	}

	@Test
	void modelServesTheModelArchive() throws Exception {
		Answer a = call("/model", null);
		assertEquals(200, a.status);
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(a.body))) {
			// The archive's first entry must be model.xml and must mention the class.
			ZipEntry e = zip.getNextEntry();
			assertEquals("model.xml", e.getName());
			assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("WsBook"));
		}
	}

	@Test
	void queryAnswersTheObjectsOrThoseOfTheFilter() throws Exception {
		Answer all = call("/query?cclass=WsBook", null);
		assertEquals(200, all.status);
		assertTrue(all.text().contains(PREFIX + "Germinal") && all.text().contains(PREFIX + "Nana"), all.text());

		// The filter is sent as the POST body, and the count header must then be 1.
		Answer one = call("/query?cclass=WsBook", "<filter cclass=\"WsBook\"><filter-element class=\"WsBook\" field=\"title\" condition=\"equals\" value=\"" + PREFIX + "Nana\"/></filter>");
		assertEquals("1", one.count);
		assertTrue(one.text().contains(PREFIX + "Nana"));
	}

	@Test
	void queryAnswersJsonWhenAsked() throws Exception {
		JSONObject json = (JSONObject) JSONValue.parseWithException(call("/query?cclass=WsBook&json=true", null).text());
		// The JSON has an objects array whose first element maps WsBook to the array of books.
		List<?> books = (JSONArray) ((JSONObject) ((JSONArray) json.get("objects")).get(0)).get("WsBook");
		List<?> titles = books.stream().map(b -> ((JSONObject) b).get("title")).collect(Collectors.toList());
		assertTrue(titles.containsAll(List.of(PREFIX + "Germinal", PREFIX + "Nana")), titles.toString());
	}

	@Test
	void jsonWritesAnEmptyChildListAsAnEmptyArray() throws Exception {
		java.io.StringWriter out = new java.io.StringWriter();
		JSonWriter json = new JSonWriter(new java.io.PrintWriter(out));
		// The first Echeancier gets no Effet and the second gets one, so the same effets list is
		// written empty once and filled once.
		for (int effets = 0; effets < 2; effets++) {
			json.open("Echeancier", new XmlWriter.Attribute("id", String.valueOf(effets)));
			json.open("effets", new XmlWriter.Attribute[0]);
			for (int i = 0; i < effets; i++)
				json.addEmpty("Effet", new XmlWriter.Attribute("montant", "10"));
			json.close("effets");
			json.close("Echeancier");
		}
		// Closing ends the document, so it parses as one JSON object with an Echeancier array.
		json.close();
		JSONArray records = (JSONArray) ((JSONObject) JSONValue.parseWithException(out.toString())).get("Echeancier");
		assertEquals("[]", ((JSONObject) records.get(0)).get("effets").toString());
		// The filled list becomes an array holding one object, and that object maps Effet to an
		// array of its attribute objects.
		assertEquals("[{\"Effet\":[{\"montant\":\"10\"}]}]", ((JSONObject) records.get(1)).get("effets").toString());
	}

	@Test
	void bodyKeepsACharacterCutByTheReadBuffer() throws Exception {
		// 1023 spaces, then É: its two bytes fall on either side of the first 1024-byte read
		String text = " ".repeat(1023) + "\u00c9mile";
		ByteArrayInputStream bytes = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		// Hands out the prepared bytes one at a time, and reports itself finished when none are
		// left.
		ServletInputStream in = new ServletInputStream() {
			public int read() {
				return bytes.read();
			}

			public boolean isFinished() {
				return bytes.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener l) {
			}
		};
		// A proxy request that answers getInputStream with the stream above and null for every
		// other method.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getInputStream") ? in : null);
		// readBody is called from inside a CServlet subclass.
		String body = new CServlet() {
			String body() throws Exception {
				return readBody(request).toString();
			}
		}.body();
		// Equality shows that the É split across the buffer boundary is decoded as one character.
		assertEquals(text, body);
	}

	@Test
	void checkReportsAMissingMandatoryField() throws Exception {
		// A WsBook with pages but no title must be refused with 500, and the answer must name the
		// title field.
		Answer missing = call("/check", "<transaction><create cclass=\"WsBook\"><WsBook><pages>12</pages></WsBook></create></transaction>");
		assertEquals(500, missing.status);
		assertTrue(missing.text().contains("field=\"title\""), missing.text());

		// With a title and no pages the check passes, so pages is not required.
		assertEquals(200, call("/check", "<transaction><create cclass=\"WsBook\"><WsBook><title>" + PREFIX + "Checked</title></WsBook></create></transaction>").status);
	}

	/** True when this machine routes multicast over loopback (.ci/run sets it up), so no datagram leaves it. */
	private static boolean multicastOnLoopback() throws Exception {
		return Files.exists(Paths.get("/proc/net/route")) && Files.readAllLines(Paths.get("/proc/net/route")).stream()
				.anyMatch(line -> line.matches("lo\\s+000000E0\\s.*"));
	}

	@Test
	void submitStoresTheTransaction() throws Exception {
		// a stored change is announced to the other clients, over multicast when no broker runs
		assumeTrue(multicastOnLoopback(), "multicast is not routed over loopback here");
		// Success is checked through both the HTTP status and the pages value read back from the
		// base.
		Answer a = call("/submit", "<transaction><create cclass=\"WsBook\"><WsBook><title>" + PREFIX + "Submitted</title><pages>7</pages></WsBook></create></transaction>");
		assertEquals(200, a.status, a.text());
		try (Connection c = db(); PreparedStatement p = c.prepareStatement("select pages from WsBook where title = ?")) {
			p.setString(1, PREFIX + "Submitted");
			try (ResultSet rs = p.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(7, rs.getInt(1));
			}
		}
	}

	@Test
	void dataServesAFieldValue() throws Exception {
		// Relies on the row start() inserted and on the id it recorded.
		Answer a = call("/data?cclass=WsBook&cfield=title&id=" + germinalId, null);
		assertEquals(200, a.status);
		assertEquals(PREFIX + "Germinal", a.text());
	}

	@Test
	void contentRendersTheListAndTheSearchResult() throws Exception {
		Answer list = call("/content?cclass=WsBook&template=__LIST", null);
		assertEquals(200, list.status, list.text());
		assertTrue(list.text().contains(PREFIX + "Nana"), list.text());

		Answer pdf = call("/content?cclass=WsBook&template=__LIST&type=pdf", null);
		// With type=pdf the same list is served as a PDF document, whose body starts with %PDF.
		assertEquals("%PDF", new String(pdf.body, 0, 4, StandardCharsets.US_ASCII));

		// the class is cached now, so the search filter is applied to the cached objects
		call("/query?cclass=WsBook", null);
		// The space of PREFIX is sent as %20. The value ends in Germi, which matches Germinal and
		// not Nana, hence a count of 1.
		Answer found = call("/content?cclass=WsBook&template=__LIST&search=true&title=" + PREFIX.replace(" ", "%20") + "Germi", null);
		assertEquals("1", found.count);
		assertTrue(found.text().contains(PREFIX + "Germinal") && !found.text().contains(PREFIX + "Nana"), found.text());
	}

	@Test
	void searchFormDescribesTheFieldsOfTheSearchTemplate() throws Exception {
		Answer a = call("/search-form?cclass=WsBook", null);
		assertEquals(200, a.status, a.text());
		// The form must contain an input named after the title field.
		assertTrue(a.text().contains("name=\"title\""), a.text());
	}
}
