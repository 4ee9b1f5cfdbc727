/*
 * Loads a UTF-8 text table from a resource on the first lookup, then serves texts by numeric id
 * and fills numbered {n} placeholders.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class Strings {

    /**
     * Null until the first get, and never reloaded afterwards, even when loading stopped partway.
     */
    private static Hashtable table;

    // the text table /strings.txt: a line "id=text" a text
    private static void load() {
        table = new Hashtable();
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int equals = line.indexOf('=');
                // Lines without '=' or starting with it are skipped; a non-numeric id throws,
                // which ends loading and keeps the entries read so far, and a missing resource
                // leaves the table empty.
                if (equals > 0) {
                    // trim also strips a trailing carriage return left by CRLF line ends.
                    table.put(Integer.valueOf(line.substring(0, equals).trim()), line.substring(equals + 1).trim());
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
    }

    public static String get(int id) {
        if (table == null) {
            load();
        }
        String text = (String) table.get(new Integer(id));
        // Unknown ids give an empty string, not null.
        return text == null ? "" : text;
    }

    /**
     * Replaces each {i} with args[i], e.g. "{0} of {1}" with args "3" and "5" gives "3 of 5"; the
     * search resumes after the inserted text, so an argument that holds its own {i} is not
     * replaced again.
     */
    public static String format(int id, String[] args) {
        String text = get(id);
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at = text.indexOf(key);
            while (at != -1) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
                at = text.indexOf(key, at + args[i].length());
            }
        }
        return text;
    }
}
