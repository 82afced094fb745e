/*
 * Holds the four texts of the voided purchase dialog, each starting at an English default that its
 * setter replaces. Getters answer the current value, and setters store values as given, including
 * null.
 */
package io.lorrerel.common;

/**
 * Texts of the voided purchase dialog. The description, list header and footer are HTML.
 * Each setter replaces one default.
 */
public class LorreRelVoidBuilder {
    private String headerTitle = "Refunded purchases";
    /**
     * The bold run and the two line breaks are HTML markup, so a plain-text replacement containing
     * "<" or "&" would need escaping.
     */
    private String descHTML = "<b>These purchases were refunded</b>, but their items were already given.<br><br>"
            + "Tap a purchase to pay for it again.";
    private String listHeaderTitle = "<b>Refunded purchases</b>";
    private String footerTitle = "Customer service";

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public String getDescHTML() {
        return descHTML;
    }

    public void setDescHTML(String descHTML) {
        this.descHTML = descHTML;
    }

    public String getListHeaderTitle() {
        return listHeaderTitle;
    }

    public void setListHeaderTitle(String listHeaderTitle) {
        this.listHeaderTitle = listHeaderTitle;
    }

    public String getFooterTitle() {
        return footerTitle;
    }

    public void setFooterTitle(String footerTitle) {
        this.footerTitle = footerTitle;
    }
}
