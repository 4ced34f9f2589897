/*
 * Stand-in game server for the game's online mode. The real server can't be had; this is a small replacement
 * written from the client's side (PacketWriter, HexInputStream): it keeps its users, open games and matches in
 * memory while it runs, and answers each request from what the clients sent. Maps are the game's own level
 * files, found through the resource pack.
 *
 * Run: java stubs/GameServer.java PORT RESOURCES_DIR   (RESOURCES_DIR holds resources.bin and the levels,
 * e.g. target/classes after the build). The game's setting 285 points at socket://localhost:PORT.
 *
 * Framing: a client sends u16 length + payload (s16 type + fields); the server answers with the lowercase hex
 * text of s16 length + payload, one packet per write, no separators.
 * A match sends both players the same map: the receiving player's units (the level's soldiers for the host,
 * its guards for the joiner) are ready and of type 0, the other side's are not. The level's exits load no
 * other level in a match; instead the record "the other side's units are all dead" wins it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class GameServer {
    static final int FIRST_LEVEL_STRING = 259, LEVEL_COUNT = 13, FIRST_MAP_NAME = 141;
    static final Object LOCK = new Object();
    static final List<byte[]> maps = new ArrayList<>();
    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<Integer, Game> games = new LinkedHashMap<>();
    static int nextUser = 1, nextGame = 1;

    static class User {
        int id, wins, played;
        String name;
    }

    static class Game {
        int id, map;
        Client host, requester, joiner;
        boolean hostReady, joinerReady;
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]);
        DataInputStream pack = new DataInputStream(Files.newInputStream(dir.resolve("resources.bin")));
        int count = pack.readInt();
        byte[] data = new byte[pack.readInt()];
        pack.readFully(data);
        for (int level = 0; level < LEVEL_COUNT; level++) {
            int entry = FIRST_LEVEL_STRING + level, table = (count + 1) * 4;
            int start = readInt(data, entry * 4), end = readInt(data, entry * 4 + 4);
            String path = new String(data, table + start, end - start, StandardCharsets.UTF_8);
            maps.add(Files.readAllBytes(dir.resolve(path.substring(1))));
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("game server on port " + args[0] + " with " + maps.size() + " maps");
        while (true) {
            Client client = new Client(server.accept());
            new Thread(client).start();
        }
    }

    static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    static class Client implements Runnable {
        final Socket socket;
        final OutputStream out;
        User user;
        Game game;
        Client opponent;
        int lastRequest = -1;
        String lastLobby;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    DataInputStream message = new DataInputStream(new java.io.ByteArrayInputStream(frame));
                    try {
                        // A frame may hold more than one message; a broken tail is dropped.
                        while (message.available() >= 2) {
                            synchronized (LOCK) {
                                handle(message.readShort(), message);
                            }
                        }
                    } catch (EOFException brokenTail) {
                        // nothing more in this frame
                    }
                }
            } catch (IOException closed) {
                synchronized (LOCK) {
                    leave();
                }
            }
        }

        void handle(int type, DataInputStream in) throws IOException {
            if (type != 0) {
                boolean repeatedPoll = type == 12 && lastRequest == 12;
                lastRequest = type;
                if (type == 12) {
                    sendLobby(repeatedPoll);
                    return;
                }
            }
            switch (type) {
            case 0:
                send(packet(0));
                break;
            case 1:
                Packet ranking = packet(1);
                List<User> ranked = new ArrayList<>(users.values());
                ranked.sort((a, b) -> b.wins - a.wins);
                ranked = ranked.subList(0, Math.min(20, ranked.size()));
                ranking.writeShort(ranked.size());
                for (User u : ranked) {
                    ranking.writeUTF(u.name);
                    ranking.writeShort(u.wins);
                    ranking.writeShort(u.played);
                }
                send(ranking);
                break;
            case 2:
                User known = users.get(in.readInt());
                if (known == null) {
                    sendError(3);
                } else {
                    logIn(known);
                }
                break;
            case 3:
                String name = in.readUTF();
                for (User u : users.values()) {
                    if (u.name.equalsIgnoreCase(name)) {
                        sendError(2);
                        return;
                    }
                }
                User created = new User();
                created.id = nextUser++;
                created.name = name;
                users.put(created.id, created);
                logIn(created);
                break;
            case 4:
                Game shown = games.get(in.readInt());
                if (shown == null || shown.joiner != null) {
                    send(packet(8));
                } else {
                    sendGame(shown);
                }
                break;
            case 5:
                Packet list = packet(5);
                list.writeShort(maps.size());
                for (int map = 0; map < maps.size(); map++) {
                    list.writeInt(map);
                    list.writeShort(FIRST_MAP_NAME + map);
                    list.writeShort(maps.get(map)[0]);
                    list.writeShort(maps.get(map)[1]);
                }
                send(list);
                break;
            case 6:
                int map = in.readInt();
                if (map < 0 || map >= maps.size()) {
                    sendError(5);
                    return;
                }
                closeGame();
                game = new Game();
                game.id = nextGame++;
                game.map = map;
                game.host = this;
                games.put(game.id, game);
                sendGame(game);
                break;
            case 7:
                closeGame();
                break;
            case 8:
                Game asked = games.get(in.readInt());
                if (asked == null || asked.joiner != null) {
                    send(packet(8));
                    return;
                }
                asked.requester = this;
                Packet request = packet(6);
                request.writeInt(user.id);
                request.writeUTF(user.name);
                request.writeShort(user.wins);
                asked.host.send(request);
                break;
            case 9:
                for (Game g : games.values()) {
                    if (g.requester == this) {
                        g.requester = null;
                        g.host.send(packet(9));
                    }
                }
                break;
            case 10:
                in.readInt();
                if (game != null && game.requester != null) {
                    game.joiner = game.requester;
                    game.requester = null;
                    game.joiner.game = game;
                    game.joiner.send(packet(7));
                }
                break;
            case 11:
                if (game != null && game.requester != null) {
                    game.requester.send(packet(8));
                    game.requester = null;
                }
                break;
            case 13:
                in.readInt();
                in.readBoolean();
                if (game != null && game.joiner != null) {
                    if (game.host == this) {
                        game.hostReady = true;
                    } else {
                        game.joinerReady = true;
                    }
                    if (game.hostReady && game.joinerReady) {
                        startMatch(game);
                    }
                }
                break;
            case 14:
                int sub = in.readShort();
                byte[] fields = new byte[new int[] {0, 0, 7, 3, 5, 4}[sub]];
                in.readFully(fields);
                if (opponent != null) {
                    Packet relay = packet(11);
                    relay.writeShort(sub);
                    relay.write(fields);
                    opponent.send(relay);
                }
                break;
            case 15:
                in.readInt();
                if (opponent != null) {
                    endMatch(this, opponent);
                }
                break;
            default:
                break;
            }
        }

        void logIn(User u) throws IOException {
            user = u;
            Packet reply = packet(2);
            reply.writeInt(u.id);
            reply.writeShort(u.wins);
            reply.writeShort(u.played);
            reply.writeUTF(u.name);
            send(reply);
        }

        /** Packet 3: the open games of others. A repeated poll is answered only when the list changed. */
        void sendLobby(boolean repeatedPoll) throws IOException {
            Packet lobby = packet(3);
            List<Game> open = new ArrayList<>();
            for (Game g : games.values()) {
                if (g.host != this && g.joiner == null && open.size() < 20) {
                    open.add(g);
                }
            }
            lobby.writeShort(open.size());
            for (Game g : open) {
                lobby.writeInt(g.id);
                lobby.writeUTF(g.host.user.name);
                lobby.writeByte(1);
                lobby.writeShort(FIRST_MAP_NAME + g.map);
            }
            String text = lobby.hex();
            if (!repeatedPoll || !text.equals(lastLobby)) {
                lastLobby = text;
                sendHex(text);
            }
        }

        void sendGame(Game g) throws IOException {
            Packet info = packet(4);
            info.writeInt(g.id);
            info.writeUTF(g.host.user.name);
            info.writeByte(g.requester == null ? 1 : 2);
            info.writeShort(FIRST_MAP_NAME + g.map);
            info.writeShort(maps.get(g.map)[0]);
            info.writeShort(maps.get(g.map)[1]);
            info.writeInt(g.map);
            send(info);
        }

        void sendError(int sub) throws IOException {
            Packet error = packet(-1);
            error.writeShort(sub);
            send(error);
        }

        void closeGame() throws IOException {
            if (game != null && game.host == this && game.joiner == null) {
                games.remove(game.id);
                if (game.requester != null) {
                    game.requester.send(packet(8));
                }
                game = null;
            }
        }

        void leave() {
            try {
                if (opponent != null) {
                    endMatch(opponent, this);
                }
                closeGame();
                for (Game g : games.values()) {
                    if (g.requester == this) {
                        g.requester = null;
                        g.host.send(packet(9));
                    }
                }
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        void send(Packet packet) {
            sendHex(packet.hex());
        }

        /** One write a packet. A client that is gone is cleaned up by its own reader thread. */
        void sendHex(String text) {
            synchronized (out) {
                try {
                    out.write(text.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException gone) {
                    // its reader sees the closed socket
                }
            }
        }
    }

    static void startMatch(Game game) throws IOException {
        games.remove(game.id);
        game.host.opponent = game.joiner;
        game.joiner.opponent = game.host;
        game.host.game = null;
        game.joiner.game = null;
        long seed = new Random().nextLong();
        for (Client player : new Client[] {game.host, game.joiner}) {
            Packet start = packet(10);
            start.writeLong(seed);
            start.write(variant(maps.get(game.map), player == game.joiner));
            player.send(start);
        }
    }

    static void endMatch(Client winner, Client loser) throws IOException {
        winner.opponent = null;
        loser.opponent = null;
        winner.user.wins++;
        winner.user.played++;
        loser.user.played++;
        Packet won = packet(12);
        won.writeByte(1);
        winner.send(won);
        Packet lost = packet(12);
        lost.writeByte(2);
        loser.send(lost);
    }

    /**
     * The level as one player sees it in a match, rebuilt field by field in Board.loadMap's order. The joiner
     * plays the level's other units. Exits load nothing; killing all of the other side's units wins.
     */
    static byte[] variant(byte[] level, boolean joiner) throws IOException {
        Level in = new Level(level);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int rows = in.copyByte(out), cols = in.copyByte(out);
        in.copy(out, 4 + rows * cols * 2 + 4);
        Set<Integer> own = new HashSet<>(), other = new HashSet<>();
        Level units = new Level(level);
        units.skip(in.at);
        units.skipRecords();
        for (int n = units.readShort(), i = 0; i < n; i++) {
            int id = units.unitId();
            (units.skipUnit() != joiner ? own : other).add(id);
        }
        int records = in.copyShort(out);
        for (int i = 0; i < records; i++) {
            in.copyRecord(out, other);
        }
        int count = in.copyShort(out);
        for (int i = 0; i < count; i++) {
            in.copyUnit(out, joiner);
        }
        in.copy(out, level.length - in.at);
        return bytes.toByteArray();
    }

    /** A reader over level bytes that can copy or skip the parts of Board.loadMap's layout. */
    static class Level {
        final byte[] b;
        int at;

        Level(byte[] b) {
            this.b = b;
        }

        int readByte() {
            return b[at++];
        }

        int readShort() {
            at += 2;
            return (short) ((b[at - 2] & 255) << 8 | b[at - 1] & 255);
        }

        void skip(int n) {
            at += n;
        }

        void copy(DataOutputStream out, int n) throws IOException {
            out.write(b, at, n);
            at += n;
        }

        int copyByte(DataOutputStream out) throws IOException {
            out.writeByte(b[at]);
            return readByte();
        }

        int copyShort(DataOutputStream out) throws IOException {
            out.write(b, at, 2);
            return readShort();
        }

        void skipRecords() throws IOException {
            DataOutputStream sink = new DataOutputStream(new ByteArrayOutputStream());
            for (int n = readShort(), i = 0; i < n; i++) {
                copyRecord(sink, new HashSet<Integer>());
            }
        }

        /** Record.readFrom's fields; an exit loads no level, and "the other side all dead" becomes a win. */
        void copyRecord(DataOutputStream out, Set<Integer> other) throws IOException {
            int start = at;
            int id = readShort(), category = readByte();
            int messageId = readInt(b, at);
            skip(4);
            int opcode = readByte(), prerequisiteId = -1, followUpId = -1;
            if (category == 1) {
                prerequisiteId = readShort();
                readByte();
                followUpId = readShort();
            }
            int tail = at;
            boolean requireAll = false;
            Set<Integer> values = new HashSet<>();
            if (opcode == 1 || opcode == 3 || opcode == 5 || opcode == 11) {
                skip(2);
            }
            if (opcode == 2 || opcode == 6) {
                requireAll = readByte() != 0;
            }
            if (Arrays.asList(2, 3, 5, 6, 9, 10, 11).contains(opcode)) {
                for (int n = readShort(), i = 0; i < n; i++) {
                    values.add(readShort());
                }
            }
            if (opcode == 4 || opcode == 11) {
                skip(2);
            }
            if (opcode >= 7 && opcode <= 10) {
                skip(2);
            }
            if (opcode == 9 || opcode == 10) {
                skip(1);
            }
            boolean win = opcode == 2 && requireAll && values.equals(other);
            if (category != 1 && !win) {
                out.write(b, start, at - start);
                return;
            }
            out.writeShort(id);
            out.writeByte(1);
            out.writeInt(win ? -1 : messageId);
            out.writeByte(opcode);
            out.writeShort(win ? -1 : prerequisiteId);
            out.writeByte(win ? 127 : -1);
            out.writeShort(win ? -1 : followUpId);
            out.write(b, tail, at - tail);
        }

        int unitId() {
            return b[at + 4];
        }

        /** Skips Unit.readExtra's fields and returns its ready requireAll. */
        boolean skipUnit() throws IOException {
            skip(9 + 3);
            boolean ready = readByte() != 0;
            skip(2);
            skipList();
            skipRule();
            return ready;
        }

        /** Copies a unit; for the joiner, ready units become the other side's and the others become his. */
        void copyUnit(DataOutputStream out, boolean joiner) throws IOException {
            copy(out, 9 + 3);
            boolean ready = readByte() != 0;
            int unitType = readByte();
            out.writeBoolean(ready != joiner);
            out.writeByte(joiner ? (ready ? 1 : 0) : unitType);
            int start = at;
            skip(1);
            skipList();
            skipRule();
            out.write(b, start, at - start);
        }

        void skipList() throws IOException {
            for (int n = readShort(), i = 0; i < n; i++) {
                int tag = readByte();
                if (tag == 1) {
                    skipUnit();
                } else if (tag == 2) {
                    skip(9 + 2 + 1 + 4);
                } else if (tag == 3) {
                    skip(9 + 3);
                } else if (tag == 4) {
                    skip(9 + 1 + 4 + 1 + 1 + 2 + 1);
                } else if (tag != 0) {
                    throw new IOException("unknown object tag " + tag);
                }
            }
        }

        void skipRule() {
            int type = readByte();
            if (type == 1) {
                skip(readByte() * 2);
            } else if (type == 2) {
                skip(2);
            } else if (type == 3 || type == 4) {
                skip(1);
            } else if (type == 5) {
                skip(2);
            }
            skip(4);
        }
    }

    /** A server packet being written: s16 type, then its fields. */
    static class Packet extends DataOutputStream {
        Packet(int type) throws IOException {
            super(new ByteArrayOutputStream());
            writeShort(type);
        }

        /** The packet as the client reads it: lowercase hex of s16 length + payload. */
        String hex() {
            byte[] payload = ((ByteArrayOutputStream) out).toByteArray();
            StringBuilder text = new StringBuilder(String.format("%04x", payload.length));
            for (byte value : payload) {
                text.append(String.format("%02x", value & 255));
            }
            return text.toString();
        }
    }

    static Packet packet(int type) throws IOException {
        return new Packet(type);
    }
}
