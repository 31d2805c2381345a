package com.ixtazo.twipe_sdk.old.utils;

import android.text.Html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain text from the HTML of articles.
 */
public final class HtmlUtils {

    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>");
    private static final Pattern CLASS_ATTRIBUTE = Pattern.compile("class\\s*=\\s*[\"']([^\"']*)[\"']");
    private static final List<String> VOID_ELEMENTS = Arrays.asList("img", "br", "hr");

    private HtmlUtils() {
    }

    /**
     * The text of the HTML, paragraphs on their own lines, without images; empty for null.
     */
    public static String fromHtml(String html) {
        if (html == null) {
            return "";
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim();
    }

    /**
     * The text of the HTML without the elements that have one of the classes (comma separated),
     * as its non-empty lines; a line longer than charLimit is cut at spaces into pieces of at most
     * charLimit characters. No lines for null.
     */
    public static List<String> fromHtmlNullSafeSplitWithCharLimitAndAvoid(String html, int charLimit, String avoidClasses) {
        List<String> chunks = new ArrayList<>();
        if (html == null) {
            return chunks;
        }
        String text = fromHtml(withoutClasses(html, Arrays.asList(avoidClasses.split("\\s*,\\s*"))));
        for (String line : text.split("\n")) {
            line = line.trim();
            while (line.length() > charLimit) {
                int cut = line.lastIndexOf(' ', charLimit);
                if (cut <= 0) {
                    cut = charLimit;
                }
                chunks.add(line.substring(0, cut).trim());
                line = line.substring(cut).trim();
            }
            if (!line.isEmpty()) {
                chunks.add(line);
            }
        }
        return chunks;
    }

    /**
     * The HTML with every element (and all it holds) that has one of the classes left out.
     */
    private static String withoutClasses(String html, List<String> classes) {
        StringBuilder kept = new StringBuilder();
        int copiedUpTo = 0;
        String skippedElement = null;
        int depth = 0;
        Matcher tag = TAG.matcher(html);
        while (tag.find()) {
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            boolean closing = !tag.group(1).isEmpty();
            boolean empty = tag.group(3).endsWith("/") || VOID_ELEMENTS.contains(name);
            if (skippedElement == null) {
                if (!closing && hasClass(tag.group(3), classes)) {
                    kept.append(html, copiedUpTo, tag.start());
                    copiedUpTo = tag.end();
                    if (!empty) {
                        skippedElement = name;
                        depth = 1;
                    }
                }
            } else if (name.equals(skippedElement) && !empty) {
                depth += closing ? -1 : 1;
                if (depth == 0) {
                    skippedElement = null;
                    copiedUpTo = tag.end();
                }
            }
        }
        if (skippedElement == null) {
            kept.append(html.substring(copiedUpTo));
        }
        return kept.toString();
    }

    private static boolean hasClass(String attributes, List<String> classes) {
        Matcher classAttribute = CLASS_ATTRIBUTE.matcher(attributes);
        if (classAttribute.find()) {
            for (String name : classAttribute.group(1).trim().split("\\s+")) {
                if (classes.contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
