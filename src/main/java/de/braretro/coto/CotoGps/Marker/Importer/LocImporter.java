/*
 * Parses a waypoint XML file with SAX and builds one MarkerPoint per waypoint element. The handler
 * callbacks share fields: startElement clears them at each waypoint and takes the name element's
 * id attribute and the coord element's lat and lon attributes, characters gathers text into
 * tstring, and endElement stores the unescaped name text as the description along with type and
 * link text, then on the waypoint's end converts and stores the point. doImport parses with
 * external entities and DTD loading turned off; startDocument creates the vector, so
 * getMarkerPoints returns null before an import.
 */
package de.braretro.coto.CotoGps.Marker.Importer;

import de.braretro.coto.CotoGps.CotoGpsException;
import de.braretro.coto.CotoGps.Marker.IMarkerImporter;
import de.braretro.coto.CotoGps.Marker.MarkerPoint;
import de.braretro.coto.CotoGps.PalmDB.PalmAppInfoBlock;

import java.io.FileInputStream;
import java.util.Vector;

import javax.swing.JFrame;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LocImporter extends DefaultHandler implements IMarkerImporter
{
Vector markerPoints;
String name,descr,lat,lon,type,link;
String tstring;
String filename;

public LocImporter()
	{
	}

public void doImport(JFrame parent) throws CotoGpsException
	{
	try
		{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		SAXParser parser=factory.newSAXParser();
		XMLReader reader=parser.getXMLReader();
		reader.setContentHandler(this);
		reader.parse(new InputSource(new FileInputStream(filename)));
		}
	catch (Exception e)
		{
		throw new CotoGpsException(e.getMessage(),e);
		}
	}

public Vector getMarkerPoints()
	{
	return markerPoints;
	}

public PalmAppInfoBlock getAppInfo()
	{
	// No AppInfo Block here
	return null;
	}

public boolean wantFilename()
	{
	return true;
	}

public void setFilename(String filename)
	{
	this.filename=filename;
	}

// Handler for XML-parser

public void startDocument() throws SAXException
	{
	descr=link=type=lon=lat=name=null;
	markerPoints=new Vector();
	}

public void endDocument() throws SAXException
	{
	}

public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
	{
	// each element collects its own text
	tstring="";
	int n=attr.getLength();
	if (qName.equals("waypoint"))
		{
		// Clearing here keeps values of the previous waypoint from leaking into this one.
		descr=link=type=lon=lat=name=null;
		}
	else
	if (qName.equals("name"))
		{
		for (int i=0;i<n;i++)
			if (attr.getQName(i).equals("id"))
				{
				// The id attribute, not the element's text, becomes the marker name; only the
				// first id attribute is taken.
				name=attr.getValue(i);
				break;
				}
		}
	else
	if (qName.equals("coord"))
		{
		for (int i=0;i<n;i++)
			{
			if (attr.getQName(i).equals("lat"))
				lat=attr.getValue(i);
			if (attr.getQName(i).equals("lon"))
				lon=attr.getValue(i);
			}
		}
	}

public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
	// Only the waypoint's end builds a marker; the ends of name, type and link just record their
	// text, with name text unescaped by decode and kept as the description.
	if (qName.equals("waypoint"))
		{
		try
			{
			// A lat or lon value that does not parse as a number drops this waypoint without any
			// error.
			double dlat=Double.parseDouble(lat);
			double dlon=Double.parseDouble(lon);
			double mlat=dlat*Math.PI/180;
			// Degrees to radians with longitude negated, matching the other file importers here.
			double mlon=-dlon*Math.PI/180;
			// The link goes on its own line; description "Foo" and link text L give "Foo\nLink:
			// L".
			descr+="\nLink: "+link;
			if (type!=null)
				if (type.length()>0)
					descr+="\nType: \""+type+"\"";
			MarkerPoint p=new MarkerPoint(name,descr,-1,mlat,mlon);
			markerPoints.add(p);
			}
		catch (NumberFormatException e)
			{
			}
		}
	else
	if (qName.equals("name"))
		descr=decode(tstring);
	else
	if (qName.equals("type"))
		type=tstring;
	else
	if (qName.equals("link"))
		link=tstring;
	// Cleared so a later element end without fresh text gets no text rather than this element's.
	tstring="";
	}

public void characters(char[] ch, int start, int length) throws SAXException
	{
	// Text may come in several calls, for example around an entity reference, so it is collected.
	tstring+=new String(ch,start,length);
	}

/**
 * Unescapes entity references still left in name text after XML parsing; &amp; goes last so
 * "&amp;lt;" becomes "&lt;" and not "<".
 */
private static String decode(String str)
	{
	// replaceAll takes a regular expression, but these patterns and replacements hold no special
	// characters, so each matches literally; parsed text "a &lt; b" becomes "a < b".
	String ret=str.replaceAll("&lt;","<");
	ret=ret.replaceAll("&gt;",">");
	ret=ret.replaceAll("&apos;","'");
	ret=ret.replaceAll("&quot;","\"");
	ret=ret.replaceAll("&amp;","&");
	return ret;
	}
}
