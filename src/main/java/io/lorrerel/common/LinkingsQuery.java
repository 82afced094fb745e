/*
 * Holds the GraphQL name and text of LinkingsQuery, which takes no variables, and parses its data
 * into linkings, edges and nodes carrying id and provider. A missing linkings object leaves
 * linkings() null, and a missing node leaves that edge's node() null.
 */
package io.lorrerel.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in member's linkings, one edge per provider.
 */
public class LinkingsQuery {
    static final String OPERATION_NAME = "LinkingsQuery";
    static final String QUERY_DOCUMENT =
            "query LinkingsQuery {\n"
            + "  linkings { edges { node { id provider } } }\n"
            + "}";

    public static class Data {
        private Linkings linkings;

        Data(JSONObject data) {
            JSONObject obj = data.optJSONObject("linkings");
            if (obj != null) {
                linkings = new Linkings(obj);
            }
        }

        public Linkings linkings() {
            return linkings;
        }
    }

    public static class Linkings {
        /**
         * Initialised empty, so edges() is never null, and an absent edges array simply gives no
         * edges.
         */
        private List<Edge> edges = new ArrayList<Edge>();

        Linkings(JSONObject obj) {
            JSONArray arr = obj.optJSONArray("edges");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Entries that are not objects are skipped, so the edge list can be shorter
                    // than the array.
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
        private String provider;

        /**
         * Absent id or provider values become empty strings rather than null.
         */
        Node(JSONObject obj) {
            id = obj.optString("id");
            provider = obj.optString("provider");
        }

        /**
         * The linking's global id (Base64 of "Linking:raw").
         */
        public String id() {
            return id;
        }

        public String provider() {
            return provider;
        }
    }
}
