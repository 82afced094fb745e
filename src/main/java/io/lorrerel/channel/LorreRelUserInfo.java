/*
 * Holds one user's channel account data plus the member id assigned later, with every field
 * starting as an empty string.
 */
package io.lorrerel.channel;

/**
 * The signed-in user: the channel's account (id, name, photo, email, its token) and, once the
 * server has answered, the member id and the server token.
 */
public class LorreRelUserInfo {
    /**
     * The empty defaults apply only to the no-argument constructor. The five-argument one stores
     * its arguments as given, so a null from the channel stays null.
     */
    private String userid = "";
    private String name = "";
    private String profileUrl = "";
    private String email = "";
    private String token = "";
    private String memberid = "";

    public LorreRelUserInfo() {
    }

    public LorreRelUserInfo(String userid, String name, String profileUrl, String email, String token) {
        this.userid = userid;
        this.name = name;
        this.profileUrl = profileUrl;
        this.email = email;
        this.token = token;
    }

    public String getUserId() { return userid; }

    public String getName() { return name; }

    public String getProfileUrl() { return profileUrl; }

    public String getEmail() { return email; }

    public String getToken() { return token; }

    /**
     * Only the token and the member id can change after construction.
     */
    public void setToken(String token) { this.token = token; }

    public String getMemberid() { return memberid; }

    public void setMemberid(String memberid) { this.memberid = memberid; }

    @Override
    public String toString() {
        // Prints every field, token and email included. A null field prints as null.
        return "LorreRelUserInfo{memberid='" + memberid + "', userid='" + userid + "', name='" + name + "', profileUrl='" + profileUrl
                + "', email='" + email + "', token='" + token + "'}";
    }
}
