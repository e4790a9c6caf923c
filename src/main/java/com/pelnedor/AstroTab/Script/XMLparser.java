/*
 * Converts between a list of NameEntry records and an XML text. The String overload reads the
 * attributes of every entry element into a new NameEntry, and the ArrayList overload writes a
 * NameList root with one entry element per record. Both overloads use the same attribute names, so
 * text from the writer can be read back by the parser. Parsing goes through class-level static
 * fields and a static list, so the result of one parse stays in shared state until the next parse
 * replaces it.
 */
package com.pelnedor.AstroTab.Script;

import android.util.Xml;

import com.pelnedor.AstroTab.Services.NameEntry;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XMLparser
{

    /**
     * Scratch values for the entry being read; shared by all callers and overwritten at each entry
     * element.
     */
    private static String Name, Locality, Admin, Country;
    private static float Lat, Lon, offset;
    private static Integer Day, Month, Year, Hour, Minute;
    private static boolean Gender;

    /**
     * This static list is replaced at the start of each parse and holds only the entries of the
     * latest call.
     */
    static ArrayList<NameEntry> nameEntries = new ArrayList<>();

    /**
     * Returns a wildcard-typed list, but the only objects ever added to it are NameEntry records.
     */
    public static ArrayList<?> ComputeArrayList(String textToParse)
    {
        XmlPullParser parser = Xml.newPullParser();
        nameEntries = new ArrayList<>();
        try {
            parser.setInput(new StringReader(textToParse));
            // Starting at -1 makes the first pass skip tag handling and only advance the parser;
            // the loop stops once next reports END_DOCUMENT.
            int event = -1;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    //Gets the current xml tag in string form
                    String strNode = parser.getName();
                    //Compares the current tag
                    if (strNode.equals("entry"))
                    {
                        // Gender parses to false when the attribute is absent or anything other
                        // than "true". A missing numeric attribute makes parseInt or parseFloat
                        // throw an unchecked exception that neither catch below covers, so it
                        // leaves the method.
                        Name = parser.getAttributeValue(null, "name");
                        Gender = Boolean.parseBoolean(parser.getAttributeValue(null, "gender"));
                        Year = Integer.parseInt(parser.getAttributeValue(null, "year"));
                        Month = Integer.parseInt(parser.getAttributeValue(null, "month"));
                        Day = Integer.parseInt(parser.getAttributeValue(null, "day"));
                        Hour = Integer.parseInt(parser.getAttributeValue(null, "hour"));
                        Minute = Integer.parseInt(parser.getAttributeValue(null, "minute"));
                        offset = Float.parseFloat(parser.getAttributeValue(null, "offset"));
                        Lat = Float.parseFloat(parser.getAttributeValue(null, "latitude"));
                        Lon = Float.parseFloat(parser.getAttributeValue(null, "longitude"));
                        Locality = parser.getAttributeValue(null, "locality");
                        Admin = parser.getAttributeValue(null, "area");
                        Country = parser.getAttributeValue(null, "country");
                        NameEntry temp = new NameEntry(Name, Gender, Day, Month, Year, Hour, Minute, offset, Lat, Lon, Locality, Admin, Country);
                        nameEntries.add(temp);
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e1) {
            // On malformed XML or a read error the trace is printed, and the entries gathered
            // before the error are still returned.
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return nameEntries;
    }

    /**
     * Writes entries in list order, with the count in the root's number attribute, which the
     * parser does not read. Any failure, including one from the serializer, is rethrown wrapped in
     * a RuntimeException.
     */
    public static String ComputeArrayList(ArrayList<NameEntry> list)
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "NameList");
            serializer.attribute("", "number", String.valueOf(list.size()));
            for (NameEntry entry: list)
            {
                serializer.startTag("", "entry");
                serializer.attribute("", "name", entry.getName());
                // isMan becomes "true" or "false", which the parser turns back into the same
                // boolean.
                serializer.attribute("", "gender", String.valueOf(entry.isMan()));
                serializer.attribute("", "year", String.valueOf(entry.getYear()));
                serializer.attribute("", "month", String.valueOf(entry.getMonth()));
                serializer.attribute("", "day", String.valueOf(entry.getDay()));
                serializer.attribute("", "hour", String.valueOf(entry.getHour()));
                serializer.attribute("", "minute", String.valueOf(entry.getMinute()));
                // String.valueOf gives the decimal form that parseFloat reads back for offset,
                // latitude and longitude.
                serializer.attribute("", "offset", String.valueOf(entry.getOffset()));
                serializer.attribute("", "latitude", String.valueOf(entry.getLatitude()));
                serializer.attribute("", "longitude", String.valueOf(entry.getLongitude()));
                serializer.attribute("", "locality", entry.getLocality());
                serializer.attribute("", "area", entry.getAdmin());
                serializer.attribute("", "country", entry.getCountry());
                serializer.endTag("", "entry");
            }
            serializer.endTag("", "NameList");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
