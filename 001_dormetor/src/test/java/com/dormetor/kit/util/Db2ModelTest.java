/*
 * Creates a Db2ModelProbe table in the MariaDB test base and points Db2Model at that base through
 * the db2model.db.* system properties. It then runs Db2Model.main with System.out sent to a
 * buffer. A finally block restores System.out, clears the properties and drops the table, whether
 * main succeeds or throws. The XML part of the captured output is parsed as a CModel. The probe's
 * auto-increment key, its varchar(40) not null column and its decimal column are checked for the
 * fields they become.
 */
package com.dormetor.kit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CTextField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Db2Model reads the MariaDB test base (db2model.db.* properties) and prints its model.
 */
class Db2ModelTest {

	private static final String HOST = System.getProperty("db.host", "localhost");
	private static final String PORT = System.getProperty("db.port", "3306");
	private static final String BASE = System.getProperty("db.base", "dormetor_test");
	private static final String USER = System.getProperty("db.user", "dormetor");
	private static final String PASSWORD = System.getProperty("db.password", "dormetor");

	@Test
	void printsTheModelOfTheBaseTables() throws Exception {
		// Name and value pairs. The same array is used to set the properties before the run and to
		// clear them after it.
		String[][] settings = { { "db2model.db.host", HOST }, { "db2model.db.port", PORT }, { "db2model.db.base", BASE },
				{ "db2model.db.user", USER }, { "db2model.db.password", PASSWORD } };
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + BASE + "?useSSL=false", USER, PASSWORD);
				Statement s = c.createStatement()) {
			s.executeUpdate("create table Db2ModelProbe (probeId int auto_increment primary key, label varchar(40) not null, amount decimal(11,2))");
			try {
				for (String[] setting : settings) System.setProperty(setting[0], setting[1]);
				// Autoflush is on and the encoding is UTF-8, matching the UTF-8 decoding of the
				// buffer further down.
				System.setOut(new PrintStream(out, true, "UTF-8"));
				Db2Model.main(new String[0]);
			} finally {
				// Standard output is restored first, so later output from this test is no longer
				// captured.
				System.setOut(stdout);
				for (String[] setting : settings) System.clearProperty(setting[0]);
				s.executeUpdate("drop table Db2ModelProbe");
			}
		}
		// the XML follows the column listing Db2Model prints first
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("<?xml"), printed);
		// The text before the first <?xml is the column listing and is cut off before parsing.
		CModel model = CModel.parse(new ByteArrayInputStream(printed.substring(printed.indexOf("<?xml")).getBytes(StandardCharsets.UTF_8)));
		CClass probe = model.getCClass("Db2ModelProbe");
		assertEquals("__AUTO_INCREMENT", probe.getField("probeId").getDefaultValue());
		assertTrue(probe.getField("label") instanceof CTextField);
		// A varchar(40) column becomes a text field of length 40.
		assertEquals(40, ((CTextField) probe.getField("label")).getLength());
		assertTrue(probe.getField("amount") instanceof CNumberField);
	}
}
