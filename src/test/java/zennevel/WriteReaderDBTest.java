/*
 * Exercises WriteReaderDB against a Database directory relative to the working directory.
 * Construction creates the directory and a default user with login NULL. Users written with
 * writeBD come back from readDB and bufferedUsers in the order written. Lookups by login and
 * password or by token either return the user or throw UserNotFoundException. backUpDataBase
 * copies both binary files, and main is run with its standard output captured.
 */
package zennevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// тесты работают в target/ (см. pom.xml), каждый начинает с пустой ./Database
class WriteReaderDBTest {

    @BeforeEach
    void emptyDatabase() throws IOException {
        if (Files.exists(Path.of("Database"))) {
            try (Stream<Path> paths = Files.walk(Path.of("Database"))) {
                // Files.walk lists a directory before its contents, so reverse order puts children
                // first; File.delete cannot remove a non-empty directory, so Database and backup
                // would otherwise survive.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * Copies the arguments into a mutable ArrayList instead of passing on the immutable List.of
     * result.
     */
    private static ArrayList<User> users(User... users) {
        return new ArrayList<>(List.of(users));
    }

    private static List<String> logins(List<User> users) {
        return users.stream().map(User::getLogin).toList();
    }

    @Test
    void createsDefaultUserAndReadsWrittenUsersInOrder() throws Exception {
        WriteReaderDB db = new WriteReaderDB();
        assertTrue(new File("Database").isDirectory());
        // Before anything is written, a new database already holds exactly one user, whose login
        // is NULL.
        assertEquals(List.of("NULL"), logins(db.bufferedUsers()));

        db.writeBD(users(new User("ivan", "pass", "Ivan", "Petrov", "i@mail.ru", 7L),
                new User("olga", "pw", "Olga", "Ivanova", "o@mail.ru", 8L)));
        // The write replaces the default user instead of adding to it: only the two written logins
        // come back, in order.
        assertEquals(List.of("ivan", "olga"), logins(db.readDB()));
        assertEquals(List.of("ivan", "olga"), logins(db.bufferedUsers()));

        // больше 255 пользователей, и чтение не оставляет открытых файлов
        ArrayList<User> many = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            // Each token is the loop index widened to long, so tokens run from 0 to 299.
            many.add(new User("u" + i, "p", "N", "S", "e", i));
        }
        db.writeBD(many);
        db.readDB();
        // This cast works only on a JVM that provides the Unix bean; on other platforms it throws
        // ClassCastException and the test fails.
        com.sun.management.UnixOperatingSystemMXBean os =
                (com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openFiles = os.getOpenFileDescriptorCount();
        assertEquals(300, db.readDB().size());
        // Equal descriptor counts before and after a full read mean readDB leaves no file open.
        assertEquals(openFiles, os.getOpenFileDescriptorCount());
    }

    @Test
    void findsUserByLoginAndPassword() throws Exception {
        WriteReaderDB db = new WriteReaderDB();
        db.writeBD(users(new User("ivan", "pass", "Ivan", "Petrov", "i@mail.ru", 7L),
                new User("olga", "pass", "Olga", "Ivanova", "o@mail.ru", 8L),
                new User("", "", "", "", "", 9L)));

        // olga has the same password as ivan, so getting token 8 shows the lookup matches on both
        // login and password.
        assertEquals(8L, db.getUserEntranceToken("olga", "pass"));
        assertEquals(8L, db.getUser("olga", "pass").getToken());
        assertThrows(UserNotFoundException.class, () -> db.getUserEntranceToken("ivan", "wrong"));
        assertThrows(UserNotFoundException.class, () -> db.getUser("ivan", "wrong"));
        // A user with all-empty strings is stored, yet empty credentials still throw, so they
        // never match.
        assertThrows(UserNotFoundException.class, () -> db.getUserEntranceToken("", ""));
        assertThrows(UserNotFoundException.class, () -> db.getUser("", ""));
    }

    @Test
    void findsUserByToken() throws Exception {
        WriteReaderDB db = new WriteReaderDB();
        db.writeBD(users(new User("ivan", "pass", "Ivan", "Petrov", "i@mail.ru", 7L),
                new User("nobody", "pw", "No", "Body", "n@mail.ru", -1L)));

        assertEquals("ivan", db.getUser(7L).getLogin());
        // A stored token of -1 is not matched; it behaves like no token at all.
        assertThrows(UserNotFoundException.class, () -> db.getUser(-1L));
        assertThrows(UserNotFoundException.class, () -> db.getUser(99L));

        // испорченная база не затирается, пропавшая создается заново
        byte[] base = Files.readAllBytes(Path.of("Database/userBase.bin"));
        // Dropping the last 10 bytes leaves userBase.bin truncated, so it can no longer be read in
        // full.
        Files.write(Path.of("Database/userBase.bin"), Arrays.copyOf(base, base.length - 10));
        assertThrows(RuntimeException.class, () -> db.getUser(7L));
        // The length is unchanged after the failed read, so the lookup did not rewrite the damaged
        // file.
        assertEquals(base.length - 10, Files.size(Path.of("Database/userBase.bin")));
        Files.delete(Path.of("Database/userBase.bin"));
        // With the file deleted, the lookup reports a missing user instead of failing with an I/O
        // error.
        assertThrows(UserNotFoundException.class, () -> db.getUser(7L));
    }

    @Test
    void backUpCopiesBothFilesAndReplacesOldBackup() throws Exception {
        WriteReaderDB db = new WriteReaderDB();
        // Backing up the untouched default database also returns 1.
        assertEquals(1, db.backUpDataBase());
        db.writeBD(users(new User("ivan", "pass", "Ivan", "Petrov", "i@mail.ru", 7L),
                new User("olga", "pw", "Olga", "Ivanova", "o@mail.ru", 8L)));
        assertEquals(1, db.backUpDataBase());

        // Files.mismatch returns -1 for byte-identical files, so the second backup replaced the
        // first.
        assertEquals(-1, Files.mismatch(Path.of("Database/userBase.bin"),
                Path.of("Database/backup/userBaseBackup.bin")));
        assertEquals(-1, Files.mismatch(Path.of("Database/userArray.bin"),
                Path.of("Database/backup/userArrayBackup.bin")));
    }

    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The autoflushing buffer captures everything main prints, and the finally block restores
        // System.out even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            WriteReaderDB.main(args);
        } finally {
            System.setOut(out);
        }
        // Trimming removes the trailing line separator, so a single printed value can be compared
        // directly.
        return buffer.toString().trim();
    }

    @Test
    void mainRegistersLogsInListsAndBacksUp() throws Exception {
        // register prints the new token, and login must print the same token for the same
        // credentials.
        String token = run("register", "ivan", "pass", "Ivan", "Petrov", "i@mail.ru");
        assertEquals(token, run("login", "ivan", "pass"));
        assertEquals("ivan", run("user", token));
        // list prints one login per line; registering keeps the default NULL user.
        assertEquals("NULL" + System.lineSeparator() + "ivan", run("list"));
        assertEquals("1", run("backup"));
        // With no arguments, main prints text that starts with usage:.
        assertTrue(run().startsWith("usage:"));
    }
}
