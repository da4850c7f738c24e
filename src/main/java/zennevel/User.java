/*
 * Holds one account's login, password, name, surname, email and numeric token as a serializable
 * value. The constructor sets every field, and only the login, password and token can be read
 * back.
 */
package zennevel;

import java.io.Serializable;

public class User implements Serializable {
    private String login;
    private String password;
    private String name;
    private String surname;
    private String email;
    private long token;

    public User(String login, String password, String name, String surname, String email, long token) {
        this.login = login;
        this.password = password;
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.token = token;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public long getToken() {
        return token;
    }
}
