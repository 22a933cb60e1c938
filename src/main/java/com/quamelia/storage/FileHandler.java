/*
 * Stores each downloaded page as a file named after the page in the app's private files directory,
 * and parses it back with a small plist reader built on the platform DOM parser. Home.plist is
 * treated specially: reading it pushes its root settings into Screen's statics, and saving it
 * records its appVersion in AppPreferences. The reader maps dict to HashMap, array to ArrayList,
 * true and false to Boolean and every other tag to its text, so numbers come back as strings.
 */
package com.quamelia.storage;

import android.content.Context;
import android.util.Log;

import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** Keeps the downloaded plist pages in the app's files and reads them back as Screens. */
public class FileHandler {

    private static final String HOME = "home.plist";

    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    /** The saved page, or null when it is not saved (or can't be read). */
    public Screen getScreen(String page) {
        // The page name is used directly as a file name under the files directory.
        File file = new File(context.getFilesDir(), page);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Map<String, Object> root = readPlist(in);
            // Every read of home.plist refreshes the settings, which is how a later launch gets
            // them without downloading.
            if (HOME.equals(page)) {
                Screen.setSettings(root);
            }
            List<ScreenElement> elements = new ArrayList<ScreenElement>();
            Object items = root.get("elements");
            // A page without an elements array yields an empty Screen, not null.
            if (items instanceof List) {
                for (Object item : (List<?>) items) {
                    // Each item must be a dict, or the cast fails, the catch logs it and the whole
                    // page reads as null.
                    Map<?, ?> dict = (Map<?, ?>) item;
                    elements.add(new ScreenElement((String) dict.get("title"), (String) dict.get("type"), (String) dict.get("typeExtra")));
                }
            }
            return new Screen(elements);
        } catch (Exception e) {
            Log.e("FileHandler", "Could not read " + page, e);
            return null;
        }
    }

    /** Saves a downloaded page; home.plist's appVersion goes to the preferences. */
    public void saveScreen(String page, String content) throws Exception {
        // Encoded once, so the version check and the write use the same bytes.
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        if (HOME.equals(page)) {
            // Parsed before writing, so a home.plist that does not parse throws and is never
            // saved. Example: an appVersion of 2 is stored as "2", and a missing one as "0".
            Object version = readPlist(new ByteArrayInputStream(data)).get("appVersion");
            new AppPreferences(context).setAppVersion(version == null ? "0" : version.toString());
        }
        // Overwrites any earlier copy; an exception here goes up to setupInitialData, which then
        // treats the load as failed.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), page))) {
            out.write(data);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readPlist(InputStream in) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // a plist's DOCTYPE names Apple's DTD: read the page without fetching it
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element plist = builder.parse(in).getDocumentElement();
        // Only element children count, so whitespace around the root is skipped; the first one is
        // the root value.
        return (Map<String, Object>) readValue(children(plist).get(0));
    }

    private static Object readValue(Element element) {
        switch (element.getTagName()) {
            case "dict":
                Map<String, Object> dict = new HashMap<String, Object>();
                List<Element> entries = children(element);
                // Children alternate key and value, and the i + 1 bound drops a trailing key that
                // has no value. Example: key, string, key gives one entry; a repeated key keeps
                // the later value.
                for (int i = 0; i + 1 < entries.size(); i += 2) {
                    dict.put(entries.get(i).getTextContent(), readValue(entries.get(i + 1)));
                }
                return dict;
            case "array":
                List<Object> array = new ArrayList<Object>();
                for (Element child : children(element)) {
                    array.add(readValue(child));
                }
                return array;
            case "true":
            case "false":
                // The tag name itself is the value: <true/> gives TRUE and <false/> gives FALSE.
                return Boolean.valueOf(element.getTagName());
            default:
                // string, integer, real and date all land here and come back as their text.
                return element.getTextContent();
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        // Only element nodes are collected, so text, whitespace and comments between tags never
        // shift the key and value pairing.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
