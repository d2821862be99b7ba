/*
 * Parses an XML file with SAX and turns each element whose name equals the tag given to the
 * constructor into a MarkerPoint. The handler callbacks share state: startElement opens a marker
 * and takes its lat and lon attributes, characters gathers text into tstring, and endElement files
 * child text into the name, type or description, then on the marker's own end converts and stores
 * the point. doImport parses with external entities and DTD loading turned off, and startDocument
 * resets the marker state, so each import starts a new vector.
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

public class GPXImporter extends DefaultHandler implements IMarkerImporter
{

Vector markerPoints;
String tag;
String name,descr,lat,lon,type;
/**
 * True between the start and end of a marker element; text of elements outside a marker is
 * ignored.
 */
boolean in_tag;
String filename;
String tstring;
/**
 * Counter for default names of unnamed markers, restarted at 1 for each document.
 */
int num;

public GPXImporter(String tag)
	{
	this.tag=tag;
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
	descr=type=lon=lat=name=null;
	in_tag=false;
	num=1;
	markerPoints=new Vector();
	}

public void endDocument() throws SAXException
	{
	}

public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
	{
	// each element collects its own text
	tstring="";
	if (qName.equals(tag))
		{
		descr=type=lon=lat=name="";
		in_tag=true;
		int n=attr.getLength();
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
	if (qName.equals(tag))
		{
		in_tag=false;
		// A lat or lon value that does not parse as a number drops this marker without any error.
		try
			{
			double dlat=Double.parseDouble(lat);
			double dlon=Double.parseDouble(lon);
			double mlat=dlat*Math.PI/180;
			// Degrees to radians with longitude negated; a lat of "45" gives about 0.785.
			double mlon=-dlon*Math.PI/180;
			// Unnamed markers are numbered in document order: the first becomes "Marker 1", the
			// next "Marker 2".
			if (name.length()==0)
				{
				name="Marker "+num;
				num++;
				}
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
	if (!in_tag) return;
	if (qName.equals("name"))
		name=tstring;
	else
	if (qName.equals("type"))
		type=tstring;
	else
		{
		// Any other child element is kept as a "qName: text" line, so <ele>12</ele> adds "ele:
		// 12\n" to the description.
		descr+=qName;
		descr+=": ";
		descr+=tstring;
		descr+="\n";
		}
	}

public void characters(char[] ch, int start, int length) throws SAXException
	{
	// Text may come in several calls, for example around an entity reference, so it is collected.
	tstring+=new String(ch,start,length);
	}
}
