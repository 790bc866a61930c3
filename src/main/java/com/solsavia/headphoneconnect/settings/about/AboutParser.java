/*
 * Reads an about XML stream with a pull parser and turns recognised elements into AboutItem
 * entries appended to a caller's list. parse walks the events, remembering the latest text, and
 * passes start and end tag names to handleStartTag and handleEndTag. A Header start tag adds a
 * header item at once. Changelog, Translator, Faq and Library start tags build currentItem from
 * their attributes, and their end tags add it to the list. Change end tags append the last text to
 * the current item's subtitle as dash-prefixed lines. Any exception is logged and ends parsing,
 * leaving the items gathered so far in the list.
 */
package com.solsavia.headphoneconnect.settings.about;

import android.content.Context;
import android.util.Xml;

import com.solsavia.headphoneconnect.main.MainLog;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AboutParser extends DefaultHandler {
    public static final String TAG = AboutParser.class.getSimpleName();

    public static final String NAMESPACE_SKYTRAIT = "";
    public static final String
            TAG_HEADER = "Header",
            TAG_LIBRARY = "Library",
            TAG_CHANGELOG = "Changelog",
            TAG_CHANGE = "Change",
            TAG_FAQ = "Faq",
            TAG_TRANSLATOR = "Translator",
            ATTRIBUTE_TITLE = "title",
            ATTRIBUTE_INTENT = "intent",
            ATTRIBUTE_SUBTITLE = "subtitle",
            ATTRIBUTE_SUMMARY = "summary",
            ATTRIBUTE_DATE = "date",
            ATTRIBUTE_LINK = "link",
            ATTRIBUTE_AUTHOR = "author",
            ATTRIBUTE_COPYRIGHT = "copyright",
            ATTRIBUTE_LICENSE = "license",
            ATTRIBUTE_LANGUAGE = "language",
            ATTRIBUTE_VERSION = "version",
            ATTRIBUTE_QUESTION = "question",
            ATTRIBUTE_ANSWER = "answer";

    private Context context;
    private XmlPullParser xmlParser;
    /**
     * Text of the most recent TEXT event, which handleEndTag reads for Change elements.
     */
    private String text;
    private ArrayList<AboutItem> items;
    private AboutItem currentItem;
    /**
     * Set by Header and Changelog start tags; Change end tags append only once it is set.
     */
    private boolean inChangelog;
    private boolean inItem;


    //General methods
    public AboutParser(Context context) {
        this.context = context;

        inChangelog = false;
        inItem = false;
    }

    /**
     * Clears a non-null list and fills it in place, so the caller sees the results in its own
     * list. A null argument is replaced by an internal list.
     */
    public void parse(InputStream in, ArrayList<AboutItem> _items) {
        items = _items;
        if (items != null)
            items.clear();
        else
            items = new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);

            // A null encoding lets the pull parser detect the encoding from the stream itself.
            xmlParser = Xml.newPullParser();
            xmlParser.setInput(in, null);

            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for events other than tags; only the tag branches use it.
                String name = xmlParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        handleStartTag(name);
                        break;
                    case XmlPullParser.TEXT:
                        // Each text event overwrites the previous one, including whitespace
                        // between elements.
                        text = xmlParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        handleEndTag(name);
                        break;
                }
                eventType = xmlParser.next();
            }
        }
        catch (Exception e) {
            MainLog.logException(context, TAG, e);
        }
    }

    public void handleStartTag(String tag) {
        // Header items are added on the start tag, in document order with the other entries, and
        // need no end-tag handling.
        if (tag.equals(TAG_HEADER)) {
            inItem = true;
            inChangelog = true;

            AboutItem item = new AboutItem();
            item.setIsHeader(true);
            item.setTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_TITLE));
            item.setIntent(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_INTENT));
            items.add(item);
        }
        else if (tag.equals(TAG_CHANGELOG)) {
            inItem = true;
            inChangelog = true;

            // A changelog uses its date as the title, its summary as the starting subtitle and its
            // link as the intent. Change lines are appended to that subtitle later.
            currentItem = new AboutItem();
            currentItem.setTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_DATE));
            currentItem.setSubTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_SUMMARY));
            currentItem.setIntent(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LINK));
            currentItem.getExtras().put(ATTRIBUTE_VERSION, xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_VERSION));
        }
        else if (tag.equals(TAG_TRANSLATOR)) {
            inItem = true;

            currentItem = new AboutItem();
            currentItem.setTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LANGUAGE));
            currentItem.setIntent(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LINK));
            currentItem.setSubTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_AUTHOR));
            // Changelog, Library and Translator put extra fields into the extras map, keyed by the
            // attribute name.
            currentItem.getExtras().put(ATTRIBUTE_VERSION, xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_VERSION));
        }
        else if (tag.equals(TAG_FAQ)) {
            inItem = true;

            currentItem = new AboutItem();
            currentItem.setTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_QUESTION));
            currentItem.setSubTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_ANSWER));
        }
        else if (tag.equals(TAG_LIBRARY)) {
            inItem = true;

            currentItem = new AboutItem();
            currentItem.setTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_TITLE));
            currentItem.setSubTitle(xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_AUTHOR));
            currentItem.getExtras().put(ATTRIBUTE_LINK, xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LINK));
            currentItem.getExtras().put(ATTRIBUTE_COPYRIGHT, xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_COPYRIGHT));
            currentItem.getExtras().put(ATTRIBUTE_LICENSE, xmlParser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LICENSE));
        }
    }

    public void handleEndTag(String tag) {
        // End tags are compared ignoring case, unlike start tags. Each of these four end tags adds
        // the item built by its start tag.
        if (tag.equalsIgnoreCase(TAG_LIBRARY) || tag.equalsIgnoreCase(TAG_CHANGELOG) ||
                tag.equalsIgnoreCase(TAG_FAQ) || tag.equalsIgnoreCase(TAG_TRANSLATOR)) {
            items.add(currentItem);

            // currentItem is cleared once added, so the next entry starts from a new item.
            currentItem = null;
            inItem = false;
        }
        else if (tag.equalsIgnoreCase(TAG_CHANGE) && inChangelog) {
            // With a summary of "Fixes" and Change texts "A" then "B", the subtitle becomes
            // "Fixes\n- A\n- B". An empty subtitle gets no leading newline, so it becomes "- A".
            currentItem.setSubTitle(currentItem.getSubTitle()
                    + (currentItem.getSubTitle().isEmpty() ? "" : "\n") + "- " + text);
        }
    }
}
