/*
 * Runs CDataFieldOptimizer on an OptimizerPiece table that each test creates in the MariaDB test
 * base, using the db.* system properties or their defaults. Each test inserts images made by
 * image(), runs the optimizer, reads the rows back over its own JDBC connection and drops the
 * table in finally. The first test checks that a 2000 by 1800 JPEG shrinks to 1500 by 1350 and
 * that a PNG stored under a .jpg name is rewritten as JPEG at its own size. The second checks that
 * a row with a null image does not stop the row after it from being shrunk.
 */
package com.dormetor.kit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * CDataFieldOptimizer as its main runs it (list, then optimize for real), on a table of its own in
 * the MariaDB test base.
 */
class CDataFieldOptimizerTest {

	private static final String HOST = System.getProperty("db.host", "localhost");
	private static final String PORT = System.getProperty("db.port", "3306");
	private static final String BASE = System.getProperty("db.base", "dormetor_test");
	private static final String USER = System.getProperty("db.user", "dormetor");
	private static final String PASSWORD = System.getProperty("db.password", "dormetor");

	private static byte[] image(int width, int height, int type, String format) throws Exception {
		// A red filled oval on an image of the given size and pixel type, encoded in the given
		// ImageIO format. The ARGB type written as png keeps an alpha channel.
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillOval(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	@Test
	void shrinksBigJpegsAndTurnsPngNamedJpgIntoJpeg() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + BASE + "?useSSL=false", USER, PASSWORD);
				Statement s = c.createStatement()) {
			s.executeUpdate("create table OptimizerPiece (pieceId int auto_increment primary key, nom varchar(255), image mediumblob)");
			try {
				try (PreparedStatement p = c.prepareStatement("insert into OptimizerPiece(nom, image) values (?, ?)")) {
					p.setString(1, "scan.jpg");
					// 2000 by 1800 is the large scan the optimizer is expected to shrink.
					p.setBytes(2, image(2000, 1800, BufferedImage.TYPE_INT_RGB, "jpg"));
					p.executeUpdate();
					// a screenshot: PNG with transparency, saved under a .jpg name
					p.setString(1, "capture.jpg");
					p.setBytes(2, image(300, 200, BufferedImage.TYPE_INT_ARGB, "png"));
					p.executeUpdate();
				}
				// The table name, then its key, name and content columns, as created above.
				CDataFieldOptimizer optimizer = new CDataFieldOptimizer(new CSqlDataProvider(HOST, PORT, BASE, USER, PASSWORD), "OptimizerPiece", "pieceId", "nom", "image");
				optimizer.list();
				optimizer.optimize(false);

				// Ordered by pieceId, so the scan is read first and the capture second, in
				// insertion order.
				try (ResultSet rs = s.executeQuery("select nom, image from OptimizerPiece order by pieceId")) {
					rs.next();
					BufferedImage scan = ImageIO.read(new ByteArrayInputStream(rs.getBytes(2)));
					// 2000 to 1500 and 1800 to 1350 are both a factor of 0.75, so the proportions
					// are kept.
					assertEquals(1500, scan.getWidth());
					assertEquals(1350, scan.getHeight());
					rs.next();
					byte[] capture = rs.getBytes(2);
					// The PNG bytes came back as a JPEG, but the width of 300 shows the capture
					// was not resized.
					assertEquals("jpg", Utilities.getFileType(capture));
					assertEquals(300, ImageIO.read(new ByteArrayInputStream(capture)).getWidth());
				}
			} finally {
				// The table is dropped even when an assertion fails, so the next test can create
				// it again.
				s.executeUpdate("drop table OptimizerPiece");
			}
		}
	}

	@Test
	void goesOnPastARowWithoutContent() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + BASE + "?useSSL=false", USER, PASSWORD);
				Statement s = c.createStatement()) {
			s.executeUpdate("create table OptimizerPiece (pieceId int auto_increment primary key, nom varchar(255), image mediumblob)");
			try {
				try (PreparedStatement p = c.prepareStatement("insert into OptimizerPiece(nom, image) values (?, ?)")) {
					// a piece whose file was never attached
					p.setString(1, "vide.jpg");
					// A null array stores SQL NULL in the image column.
					p.setBytes(2, null);
					p.executeUpdate();
					p.setString(1, "scan.jpg");
					p.setBytes(2, image(2000, 1800, BufferedImage.TYPE_INT_RGB, "jpg"));
					p.executeUpdate();
				}
				CDataFieldOptimizer optimizer = new CDataFieldOptimizer(new CSqlDataProvider(HOST, PORT, BASE, USER, PASSWORD), "OptimizerPiece", "pieceId", "nom", "image");
				optimizer.optimize(false);

				// Selecting by name leaves out the null row. A width of 1500 shows that the row
				// inserted after the null one was still optimized.
				try (ResultSet rs = s.executeQuery("select image from OptimizerPiece where nom = 'scan.jpg'")) {
					rs.next();
					assertEquals(1500, ImageIO.read(new ByteArrayInputStream(rs.getBytes(1))).getWidth());
				}
			} finally {
				s.executeUpdate("drop table OptimizerPiece");
			}
		}
	}
}
