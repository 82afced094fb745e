/*
 * Holds the GraphQL text of one query for a member's voided purchases, and a tree of small
 * read-only classes that mirror the shape of its answer. Each class is built from its JSONObject
 * by a package-private constructor, which builds the next level down. Parsing the "data" object
 * once therefore builds the whole tree: Data, Voideds, Edge, Node, Purchase_id and Item_id.
 * Missing objects leave a null field, missing strings read as empty, and entries in edges that are
 * not objects are skipped.
 */
package io.lorrerel.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's voided purchases (refunded by the store but not yet restored), each with its
 * purchase and item.
 */
public class VoidedsQuery {
    /**
     * Sent with the query; GraphQL requires an operation name to match one in the document, here
     * the name after "query".
     */
    static final String OPERATION_NAME = "VoidedsQuery";
    /**
     * Takes two required String variables, projectId and memberId. The selection set fixes which
     * fields the classes below can read, so a new field needs both a selection here and a reader
     * below.
     */
    static final String QUERY_DOCUMENT =
            "query VoidedsQuery($projectId: String!, $memberId: String!) {\n"
            + "  voideds(projectId: $projectId, memberId: $memberId) {\n"
            + "    edges { node { id purchase_id { currency price item_id { name store_item_id } } } }\n"
            + "  }\n"
            + "}";

    public static class Data {
        /**
         * Null when the answer has no "voideds" object, so callers must check it before calling
         * edges().
         */
        private Voideds voideds;

        Data(JSONObject data) {
            JSONObject obj = data.optJSONObject("voideds");
            if (obj != null) {
                voideds = new Voideds(obj);
            }
        }

        public Voideds voideds() {
            return voideds;
        }
    }

    public static class Voideds {
        /**
         * Starts empty, so edges() never answers null, even when "edges" is absent.
         */
        private List<Edge> edges = new ArrayList<Edge>();

        Voideds(JSONObject obj) {
            JSONArray arr = obj.optJSONArray("edges");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // optJSONObject answers null for a non-object entry, which is skipped, so
                    // edges can be shorter than the JSON array.
                    JSONObject edge = arr.optJSONObject(i);
                    if (edge != null) {
                        edges.add(new Edge(edge));
                    }
                }
            }
        }

        public List<Edge> edges() {
            return edges;
        }
    }

    public static class Edge {
        /**
         * Null when the edge has no "node" object.
         */
        private Node node;

        Edge(JSONObject obj) {
            JSONObject nodeObj = obj.optJSONObject("node");
            if (nodeObj != null) {
                node = new Node(nodeObj);
            }
        }

        public Node node() {
            return node;
        }
    }

    public static class Node {
        private String id;
        /**
         * Null when the node has no "purchase_id" object.
         */
        private Purchase_id purchase_id;

        Node(JSONObject obj) {
            id = obj.optString("id");
            JSONObject purchaseObj = obj.optJSONObject("purchase_id");
            if (purchaseObj != null) {
                purchase_id = new Purchase_id(purchaseObj);
            }
        }

        /**
         * The voided entry's global id (Base64 of "Voided:raw").
         */
        public String id() {
            return id;
        }

        public Purchase_id purchase_id() {
            return purchase_id;
        }
    }

    public static class Purchase_id {
        private String currency;
        private String price;
        /**
         * Null when the purchase has no "item_id" object.
         */
        private Item_id item_id;

        Purchase_id(JSONObject obj) {
            currency = obj.optString("currency");
            // a number on the wire; shown as text
            price = obj.optString("price");
            JSONObject itemObj = obj.optJSONObject("item_id");
            if (itemObj != null) {
                item_id = new Item_id(itemObj);
            }
        }

        public String currency() {
            return currency;
        }

        public String price() {
            return price;
        }

        public Item_id item_id() {
            return item_id;
        }
    }

    public static class Item_id {
        private String name;
        private String store_item_id;

        Item_id(JSONObject obj) {
            name = obj.optString("name");
            store_item_id = obj.optString("store_item_id");
        }

        public String name() {
            return name;
        }

        public String store_item_id() {
            return store_item_id;
        }
    }
}
