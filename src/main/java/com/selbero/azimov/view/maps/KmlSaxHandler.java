/*
 * Builds a NavigationDataSet from KML text as a SAX parser streams it. startElement raises an
 * in-tag flag for each known element and opens a new current object for Placemark and LineString.
 * characters sends text to the current placemark according to those flags, and endElement lowers
 * the flag and commits finished objects. One shared StringBuffer collects the text of name,
 * description and coordinates, so one handler instance should run one parse at a time, and
 * getParsedData should be read once the parse ends.
 */
package com.selbero.azimov.view.maps;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlSaxHandler extends DefaultHandler {

    // ===========================================================
    // Fields
    // ===========================================================
    private boolean in_kmltag = false;
    private boolean in_placemarktag = false;
    private boolean in_nametag = false;
    private boolean in_descriptiontag = false;
    private boolean in_geometrycollectiontag = false;
    private boolean in_linestringtag = false;
    private boolean in_pointtag = false;
    private boolean in_coordinatestag = false;
    private boolean in_hreftag = false;
    private boolean in_headingtag = false;
    /**
     * Replaced in startDocument, so this first instance is only what getParsedData returns if it
     * is called before any parse begins.
     */
    private NavigationDataSet navigationDataSet = new NavigationDataSet();
    /**
     * Null until the first name, description or coordinates tag opens; each of those opening tags
     * replaces it, so text from an earlier element never carries into the next.
     */
    private StringBuffer buffer;

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public NavigationDataSet getParsedData() {
        // Returns the same object the handler keeps filling, so a read during a parse sees partial
        // results.
        return this.navigationDataSet;
    }

    // ===========================================================
    // Methods from SAX DefaultHandler
    // ===========================================================

    @Override
    public void startDocument() throws SAXException {
        // A fresh data set for each document keeps a second parse with this handler from mixing in
        // placemarks from the first.
        this.navigationDataSet = new NavigationDataSet();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    /**
     * Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">
     */
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if (localName.equals("kml")) {
            this.in_kmltag = true;
        } else if (localName.equals("Placemark")) {
            // Each placemark starts empty, and text from its name, description, href, heading and
            // coordinates children fills this object until its closing tag.
            this.in_placemarktag = true;
            // Create a new Placemark object
            this.navigationDataSet.setCurrentPlacemark(new Placemark());
        } else if (localName.equals("name")) {
            buffer = new StringBuffer();
            this.in_nametag = true;
        } else if (localName.equals("description")) {
            buffer = new StringBuffer();
            this.in_descriptiontag = true;
        } else if (localName.equals("GeometryCollection")) {
            this.in_geometrycollectiontag = true;
        } else if (localName.equals("LineString")) {
            // Needs a current placemark, which an enclosing Placemark tag or an earlier text event
            // in characters provides.
            this.in_linestringtag = true;
            // Create a new LineString object
            this.navigationDataSet.getCurrentPlacemark().setCurrentLineString(new LineString());
        } else if (localName.equals("Point")) {
            this.in_pointtag = true;
        } else if (localName.equals("coordinates")) {
            buffer = new StringBuffer();
            this.in_coordinatestag = true;
        } else if (localName.equals("href")) {
            this.in_hreftag = true;
        } else if (localName.equals("heading")) {
            this.in_headingtag = true;
        }
    }

    /**
     * Gets be called on closing tags like:
     * </tag>
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("kml")) {
            this.in_kmltag = false;
        } else if (localName.equals("Placemark")) {
            this.in_placemarktag = false;
            // Add current placemark to the list of placemarks.
            if ("Route".equals(this.navigationDataSet.getCurrentPlacemark().getTitle())) {
                this.navigationDataSet.setRoutePlacemark(this.navigationDataSet.getCurrentPlacemark());
            } else {
                this.navigationDataSet.addCurrentPlacemark();
            }
            
        } else if (localName.equals("name")) {
            this.in_nametag = false;
        } else if (localName.equals("description")) {
            this.in_descriptiontag = false;
        } else if (localName.equals("GeometryCollection")) {
            this.in_geometrycollectiontag = false;
        } else if (localName.equals("LineString")) {
            this.in_linestringtag = false;
            // Append current LineString to the current placemark.
            this.navigationDataSet.getCurrentPlacemark().addCurrentLineString();
        } else if (localName.equals("Point")) {
            this.in_pointtag = false;
        } else if (localName.equals("coordinates") && this.in_linestringtag) {
            this.navigationDataSet.getCurrentPlacemark().getCurrentLineString().setCoordinates(buffer.toString().trim());
            this.in_coordinatestag = false;
        } else if (localName.equals("coordinates")) {
            this.in_coordinatestag = false;
        } else if (localName.equals("href")) {
            this.in_hreftag = false;
        } else if (localName.equals("heading")) {
            this.in_headingtag = false;
        }
    }

    /**
     * Gets be called on the following structure:
     * <tag>characters</tag>
     */
    @Override
    public void characters(char ch[], int start, int length) {
        // Text events can come in several chunks; name, description and coordinates are collected
        // in buffer, the other scalar fields keep only the last chunk seen.
        if (this.in_nametag) {
            // Text that arrives with no current placemark, such as a name outside any Placemark,
            // creates one on demand so the setter has a target.
            if (this.navigationDataSet.getCurrentPlacemark() == null) {
                this.navigationDataSet.setCurrentPlacemark(new Placemark());
            }
            // Because the title is reset from the whole buffer after each append, a name split
            // into the chunks "Bus " and "Stop" ends as "Bus Stop", not "Stop".
            this.buffer.append(ch, start, length);
            this.navigationDataSet.getCurrentPlacemark().setTitle(this.buffer.toString());
        } else if (this.in_descriptiontag) {
            if (this.navigationDataSet.getCurrentPlacemark() == null) {
                this.navigationDataSet.setCurrentPlacemark(new Placemark());
            }
            this.buffer.append(ch, start, length);
            this.navigationDataSet.getCurrentPlacemark().setDescription(this.buffer.toString());
        } else if (this.in_hreftag) {
            if (this.navigationDataSet.getCurrentPlacemark() == null) {
                this.navigationDataSet.setCurrentPlacemark(new Placemark());
            }
            this.navigationDataSet.getCurrentPlacemark().setIconUrl(new String(ch, start, length));
        } else if (this.in_headingtag) {
            // For example "271.8" becomes 271 and "-12.5" becomes -12, because the cast truncates
            // toward zero; text that is not a number throws NumberFormatException out of the
            // parse.
            if (this.navigationDataSet.getCurrentPlacemark() == null) {
                this.navigationDataSet.setCurrentPlacemark(new Placemark());
            }
            // Headings may be decimal, so they are parsed as double and truncated to int.
            this.navigationDataSet.getCurrentPlacemark().setHeading((int) Double.parseDouble(new String(ch, start, length)));
        } else if (this.in_coordinatestag && this.in_pointtag) {
            if (this.navigationDataSet.getCurrentPlacemark() == null) {
                this.navigationDataSet.setCurrentPlacemark(new Placemark());
            }
            // Unlike line coordinates, point coordinates are stored untrimmed, and they are stored
            // again after every chunk.
            this.buffer.append(ch, start, length);
            this.navigationDataSet.getCurrentPlacemark().setSinglePointCoordinates(this.buffer.toString());
        } else if (this.in_coordinatestag && this.in_linestringtag) {
            // Line coordinates are only buffered here; endElement writes them to the current
            // LineString once the whole text has arrived.
            if (this.navigationDataSet.getCurrentPlacemark() == null) {
                this.navigationDataSet.setCurrentPlacemark(new Placemark());
            }
            // Collect coordinates to display the path as line(s).
            this.buffer.append(ch, start, length);
        }
    }
}
