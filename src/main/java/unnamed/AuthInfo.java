/*
 * Holds one set of credentials for a domain, with getters that return an empty string instead of
 * null.
 */
package unnamed;

public class AuthInfo {
    private String domain;
    private String username;
    private String password;

    public AuthInfo(String domain, String username, String password) {
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    public String getDomain() {
        return domain == null ? "" : domain;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    /**
     * Returns one asterisk per password character, so "abc" gives "***"; a null or empty password
     * gives an empty string.
     */
    public String getMaskedPassword() {
        String str = "";
        if ((password != null) && (password.length() != 0)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < password.length(); i++) {
                builder.append("*");
            }
            str = builder.toString();
        }
        return str;
    }
}
