/*
 * Converts between addresses and coordinates using the Google geocoding web service. Each lookup
 * builds a query, downloads the XML reply through Utilities.wget and feeds it to a fresh
 * GeoParser. The parser records the status, the first coordinate pair and the first formatted
 * address. A status other than OK makes either lookup return null, while network and parse
 * failures propagate as exceptions.
 */
package com.dormetor.util;

import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleServices {

	public static class Location {
		public String name;
		public double latitude;
		public double longitude;
		
		public Location() {
		}
		
		public Location(double lat, double lon) {
			this.latitude = lat;
			this.longitude = lon;
		}
		
		public String toString() {
			return new StringBuilder("location (").append(this.latitude).append(", ").append(this.longitude).append(")").toString(); 
		}
	}
	
	public static Location geocode(String location) throws Exception {
		// The address is URL-encoded as UTF-8 so that spaces and other characters survive in the
		// query string.
		String url = new StringBuilder("http://maps.google.com/maps/api/geocode/xml?sensor=false&address=").append(URLEncoder.encode(location, "UTF-8")).toString();
		String buffer = Utilities.wget(new URL(url), null);
		GeoParser parser = new GeoParser();
		parser.parse(buffer);
		// Null whenever the status is anything other than OK.
		return parser.hasError() ? null : parser.getLocation();
	}
	
	public static String reverseGeocode(Location location) throws Exception {
		// Coordinates are appended in Java's default double format, latitude before longitude.
		String url = new StringBuilder("http://maps.google.com/maps/api/geocode/xml?sensor=false&latlng=")
						.append(location.latitude).append(",").append(location.longitude).toString();
		String buffer = Utilities.wget(new URL(url), null);
		GeoParser parser = new GeoParser();
		parser.parse(buffer);
		return parser.hasError() ? null : parser.getPlace();
	}

	private static class GeoParser extends DefaultHandler {
		private Location location;
		/**
		 * Set when the first location element closes, so lat and lng values read after it are
		 * ignored and the first pair wins.
		 */
		private boolean done;
		private boolean hasError;
		private String place;
		
		public GeoParser() {
			location = new Location();
			done = false;
			hasError = false;
		}
		
		public boolean hasError() {
			return hasError;
		}
		
		public Location getLocation() {
			return location;
		}

		public String getPlace() {
			return place;
		}

		public void parse(String buffer) throws Exception {
			StringReader input = new StringReader(buffer);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// never resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(this);
			xmlReader.parse(new InputSource(input));
			input.close();
		}
		
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		}
		
		/**
		 * Holds the text received since the previous end tag, appended across chunks and cleared
		 * at every end tag. It therefore includes any whitespace before the current start tag,
		 * which is why values are trimmed or parsed with Double.parseDouble, which ignores
		 * surrounding whitespace.
		 */
		StringBuffer buffer;
		
		@Override
		public void endElement(String namespaceURI, String localName, String qName) {
			if (qName.equals("location")) {
				done = true;
			}
			else if (qName.equals("status")) {
				System.out.println("status="+buffer); 
				if (!"OK".equals(buffer.toString().trim()))
					hasError = true;
			}
			else if (qName.equals("lat") && !done) {
				location.latitude = Double.parseDouble(buffer.toString());
			}
			else if (qName.equals("lng") && !done) {
				location.longitude = Double.parseDouble(buffer.toString());
			}
			else if (qName.equals("formatted_address") && place == null) {
				place = buffer.toString().trim();
				location.name = place;
			}
			this.buffer = null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (buffer == null)
				buffer = new StringBuffer();
			buffer.append(ch, start, length);
		}
	}


	/**
	 * Runs one geocode and one reverse lookup against the live service and prints both results.
	 */
	public static void main(String[] args) {
		String address = "50250 montgardon";
		Location reference = new Location(47.9752141, 0.2197266);
		try {
			Location location = geocode(address);
			String place = reverseGeocode(reference);
			System.out.println(new StringBuilder("location for '").append(address).append("' : ").append(location).toString());
			System.out.println(new StringBuilder("place for ").append(reference).append(" : ").append(place).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
