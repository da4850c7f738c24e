/*
 * Keeps User objects as serialized records in a file under ./Database, with the record count in a
 * second file, because reading relies on that count to know how many objects to pull from the
 * stream. The constructor makes the folder and seeds a placeholder user when the base file is
 * absent, then loads the list. Every write rewrites the whole base file: writeBD writes the count
 * and then each user, and writeUser reads everything, appends, and writes it all back. Lookups
 * reread the files on each call and return the first match in a linear scan. main maps
 * command-line words onto these operations.
 */
package zennevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;

public class WriteReaderDB {
    /**
     * Count of the list most recently passed to writeBD.
     */
    private int size;
    private String pathUserBase = "./Database/userBase.bin";

    /**
     * Holds only the number of records as big-endian bytes, not the users themselves.
     */
    private String pathUserCount = "./Database/userArray.bin";

    // в конструкторе создадим папку на основании абстрактного пути.
    private ArrayList<User> userList = null;
    private ArrayList<User> bufferedUsers;// буфер для пользователей, если бд пустует, то создает дефолтного

    /**
     * Streams are reassigned on every read or write, and each method closes its own stream only on
     * the success path.
     */
    private FileOutputStream outputStream;

    private ObjectInputStream objectInputStream;
    private ObjectOutputStream objectOutputStream;
    private File file;

    /**
     * If the base file exists but the count file does not, the RuntimeException from
     * readUserArraySize propagates out of this constructor.
     */
    public WriteReaderDB() throws IOException {
        file = new File("./Database");
        if (!file.isDirectory()) {
            // The folder must exist before createBase, because FileOutputStream does not create
            // missing parent folders.
            file.mkdirs();
        }

        File userBaseFile = new File(pathUserBase);
        if (!userBaseFile.isFile()) {

            createBase();
        }
        this.userList = readDB();

    }
    // метод для безопасного обновления и хранения данных в наших.
    // мы сперва вытаскиваем всех пользователей из массива, но для дальнейшей работы следует установить их в массив
    // через метод.


    public ArrayList<User> bufferedUsers() throws FileNotFoundException {
        // Rereads from disk on each call, so edits to the returned list are not saved until it is
        // passed to writeBD.
        this.bufferedUsers = readDB(); //когда вызываем вначале.
        return this.bufferedUsers;
    }

    @Deprecated
    public void setBufferedUsers(ArrayList<User> buffUsers) {
        this.bufferedUsers = buffUsers;
    }

    /**
     * Returns 1 on success and -1 if any delete or copy throws; the base is copied before the
     * count, so a failure in the second pair can leave the two backups out of step.
     */
    public int backUpDataBase() {
        File checkFolder = new File("./Database/backup");
        if (!checkFolder.isDirectory()) {
            checkFolder.mkdirs();
        }

        File backUserBase = new File(pathUserBase);
        File backUserArray = new File(pathUserCount);

        File userBaseBackup = new File("./Database/backup/userBaseBackup.bin");
        File userArrayBackup = new File("./Database/backup/userArrayBackup.bin");

        // попытаемся перекинуть их туда,

        // чтобы удалить и создать новую версию необходимо проверить на файл, если существует - удаляем, создаем по
        // новой.
        try {
            // Files.copy without REPLACE_EXISTING fails when the target exists, which is why the
            // old backup is deleted first.
            if (userBaseBackup.isFile()) {
                Files.delete(userBaseBackup.toPath());
                Files.copy(backUserBase.toPath(), userBaseBackup.toPath());
            } else {
                Files.copy(backUserBase.toPath(), userBaseBackup.toPath());
            }

            if (userArrayBackup.isFile()) {
                Files.delete(userArrayBackup.toPath());
                Files.copy(backUserArray.toPath(), userArrayBackup.toPath());
            } else {
                Files.copy(backUserArray.toPath(), userArrayBackup.toPath());
            }
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * toByteArray gives minimal two's-complement bytes, e.g. 1 becomes {0x01} and 200 becomes
     * {0x00, 0xC8}; callers ignore the 1 or -1 result.
     */
    private int writeUserArraySize(int size) throws FileNotFoundException {
        // записываем размер в отдельный файл,
        try (FileOutputStream writeUserSize = new FileOutputStream(pathUserCount)) {
            writeUserSize.write(BigInteger.valueOf(size).toByteArray());
            return 1;
        } catch (IOException e) {
            return -1;

        }

    }

    @Deprecated
    public void writeBD(WriteReaderDB writeReaderDB) {

    }
    // TODO исправить

    private int readUserArraySize() {
        try (FileInputStream readUserSize = new FileInputStream(pathUserCount)) {
            // Reads the bytes as an unsigned magnitude, so the leading 0x00 is harmless: {0x00,
            // 0xC8} gives 200, and an empty file gives 0.
            return new BigInteger(1, readUserSize.readAllBytes()).intValue();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The count is written before the objects, so if serialization then fails, the count file
     * already holds the new size.
     */
    public void writeBD(ArrayList<User> user) throws FileNotFoundException {
        size = user.size(); // получаем размер массива
        writeUserArraySize(size); // записываем размер массива в другой файл

        // записываем данные по юзерам
        try {
            outputStream = new FileOutputStream(pathUserBase);
            objectOutputStream = new ObjectOutputStream(outputStream); // указываем какой поток использовать
            for (int i = 0; i < size; i++) {
                objectOutputStream.writeObject(user.get(i));
            }
            objectOutputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Read, append, then rewrite; the count is stored first because the loop below takes its bound
     * from the count file.
     */
    private void writeUser(User user) throws FileNotFoundException {
        userList = readDB();
        userList.add(user); // добавляем кого то в список

        // переписываем массив пользователе
        writeUserArraySize(userList.size());

        try {
            outputStream = new FileOutputStream(pathUserBase);
            objectOutputStream = new ObjectOutputStream(outputStream); // указываем какой поток использовать
            // readUserArraySize reopens the count file on every iteration.
            for (int i = 0; i < readUserArraySize(); i++) {
                objectOutputStream.writeObject(userList.get(i));
            }
            objectOutputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * The || means the scan is skipped only when both login and password are empty, and that case
     * ends in UserNotFoundException.
     */
    public long getUserEntranceToken(String login, String password) throws FileNotFoundException, UserNotFoundException {
        ArrayList<User> userArrayList = readDB();

        if (!login.isEmpty() || !password.isEmpty()) {
            for (int i = 0; i < userArrayList.size(); i++) {
                if (userArrayList.get(i).getLogin().equals(login) && userArrayList.get(i).getPassword().equals(password)) {
                    return userArrayList.get(i).getToken();
                }
            }
        }
        throw new UserNotFoundException("Такого пользователя с такими данными не существует");
    }


    /**
     * -1 is rejected without scanning; a token of 0 matches the placeholder user that createBase
     * or readDB writes.
     */
    public User getUser(long Token) throws FileNotFoundException, UserNotFoundException {
        ArrayList<User> userArrayList = readDB();

        // ищем по токену и сравниваем
        if (Token != -1) {
            for (int i = 0; i < userArrayList.size(); i++) {
                if (userArrayList.get(i).getToken() == Token) {
                    return userArrayList.get(i);
                }
            }
        }
        throw new UserNotFoundException("Не удается найти пользователя по токену");


    }


    /**
     * Same rule as getUserEntranceToken, but returns the whole User rather than its token.
     */
    public User getUser(String login, String password) throws FileNotFoundException, UserNotFoundException {
        ArrayList<User> userArrayList = readDB();

        // ищем по логину и паролю
        if (!login.isEmpty() || !password.isEmpty()) {
            for (int i = 0; i < userArrayList.size(); i++) {
                if (userArrayList.get(i).getLogin().equals(login) && userArrayList.get(i).getPassword().equals(
                        password)) {
                    return userArrayList.get(i);
                }
            }
        }
        throw new UserNotFoundException("Не удается найти пользователя по токену");


    }


    /**
     * Reads exactly as many objects as the count file states, so a count larger than the stored
     * records ends in an EOFException wrapped as RuntimeException.
     */
    public ArrayList<User> readDB() throws FileNotFoundException {
        ArrayList<User> users = new ArrayList<>();
        try {
            // The ObjectInputStream constructor reads the stream header at once, so an empty base
            // file fails here rather than inside the loop.
            objectInputStream = new ObjectInputStream(new FileInputStream(pathUserBase)); // указываем, какой поток
            // применить
            for (int i = 0; i < readUserArraySize(); i++) {

                User user = (User) objectInputStream.readObject();
                users.add(user);
            }
            objectInputStream.close();
            return users;

        } catch (FileNotFoundException e) {
            // Only a missing base file lands here; it is replaced with one all-"0" user with token
            // 0, and that list is returned.
            System.out.println("Не удается найти базу данных");
            ArrayList<User> defaultUsers = new ArrayList<>();
            defaultUsers.add(new User("0", "0", "0",
                    "0", "0", 0L));
            writeBD(defaultUsers);
            return defaultUsers;
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Overwrites both files with a single "NULL" placeholder user with token 0.
     */
    public void createBase() throws FileNotFoundException {
        ArrayList<User> defaultUsers = new ArrayList<>();
        defaultUsers.add(new User("NULL", "NULL", "NULL",
                "NULL", "NULL", 0L));
        writeBD(defaultUsers);
    }

    /**
     * Arguments are read by fixed index, so a command given too few of them throws
     * ArrayIndexOutOfBoundsException; no arguments map to "" and print the usage line.
     */
    public static void main(String[] args) throws IOException, UserNotFoundException {
        WriteReaderDB db = new WriteReaderDB();
        switch (args.length == 0 ? "" : args[0]) {
            case "register" -> {
                // The new token is not checked against stored ones, and getUser(long) returns the
                // first user carrying it.
                User user = new User(args[1], args[2], args[3], args[4], args[5], Mathem.getRandToken());
                db.writeUser(user);
                System.out.println(user.getToken());
            }
            case "login" -> System.out.println(db.getUserEntranceToken(args[1], args[2]));
            case "user" -> System.out.println(db.getUser(Long.parseLong(args[1])).getLogin());
            case "list" -> db.bufferedUsers().forEach(user -> System.out.println(user.getLogin()));
            // Prints 1 on success or -1 on failure, as returned by backUpDataBase.
            case "backup" -> System.out.println(db.backUpDataBase());
            default -> System.out.println("usage: register LOGIN PASSWORD NAME SURNAME EMAIL | login LOGIN PASSWORD | user TOKEN | list | backup");
        }
    }
}
