package zennevel;

import java.security.SecureRandom;

public class Mathem {


    public static long getRandToken() {

        long tok = Long.parseLong(String.valueOf(new SecureRandom().nextDouble()).replaceAll("\\.|E.*", ""));
        long token = tok * 10000;
        return Math.abs(token);
    }

}
