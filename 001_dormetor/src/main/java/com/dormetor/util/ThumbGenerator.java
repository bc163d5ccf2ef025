/*
 * Produces thumbnail image bytes from file contents. Raster images are decoded and resized
 * directly; PDFs are rendered from their first page; word-processor and spreadsheet documents are
 * first saved to a temporary PDF, which is then rendered the same way. The type comes from the
 * caller's extension or else from Utilities.getFileType on the bytes, and an unknown or unlisted
 * type yields null. size is passed on to UIUtilities.resize as the target size.
 */
package com.dormetor.util;

import com.dormetor.ui.UIUtilities;
import com.dormetor.util.doc.AsposeWordDoc;
import com.dormetor.util.sheet.AsposeExcelSheet;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.jpedal.PdfDecoder;
import org.jpedal.exception.PdfException;

public class ThumbGenerator {
	public static void setFontDir(String fontDir) {
	}

	/**
	 * Only static methods are offered, so instances are not meant to be created from outside.
	 */
	private ThumbGenerator() {
	}

	public static byte[] createThumb(File file, int size) throws Exception {
		byte[] content = Utilities.readFileData(file);
		return createThumb(content, size);
	}

	public static byte[] createThumb(byte[] content, int size) throws RuntimeException {
		return createThumb(null, content, size);
	}
	
	/**
	 * extension is compared exactly, so it must be lowercase and without a dot: "PNG" or ".png"
	 * matches no branch and gives null. Every checked exception, including those from the
	 * converters, is rethrown wrapped in a RuntimeException.
	 */
	public static byte[] createThumb(String extension, byte[] content, int size) throws RuntimeException {
		try {
			String type = extension != null ? extension :Utilities.getFileType(content);

			if (type == null)
			{
				Log.warning("unreconized content in createThumb");
				return null;
			}
			Image thumb = null;
            if( type.equals("png") || type.equals("jpg") || type.equals("tif") || type.equals("gif") ) {
            	thumb = UIUtilities.createImage( content );
            	thumb = UIUtilities.resize(thumb, size);
            } else if( type.equals("pdf") ) {
                thumb = pdfToImage( new ByteArrayInputStream( content ), size );
            } else if( type.equals("doc") || type.equals("odt") || type.equals("docx") ) {
            	thumb = wordToImage( new ByteArrayInputStream( content ), size );
            } else if( type.equals("xls") || type.equals("xlsx") || type.equals("ods") ) {
            	thumb = excelToImage( new ByteArrayInputStream( content ), size );
            }
			// Reached with a null thumb when the type matched none of the lists above.
			if( thumb == null )
				return null;
			// UIUtilities.getImageContent turns the resized image into the returned bytes.
			return UIUtilities.getImageContent( thumb );
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Image wordToImage( File word, int size ) throws Exception {
		FileInputStream is = new FileInputStream( word );
		try {
			return wordToImage( is, size );
		} finally {
			is.close();
		}
	}
	
	/**
	 * The document is loaded from the stream, saved as a PDF to a temporary file obtained from
	 * Utilities.getTmpFile, and that PDF's first page is rendered at the given size.
	 */
	public static Image wordToImage( InputStream is, int size ) throws Exception {
		AsposeWordDoc doc = new AsposeWordDoc();
		doc.load( is );
		File tmpFile = Utilities.getTmpFile( null, "tmp.pdf" );
		doc.saveToPDF( tmpFile);
		return pdfToImage( tmpFile, size);
	}

	/**
	 * Same route as wordToImage, using the spreadsheet wrapper to produce the intermediate PDF.
	 */
	public static Image excelToImage( InputStream is, int size ) throws Exception {
		AsposeExcelSheet doc = new AsposeExcelSheet();
		doc.load( is );
		File tmpFile = Utilities.getTmpFile( null, "tmp.pdf" );
		doc.saveToPDF( tmpFile);
		return pdfToImage( tmpFile, size);
	}

	
    /**
     * The file stream is closed in finally, even when rendering fails.
     */
    public static Image pdfToImage( File pdf, int size ) throws Exception {
		FileInputStream is = new FileInputStream( pdf );
		try {
			return pdfToImage( is, size );
		} finally {
			is.close();
		}
	}

	/**
	 * Renders page 1 of the PDF, resizes it and converts the result to a BufferedImage.
	 * closePdfFile runs in finally, so the decoder releases the document on success and on
	 * failure.
	 */
	public static Image pdfToImage( InputStream is, int size ) throws PdfException {
	    //this extracts the content 
	    PdfDecoder decode_pdf=new PdfDecoder(true);
	    
	    decode_pdf.useHiResScreenDisplay(true);

	    try {
	    decode_pdf.openPdfFileFromInputStream( is, false );
	     // render the first page and scale it to the thumb size
	     BufferedImage image_to_save = decode_pdf.getPageAsImage(1);   
	     image_to_save = UIUtilities.createBufferedImage( UIUtilities.resize( image_to_save, size ) );
	     System.out.println( image_to_save );
	     return image_to_save;
	    } finally {
	    	decode_pdf.closePdfFile();
	    }
	}

	/**
	 * Always writes PNG to fileName; an IOException is printed rather than thrown.
	 */
	public static void saveImage(BufferedImage image, float quality, String fileName) {
		   try {
			    ImageIO.write( image, "png", new File(fileName));
		   } catch (IOException ioe) {
			   ioe.printStackTrace();
		   }
	}
	
	
	/**
	 * Manual check that renders a PDF and a word document from fixed temporary paths into PNG
	 * files.
	 */
	public static void main(String args[]) {
   	 try {
    	    PdfDecoder decode_pdf=new PdfDecoder(true);
    	   
    	    
    	    decode_pdf.useHiResScreenDisplay(true);
    	    
    	    /**
    	     * open the file (and read meta data)
    	     */
    	    String pdfToDecode="/tmp/test.pdf";
    	    
    	    decode_pdf.openPdfFile(pdfToDecode);
    	    
    	    
    	    BufferedImage image_to_save = decode_pdf.getPageAsImage(1);   
    	    image_to_save = UIUtilities.createBufferedImage( UIUtilities.resize( image_to_save, 100 ) );
    	    System.out.println( image_to_save );
    	    saveImage( image_to_save, 0.9f, "/tmp/test.png" );
    		Image wimg = wordToImage( new File("/tmp/test.doc"), 100 );
    		ThumbGenerator.saveImage( UIUtilities.createBufferedImage( wimg ), 0.9f, "/tmp/test2.png" );
    		
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}

    
		new ThumbGenerator();
		
	}
}
