// A stand-in for the game's score server, which can't be had here. It keeps the
// accounts and their reported rows in memory and computes each answer from them;
// it prints the SMS that would carry a new account's password.
// Run: java stubs/ScoreServer.java [port]  (on 127.0.0.1, port 8787 by default)
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoreServer {

    static class Account {
        String name, password, id;
        int games, points;
        Map<Integer, int[]> best = new HashMap<>();
    }

    static final Map<String, Account> byName = new HashMap<>(), byId = new HashMap<>();
    static final Random random = new Random();
    static final Pattern CELL = Pattern.compile("\"T-(\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/hybrid/", exchange -> {
            String method = exchange.getRequestURI().getPath().substring("/services/hybrid/".length());
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                DataInputStream in = new DataInputStream(exchange.getRequestBody());
                in.readUTF(); // game id
                in.readUTF(); // client info
                in.readUTF(); // MIDlet version
                synchronized (ScoreServer.class) {
                    answer(method, in, new DataOutputStream(answer));
                }
                exchange.sendResponseHeaders(200, answer.size());
                exchange.getResponseBody().write(answer.toByteArray());
            } catch (IOException e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("score server stand-in at http://localhost:" + port + "/");
    }

    static void answer(String method, DataInputStream in, DataOutputStream out) throws IOException {
        if (method.equals("createAccount")) {
            String name = in.readUTF(), phone = in.readUTF(), language = in.readUTF(), locale = in.readUTF();
            if (byName.containsKey(name)) {
                refuse(out, "The name " + name + " is taken.");
                return;
            }
            Account account = new Account();
            account.name = name;
            account.password = String.valueOf(1000 + random.nextInt(9000));
            account.id = "u" + (byId.size() + 1);
            byName.put(name, account);
            byId.put(account.id, account);
            System.out.println("account " + name + " created, language " + language + ", locale " + locale);
            System.out.println("SMS to " + phone + ": your password for " + name + " is " + account.password);
            out.writeInt(0);
        } else if (method.equals("login")) {
            Account account = byName.get(in.readUTF());
            if (account == null || !account.password.equals(in.readUTF())) {
                refuse(out, "Wrong name or password.");
                return;
            }
            out.writeInt(0);
            out.writeUTF(account.id);
        } else if (method.equals("reportStats") || method.equals("getLeaderBoard")) {
            Account account = byId.get(in.readUTF());
            if (account == null) {
                out.writeInt(100);
            } else if (method.equals("reportStats")) {
                report(account, in, out);
            } else {
                leaderBoard(account, in, out);
            }
        } else {
            refuse(out, "Unknown method " + method + ".");
        }
    }

    static void refuse(DataOutputStream out, String message) throws IOException {
        out.writeInt(1);
        out.writeUTF(message);
    }

    // adds the games and points played since the last report and keeps each table's best row
    static void report(Account account, DataInputStream in, DataOutputStream out) throws IOException {
        in.readInt(); // report number
        account.games += in.readInt();
        account.points += in.readInt();
        Map<Integer, List<Integer>> rows = new HashMap<>();
        Matcher cell = CELL.matcher(in.readUTF());
        while (cell.find()) {
            rows.computeIfAbsent(Integer.valueOf(cell.group(1)), t -> new ArrayList<>()).add(Integer.valueOf(cell.group(3)));
        }
        rows.forEach((table, values) -> {
            int[] row = values.stream().mapToInt(Integer::intValue).toArray();
            int[] best = account.best.get(table);
            if (best == null || row[0] > best[0]) {
                account.best.put(table, row);
            }
        });
        out.writeInt(0);
    }

    static void leaderBoard(Account account, DataInputStream in, DataOutputStream out) throws IOException {
        int rows = in.readInt();
        in.readInt();
        int first = in.readInt(), last = in.readInt();
        List<Account> overall = ranked(byId.values(), a -> new int[] { a.points });
        int games = byId.values().stream().mapToInt(a -> a.games).sum();
        out.writeInt(0);
        out.writeUTF(byId.size() + " players, " + games + " games played in all.");
        out.writeInt(account.points);
        out.writeInt(account.games);
        out.writeInt(overall.indexOf(account) + 1);
        out.writeInt(overall.size());
        for (int table = first; table <= last; table++) {
            Integer key = table;
            List<Account> players = new ArrayList<>();
            for (Account a : byId.values()) {
                if (a.best.containsKey(key)) {
                    players.add(a);
                }
            }
            table(out, account, rows, ranked(players, a -> a.best.get(key)), a -> a.best.get(key));
        }
        table(out, account, rows, overall, a -> new int[] { a.points });
        out.writeBoolean(false);
    }

    static List<Account> ranked(Iterable<Account> accounts, Function<Account, int[]> row) {
        List<Account> list = new ArrayList<>();
        accounts.forEach(list::add);
        list.sort(Comparator.comparingInt((Account a) -> row.apply(a)[0]).reversed());
        return list;
    }

    // a table: its top rows of rank, name and values, the number of players and the player's rank
    static void table(DataOutputStream out, Account account, int rows, List<Account> players, Function<Account, int[]> row) throws IOException {
        int shown = Math.min(rows, players.size());
        out.writeBoolean(true);
        out.writeInt(shown);
        out.writeInt(players.isEmpty() ? 2 : 2 + row.apply(players.get(0)).length);
        out.writeInt(players.size());
        out.writeInt(players.indexOf(account) + 1);
        for (int i = 0; i < shown; i++) {
            out.writeUTF(String.valueOf(i + 1));
            out.writeUTF(players.get(i).name);
            for (int value : row.apply(players.get(i))) {
                out.writeUTF(String.valueOf(value));
            }
        }
    }
}
