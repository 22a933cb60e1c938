/*
 * Immutable value for one list entry: a title to display, a type that handleEvent switches on and
 * a typeExtra whose meaning depends on the type, such as a web address or a page file name. Any
 * field is null when the plist omits its key.
 */
package com.quamelia.entity;

/** One item of a page's "elements": what the list shows and what a tap opens. */
public class ScreenElement {

    private final String title;
    private final String type;
    private final String typeExtra;

    public ScreenElement(String title, String type, String typeExtra) {
        this.title = title;
        this.type = type;
        this.typeExtra = typeExtra;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }
}
