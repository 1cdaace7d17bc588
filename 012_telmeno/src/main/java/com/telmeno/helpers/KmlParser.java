package com.telmeno.helpers;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simplified parser for KML files.
 * It only uses minimal features of KML.
 * It is able to handle lists of points in KML.
 *
 */

public class KmlParser extends DefaultHandler {

	/**
	 * SAX handler that turns coordinates inside Placemark elements into Locations. It can be used
	 * once only, because points add up across parses.
	 */
	private boolean inCoordinates      = false;
	private boolean inPlacemark        = false;
	private boolean inAccuracy 		   = false;	
	
	private String buffer ;
	
	private float accuracy = 0;
	
	/**
	 * Package-private; callers should use getCount and getLocation.
	 */
	Vector<Location> locations = new Vector<Location>(); 
	
	public KmlParser() {
		super();
		buffer = new String();
	}
	
	/**
	 * This method can be used to actually invoke parsing of KML file
	 * @param sFileName - the name of KML-file to parse
	 * @return true if parsing has completed successfully or false if any 
	 *         error occurred during parsing
	 */
	public boolean parseFile(String sFileName) {
		boolean ret = false;
		if (sFileName != null) {
			
			SAXParserFactory spf;
			javax.xml.parsers.SAXParser saxParser;
			spf = SAXParserFactory.newInstance();
			// startElement and endElement match on localName, which only a namespace-aware parser
			// fills in.
			spf.setNamespaceAware(true);
			try {
				saxParser = spf.newSAXParser();
				File file = new File(sFileName);
				saxParser.parse(file, this);
				ret = true;
			}  catch (SAXException e) {
				Logger.error(getClass().getName(),"Unable to get a parser instance for KML file or XML structure problem! " + e.getMessage());
			} catch (ParserConfigurationException e) 
			{
				Logger.error(getClass().getName(),"Unable to get a parser instance for KML file, indeed! " + e.getMessage());
			} catch (FactoryConfigurationError e) 
			{
				Logger.error(getClass().getName(),"Unable to get an XML parser: " + e.getMessage());
			} catch (IOException e) 
			{
				Logger.error(getClass().getName(),"Error while reading KML file: " + e.getMessage());
			}
			
		} else {
			Logger.error(getClass().getName(),"Error : null file name");
		}
		return ret;
	}
	
	public void startElement(String namespaceURI, 
			String localName,
			String qName, 
			Attributes attr) throws SAXException 
	{
		// localName is compared, so parseFile makes the parser namespace-aware.
		if (localName.equalsIgnoreCase("coordinates")) {
			inCoordinates = true;
		} else {
			if (localName.equalsIgnoreCase("Placemark")) {
				inPlacemark = true;
			} else {
				if (localName.equalsIgnoreCase("hAccuracy")) {
					inAccuracy = true;
					// Accuracy is reset at each hAccuracy element, so a placemark without one uses
					// 0, which means no accuracy is set.
					accuracy = 0;
				}
			}
			
		}
	}
	
	/**
	 * SAX may split text across calls, so a tuple cut at a chunk boundary is kept in buffer until
	 * the next separator or the end of the element.
	 */
	public void characters(char[] ch, int start, int length) 
	throws SAXException 
	{
		// skip whitespaces and line breaks
		if (inPlacemark && inCoordinates) {
			int prevpos = start;
			for (int i = start; i < start + length; i++) {
				if ((ch[i] == '\r') || (ch[i] == '\n') || (ch[i] == ' ')) {
					// A tuple is parsed when a space or line break ends it.
					if (i > prevpos || buffer.length()>0) { // some symbols collected in the group
						if (i> prevpos) {
							buffer = buffer.concat(new String(ch, prevpos, i-prevpos+1));
						}
						buffer = buffer.trim();
						if (buffer.length()>0) {
							parseCoordinates(buffer);
						}
						buffer = new String();
					}  // group finished 
					prevpos = i+1; // new group started
				}  // if line break
			} // for i
			if (prevpos < start+length) { // we have something at the end of chunk 
				buffer = buffer.concat(new String(ch, prevpos, start+length-prevpos));
			}
		} else {
			if (inPlacemark && inAccuracy) {
				String sValue = new String(ch, start, length);
				try {
					accuracy = Float.parseFloat(sValue);
				} catch (NumberFormatException e) {
					Logger.warn(getClass().getName(),"Cannot read the accuracy for the current placemark");
				}
			}
		}
	} // characters
	
	public void endElement(String namespaceURI,
			String localName,
			String qName) throws SAXException 
	{
		if (localName.equalsIgnoreCase("coordinates")) {
			buffer = buffer.trim();
			if ( buffer.length()>0) {
				parseCoordinates(buffer);
			}
			// Cleared after the last tuple is parsed, since parseCoordinates only acts inside
			// coordinates.
			buffer = new String();
			inCoordinates = false;
		}
		if (localName.equalsIgnoreCase("Placemark")) {
			inPlacemark = false;
			accuracy = 0;
		}
		if (localName.equalsIgnoreCase("hAccuracy")) {
			inAccuracy = false;
		}
	}  // endElement
	
	// external entities are never fetched
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}
	
	/**
	 * Accepts "lon,lat,alt" or "lon,lat" plus a third part. Input with 5 or more commas is treated
	 * as decimal commas: "2,35,48,85,10,0" becomes "2.35,48.85,10.0".
	 */
	private void parseCoordinates(String coords) {
		if (false == inCoordinates) return;
		
		
		// six comma-separated parts: the 1st, 3rd and 5th commas become dots
		if (coords.matches(".*(,).*(,).*(,).*(,).*(,).*")) {
			int pos1 = coords.indexOf(',',0);
			int pos2 = coords.indexOf(',',coords.indexOf(',',pos1+1)+1);
			int pos3 = coords.indexOf(',',coords.indexOf(',',pos2+1)+1);
			
			coords = coords.substring(0,pos1) + "." + coords.substring(pos1+1,pos2) + "." + coords.substring(pos2+1,pos3) +"." + coords.substring(pos3+1);
					
		}
		
		
		// check format (X.xxx,Y.yyy,Z.zzz)
		if (coords.matches(".*(.).*(,).*(.).*(,).*(.).*")) {
			try {
				int prevpos = 0;
				int pos = coords.indexOf(',',prevpos);
				double dlon = Double.parseDouble(coords.substring(prevpos,pos));
				prevpos = pos;
				pos = coords.indexOf(',',prevpos+1);
				double dlat = Double.parseDouble(coords.substring(prevpos+1,pos));
				prevpos = pos;
				pos = coords.indexOf(',',prevpos+1);
				// If there is no third comma, the altitude runs to the end of the string.
				if (pos < 0) 
				{
					pos = coords.length();
				}
				double dalt = Double.parseDouble(coords.substring(prevpos+1,pos));
	
				Location location = new Location("KML");
				location.setLongitude(dlon);
				location.setLatitude(dlat);
				location.setAltitude(dalt);
				// A Location's accuracy is set only when the placemark gave a value above 0.
				if (accuracy > 0) 
				{
					location.setAccuracy(accuracy);
				}
				locations.add(location);
			} catch (NumberFormatException e) 
			{
				Logger.error(getClass().getName(),"coordinates cannot be converted to Double: " + coords + "; error: " + e.getMessage());
			}
		} else {
			Logger.error(getClass().getName(),"Unexpected coordinates format: " + coords);
		}
	}
	
	/**
	 * Returns null when the index is out of range.
	 */
	public Location getLocation(int index) {
		Location ret = null;
		if ( (index >= 0) && (locations != null ) && (index < locations.size())) 
		{
			ret = locations.get(index);
		}
		return ret;
	}
	
	
	public int getCount() {
		int ret = 0;
		if (locations != null) {
			ret = locations.size();
		}
		return ret;
	}
	
}
