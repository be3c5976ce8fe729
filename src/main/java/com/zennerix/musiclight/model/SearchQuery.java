/*
 * Holds a search pattern, a label, a title and an exact-match flag, set through chained setters
 * that each return this. Only the pattern, the label and the exact flag can be read back.
 */
package com.zennerix.musiclight.model;

public class SearchQuery {
    private String pattern;
    private String label;
    private String title;
    /**
     * Stays false until setExact is called.
     */
    private boolean exact;

    public SearchQuery setExact(boolean exact) {
        this.exact = exact;
        return this;
    }

    public SearchQuery setTitle(String title) {
        this.title = title;
        return this;
    }

    public SearchQuery setLabel(String label) {
        this.label = label;
        return this;
    }

    public SearchQuery setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public String getPattern() {
        return pattern;
    }

    public String getLabel() {
        return label;
    }

    public boolean isExact() {
        return exact;
    }
}
