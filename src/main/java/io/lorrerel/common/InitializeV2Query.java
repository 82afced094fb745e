/*
 * Holds the GraphQL name and text of InitializeV2Query and parses its data into objects: a status
 * with type, message and url, and an item list of Google store item ids. A missing object leaves
 * its field null, a missing string becomes empty, and a missing item array leaves an empty list.
 */
package io.lorrerel.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's start data for this app version: its status (normal, update, maintenance) and the
 * store item list.
 */
public class InitializeV2Query {
    static final String OPERATION_NAME = "InitializeV2Query";
    /**
     * The variables are projectId and version, and only the google store ids are selected from
     * itemlist.
     */
    static final String QUERY_DOCUMENT =
            "query InitializeV2Query($projectId: String!, $version: String!) {\n"
            + "  initializeV2(projectId: $projectId, version: $version) {\n"
            + "    status { type message url }\n"
            + "    itemlist { google { store_item_id } }\n"
            + "  }\n"
            + "}";

    public static class Data {
        private InitializeV2 initializeV2;

        /**
         * A missing initializeV2 object leaves initializeV2() returning null.
         */
        Data(JSONObject data) {
            JSONObject obj = data.optJSONObject("initializeV2");
            if (obj != null) {
                initializeV2 = new InitializeV2(obj);
            }
        }

        public InitializeV2 initializeV2() {
            return initializeV2;
        }
    }

    public static class InitializeV2 {
        private Status status;
        private Itemlist itemlist;

        /**
         * status and itemlist are parsed independently, so either may be null while the other is
         * present.
         */
        InitializeV2(JSONObject obj) {
            JSONObject statusObj = obj.optJSONObject("status");
            if (statusObj != null) {
                status = new Status(statusObj);
            }
            JSONObject itemlistObj = obj.optJSONObject("itemlist");
            if (itemlistObj != null) {
                itemlist = new Itemlist(itemlistObj);
            }
        }

        public Status status() {
            return status;
        }

        public Itemlist itemlist() {
            return itemlist;
        }
    }

    public static class Status {
        private String type;
        private String message;
        private String url;

        Status(JSONObject obj) {
            // Absent fields become empty strings, so a missing type reads as empty rather than
            // null.
            type = obj.optString("type");
            message = obj.optString("message");
            url = obj.optString("url");
        }

        public String type() {
            return type;
        }

        public String message() {
            return message;
        }

        public String url() {
            return url;
        }
    }

    public static class Itemlist {
        /**
         * Starts empty, so google() never returns null even when the array is missing.
         */
        private List<Google> google = new ArrayList<Google>();

        Itemlist(JSONObject obj) {
            JSONArray arr = obj.optJSONArray("google");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the array. For example, an object followed by the number 5 gives one item.
                    JSONObject item = arr.optJSONObject(i);
                    if (item != null) {
                        google.add(new Google(item));
                    }
                }
            }
        }

        /**
         * Returns the internal list itself, and the code makes no copy.
         */
        public List<Google> google() {
            return google;
        }
    }

    public static class Google {
        private String store_item_id;

        Google(JSONObject obj) {
            store_item_id = obj.optString("store_item_id");
        }

        public String store_item_id() {
            return store_item_id;
        }
    }
}
