/*
 * Turns a SecureRandom double's digits, minus point and exponent, into a token scaled by 10000.
 */
package zennevel;

import java.security.SecureRandom;

public class Mathem {


    public static long getRandToken() {

        long tok = Long.parseLong(String.valueOf(new SecureRandom().nextDouble()).replaceAll("\\.|E.*", ""));
        return Math.abs(tok * 10000);
    }

}
