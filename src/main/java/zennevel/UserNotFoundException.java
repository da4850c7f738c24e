/*
 * Checked exception that the user lookups throw when no stored user matches.
 */
package zennevel;

public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }

}
