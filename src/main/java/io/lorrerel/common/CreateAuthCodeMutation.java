/*
 * Holds the GraphQL name and text of the CreateAuthCode mutation and parses its response data into
 * nested objects, from data to createAuthCode to authcode to the string. Each level stays null
 * when its JSON object is missing, so callers must check every step.
 */
package io.lorrerel.common;

import org.json.JSONObject;

/**
 * A one-time auth code the server issues for a product; MyCard pays against it.
 */
public class CreateAuthCodeMutation {
    static final String OPERATION_NAME = "CreateAuthCode";
    /**
     * Takes projectId and productId variables and selects only the nested authcode string.
     */
    static final String QUERY_DOCUMENT =
            "mutation CreateAuthCode($projectId: String!, $productId: String!) {\n"
            + "  createAuthCode(projectId: $projectId, productId: $productId) { authcode { authcode } }\n"
            + "}";

    public static class Data {
        private CreateAuthCode createAuthCode;

        Data(JSONObject data) {
            JSONObject obj = data.optJSONObject("createAuthCode");
            if (obj != null) {
                createAuthCode = new CreateAuthCode(obj);
            }
        }

        public CreateAuthCode createAuthCode() {
            return createAuthCode;
        }
    }

    public static class CreateAuthCode {
        private Authcode authcode;

        CreateAuthCode(JSONObject obj) {
            JSONObject authcodeObj = obj.optJSONObject("authcode");
            if (authcodeObj != null) {
                authcode = new Authcode(authcodeObj);
            }
        }

        public Authcode authcode() {
            return authcode;
        }
    }

    public static class Authcode {
        private String authcode;

        Authcode(JSONObject obj) {
            // optString gives an empty string when the key is absent.
            authcode = obj.optString("authcode");
        }

        public String authcode() {
            return authcode;
        }
    }
}
