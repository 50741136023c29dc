/*
 * Stand-in for RSSReader of the android-rss library copy org.raltanix.rss (not published anywhere
 * reachable; it extended A. Horn's android-rss with custom tags): written from this app's calls.
 * It really fetches the feed over HTTP (HttpURLConnection; other URL schemes such as file: are
 * read as they are) and parses RSS 2.0 with the platform's SAX parser, including Media RSS
 * thumbnails and the custom tags given to the constructor.
 */
package org.raltanix.rss;

import android.net.Uri;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

public class RSSReader {

    private static final String MEDIA_RSS_NAMESPACE = "http://search.yahoo.com/mrss/";

    private final ArrayList<String> mCustomTags;

    public RSSReader() {
        this(null);
    }

    /**
     * @param customTags names of item elements whose text RSSItem.getCustomTag returns; may be null
     */
    public RSSReader(ArrayList<String> customTags) {
        mCustomTags = customTags != null ? customTags : new ArrayList<String>();
    }

    /**
     * Fetches and parses the feed at the URL.
     *
     * @throws RSSReaderException on a status other than 200, or when the feed cannot be read or
     *             parsed
     */
    public RSSFeed load(String url) throws RSSReaderException {
        InputStream in = null;
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int status = http.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new RSSReaderException(status, http.getResponseMessage());
                }
            }
            in = connection.getInputStream();
            return parse(in);
        } catch (RSSReaderException e) {
            throw e;
        } catch (Exception e) {
            throw new RSSReaderException(-1, "Failed to load " + url + ": " + e, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private RSSFeed parse(InputStream in) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        RSSHandler handler = new RSSHandler();
        factory.newSAXParser().parse(new InputSource(in), handler);
        return handler.mFeed;
    }

    /**
     * Collects the channel's items. Texts are trimmed; an element's text is the text directly and
     * indirectly inside it.
     */
    private class RSSHandler extends DefaultHandler {

        private final RSSFeed mFeed = new RSSFeed();
        private RSSItem mItem;
        /** Depth below the current item; 1 for its direct children. */
        private int mItemDepth;
        /** Open elements below the item, with their text so far. */
        private final ArrayList<String> mOpenNames = new ArrayList<String>();
        private final ArrayList<StringBuilder> mOpenTexts = new ArrayList<StringBuilder>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String name = localName != null && localName.length() > 0 ? localName : qName;
            if (mItem == null) {
                if ("item".equals(name) && (uri == null || uri.length() == 0)) {
                    mItem = new RSSItem();
                    mItemDepth = 0;
                }
                return;
            }
            mItemDepth++;
            if (MEDIA_RSS_NAMESPACE.equals(uri) && "thumbnail".equals(localName)) {
                String thumbUrl = attributes.getValue("url");
                if (thumbUrl != null) {
                    mItem.addThumbnail(new MediaThumbnail(Uri.parse(thumbUrl.trim())));
                }
            }
            mOpenNames.add(qName != null && qName.length() > 0 ? qName : name);
            mOpenTexts.add(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            for (StringBuilder text : mOpenTexts) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (mItem == null) {
                return;
            }
            if (mItemDepth == 0) {
                // the item itself ends
                mFeed.addItem(mItem);
                mItem = null;
                return;
            }
            int last = mOpenNames.size() - 1;
            String name = mOpenNames.remove(last);
            String text = mOpenTexts.remove(last).toString().trim();
            String plainName = localName != null && localName.length() > 0 ? localName : name;
            boolean rssElement = uri == null || uri.length() == 0;
            if (mItemDepth == 1 && rssElement) {
                if ("title".equals(plainName)) {
                    mItem.setTitle(text);
                } else if ("description".equals(plainName)) {
                    mItem.setDescription(text);
                } else if ("link".equals(plainName)) {
                    mItem.setLink(Uri.parse(text));
                }
            }
            // custom tags are matched by the name as written (e.g. "dc:creator") or without prefix
            if (mCustomTags.contains(name)) {
                mItem.putCustomTag(name, text);
            } else if (mCustomTags.contains(plainName)) {
                mItem.putCustomTag(plainName, text);
            }
            mItemDepth--;
        }
    }
}
