/*
 * Rewrites image and document blobs stored in one SQL table so that content and file name agree
 * and large images shrink. The constructor builds a one-class model (numeric primary key, text
 * name, lazily loaded blob) and a session over the given provider; optimize and list then query
 * every row of that class. For each row, optimize compares the blob's detected file type with the
 * name's extension and sends it to one of three converters, which re-encode the blob and write it
 * back through session.update unless the test flag is set. With test set, each converter only
 * prints what it found.
 */
package com.dormetor.kit.util;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.kit.template.pdf.PdfUtils;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.apache.activemq.util.ByteArrayOutputStream;

public class CDataFieldOptimizer {

	private CSession session;
	private CClass cclass;
	private String idColumn;
	private String nameColumn;
	private String blobColumn;
	/**
	 * Pixel limit checked by jpgToJpg and passed to the resize call.
	 */
	private int maxSize = 1500;
	public CDataFieldOptimizer(CSqlDataProvider provider,String table, String idColumn, String nameColumn, String blobColumn) {
		// Changes the level through the static Log API, so it affects every later Log call in the
		// process.
		Log.setLevel(Log.LOG);
		this.idColumn = idColumn;
		this.nameColumn = nameColumn;
		this.blobColumn = blobColumn;
		cclass = new CClass(table);
		CNumberField idField = new CNumberField(idColumn);
		idField.addTag(CEntity.Tag.PRIMARY_KEY);
		cclass.addField(idField);
		CTextField nameField = new CTextField(nameColumn);
		cclass.addField(nameField);
		CDataField blobField = new CDataField(blobColumn);
		// Marked LAZY_LOAD so the blob column is tagged for on-demand loading, apart from the id
		// and name.
		blobField.addTag(CEntity.Tag.LAZY_LOAD);
		cclass.addField(blobField);
		CModel model = new CModel("opt");
		model.add(cclass);
		session = new CSession(provider);
		session.setModel(model);
	}
	
	public void optimize(boolean test) throws Exception
	{
		CObjectSet set = session.query(cclass);
		Log.log("size : "+set.size());
		for (CObject obj : set) {
			String id = obj.getId();
			String name = obj.getString(nameColumn);
			byte[] blob = (byte[])obj.getValue(blobColumn);
			// Rows without content are skipped before type detection.
			if (blob == null)
				continue;
			String type = Utilities.getFileType(blob);
			String extension = Utilities.getFileExtension(name);
			Log.log("id="+id+" type="+type+", name="+name+" blob size="+blob.length);
			// Skipped when the type can't be detected or the name has no extension, since there is
			// nothing to compare.
			if (type == null || extension == null )
			{
				continue;
			}
			// On a mismatch only a PNG stored under a jpg name is converted; every other mismatch
			// is just warned about, and continue keeps it away from the type branches below.
			if (!type.equalsIgnoreCase(extension))
			{
				Log.warning("bad content given filename, find "+type+" but file is "+extension);
				if (type.equalsIgnoreCase("png") && extension.equalsIgnoreCase("jpg"))
					pngToJpg(obj, test);
				continue;
			}
			if (type.equalsIgnoreCase("png"))
			{
				// Matching PNG files are reported but left unchanged.
				System.out.println("png");
			}
			else if (type.equalsIgnoreCase("jpg"))
			{
				jpgToJpg(obj, test);
			}
			else if (type.equalsIgnoreCase("pdf"))
			{
				pdfToJpg(obj, test);
			}
		}
	}
	
	private void pdfToJpg(CObject obj, boolean test) throws Exception
	{
		// Conversion failures anywhere in the try block are logged and the row is left untouched,
		// so one bad PDF doesn't stop the loop in optimize.
		byte[] data = obj.getData(blobColumn);
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try {
			byte[] img = PdfUtils.convertToImage(is);
			if (img != null) {
				System.out.println("pdf convertable to jpg, pdf size="+data.length+" jpg size="+img.length);
				if (!test) {
					String name = obj.getString(nameColumn);
					// The whole name is lowercased before the swap, so "Scan.PDF" becomes
					// "scan.jpg".
					name = name.toLowerCase().replace(".pdf", ".jpg");
					obj.setValue(nameColumn, name);
					obj.setValue(blobColumn, img);
					session.update(obj);
				}
			}
		}
		catch (Throwable e)
		{
			Log.error("bug dans PdfUtils.convertToImage, skip");
		}
	}
	
	private void jpgToJpg(CObject obj, boolean test) throws Exception
	{
		byte[] blob = obj.getData(blobColumn);
		ByteArrayInputStream is = new ByteArrayInputStream(blob);
		// ImageIO.read returns null when no installed reader can decode the bytes; such rows are
		// left as they are.
		BufferedImage image = ImageIO.read(is);
		if (image == null)
			return;
		int w = image.getWidth();
		int h = image.getHeight();
		// Both sides must exceed maxSize: 2000x1200 is kept because its height is within 1500,
		// while 2000x1600 is resized.
		if (w > maxSize && h > maxSize)
		{
			System.out.println("-------------------> BIG jpg image, w="+w+" h="+h);
			if (!test) {
				image = UIUtilities.createBufferedImage(UIUtilities.resize(image, maxSize), BufferedImage.TYPE_INT_RGB);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", os);
				os.close();
				System.out.println("size before : "+blob.length+", after="+os.toByteArray().length);
				if (!test) {
					obj.setValue(blobColumn, os.toByteArray());
					session.update(obj);
				}
			}
		}
	}
	
	private void pngToJpg(CObject obj, boolean test) throws Exception
	{
		byte[] blob = obj.getData(blobColumn);
		ByteArrayInputStream is = new ByteArrayInputStream(blob);
		BufferedImage png = ImageIO.read(is);
		if (png == null)
			return;
		// Redrawn as TYPE_INT_RGB to drop any alpha channel, which JPEG can't store; the name
		// already ends in jpg, so only the blob changes.
		BufferedImage image = UIUtilities.createBufferedImage(png, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", os);
		os.close();
		System.out.println("size before : "+blob.length+", after="+os.toByteArray().length);
		if (!test) {
			obj.setValue(blobColumn, os.toByteArray());
			session.update(obj);
		}
	}
	
	public void list()
	{
		// Logs each row's id, detected type, name and blob size without changing anything.
		CObjectSet set = session.query(cclass);
		Log.log("size : "+set.size());
		for (CObject obj : set) {
			String id = obj.getId();
			String name = obj.getString(nameColumn);
			byte[] blob = (byte[])obj.getValue(blobColumn);
			String type = Utilities.getFileType(blob);
			Log.log("id="+id+" type="+type+", name="+name+" blob size="+blob.length);
		}
	}
	
	public static void main(String[] args)
	{
		try {
			// Connection settings come from cdatafieldoptimizer.db.* system properties, with
			// defaults for all but the password.
			CSqlDataProvider provider = new CSqlDataProvider(System.getProperty("cdatafieldoptimizer.db.host", "localhost"), System.getProperty("cdatafieldoptimizer.db.port", "3306"), System.getProperty("cdatafieldoptimizer.db.base", "SAMPLEBASE"), System.getProperty("cdatafieldoptimizer.db.user", "dbuser"), System.getProperty("cdatafieldoptimizer.db.password"));
			CDataFieldOptimizer optimizer = new CDataFieldOptimizer(provider, "PieceEcriture","pieceEcritureId", "nom", "image");
			optimizer.list();
			// Called with false, so conversions are written to the database, not just reported.
			optimizer.optimize(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
