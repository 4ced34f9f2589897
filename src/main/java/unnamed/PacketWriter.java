/*
 * Runs a framed, two-way client session over a MIDP StreamConnection. Game code builds an outbound
 * packet by writing through dataOut into this object's own byte buffer and then raising
 * flushPending. The writer thread started by start() sends that buffer behind a two-byte length,
 * and when idle it sends a heartbeat about once a second. A reader thread, created once the
 * connection opens, reads length-prefixed packets and dispatches them in handlePacket, which
 * updates GameCanvas, screen manager and MenuList state under MenuList.stateLock. After a remote
 * unit action, the reader pauses until wakeWriter is called.
 */
package unnamed;

import Main.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Doubles as the outbound packet buffer: the inherited buf and count hold the body being built,
 * and reset() empties it after each send.
 */
public class PacketWriter extends ByteArrayOutputStream implements Runnable {

    private GameCanvas game;
    /**
     * Encodes typed fields into this buffer; the send methods write all packet fields through it.
     */
    private DataWriter dataOut;
    /**
     * Created by the reader thread over the connection's input stream and closed when that thread
     * ends.
     */
    private DataReader input;

    private OutputStream outputStream;
    private StreamConnection connection;

    private Thread readerThread;
    private Thread writerThread;

    /**
     * Handoff flag between the send methods and the writer thread. markDirty sets it once a body
     * is complete, and the writer clears it after the bytes go out.
     */
    private boolean flushPending = false;
    private boolean running = false;
    /**
     * Set by an incoming remote unit action (packet 11, action 2) and cleared by wakeWriter; while
     * set, the reader thread blocks on lock after that packet.
     */
    private boolean waiting;

    /**
     * Counts the writer thread's 100 ms idle sleeps; at 10 a heartbeat goes out and the count
     * restarts from 0.
     */
    private int idleCount = 0;
    private Object lock = new Object();

    /**
     * Time in milliseconds of the last handled packet; 0 before any packet and after stop().
     */
    public long lastReceived = 0;

    public PacketWriter(GameCanvas parent) {
        // This is only the initial capacity; the inherited buffer grows if a body is longer.
        super(100); // buffer size
        this.game = parent;
        this.dataOut = new DataWriter(this);
    }

    /**
     * Only launches the writer thread; the connection and the reader thread are created inside
     * run(), so the socket is opened off the caller's thread.
     */
    public void start() throws IOException {
        running = true;
        writerThread = new Thread(this);
        writerThread.start();
    }

    /**
     * Clearing running lets both loops end at their next check, after which run() closes the
     * stream and connection. The threads are not interrupted, only dereferenced.
     */
    public void stop() {
        lastReceived = 0;
        running = false;
        readerThread = null;
        writerThread = null;
    }

    /*
     * Heartbeat | "00 02 00 00" : writes length-prefixed short 0
     */
    private void sendHeartbeat(OutputStream out) throws IOException {
        // Goes straight to the socket rather than through the buffer, so it cannot mix with a body
        // a sender is still building. The frame has the normal shape: length 2, then type 0, the
        // type handlePacket treats as a PONG.
        out.write(0);
        out.write(2);
        out.write(0);
        out.write(0);
        out.flush();
    }

    /*
     * Writer-Thread: connect to server, spawn reader-thread, then run send/keepalive loop
     */
    public void run() {
        try {
            // The address comes from Main.readString. Any failure to open lands in the outer
            // catch, which resets the game and shows screen 32.
            connection = (StreamConnection) Connector.open(Main.readString(285),
                    Connector.READ_WRITE);
            outputStream = connection.openOutputStream();

            // Incoming packets are handled on this separate thread while the writer thread keeps
            // sending. Handlers that reply call the send methods, which only fill the buffer for
            // the writer thread to flush.
            readerThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // HexInputStream wraps the raw socket stream before DataReader decodes
                        // shorts, ints and strings from it.
                        input = new DataReader(new HexInputStream(connection.openInputStream()));

                        // Inner loop: keep reading until stopped
                        while (running) {
                            int packetLen = -1;

                            try {
                                // If no data ready, wait 100ms
                                if (input.available() <= 0) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                    }
                                    continue;
                                }
                                // The length only decides whether a packet is dispatched. Its
                                // bytes are consumed by the reads inside handlePacket, so each
                                // case there must read exactly the fields that were sent, or the
                                // next length is taken from the middle of a body.
                                packetLen = input.readShort();
                            } catch (Exception readErr) {
                                readErr.printStackTrace();
                                // A failed length read ends the loop quietly, without the reset
                                // and screen 32 that the outer catch performs.
                                break;
                            }

                            if (packetLen > 0) {
                                // An exception thrown while handling escapes the loop to the outer
                                // catch, which resets the game and shows screen 32.
                                handlePacket(input);

                                // If response pending, block until wakeWriter()
                                synchronized (lock) {
                                    // The flag is checked under lock, and wakeWriter clears it
                                    // before notifying under the same lock, so a wake that arrives
                                    // before this check is not lost. The next packet is read only
                                    // after wakeWriter has run.
                                    if (waiting) {
                                        try {
                                            lock.wait();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception reconnectErr) {
                        // Connection failed: reset game state and inform player
                        reconnectErr.printStackTrace();
                        // Reached when opening the input stream fails or a handler throws.
                        game.resetGameStateAll();
                        game.screenManager.showScreen(32, null);
                    }

                    // Close input stream
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            readerThread.start();
            // Unlocks the screen manager once the connection and reader are up; sendCommand sets
            // it again for requests that wait for a reply.
            game.screenManager.locked = false;

            // Main writer/keepalive loop
            while (running) {
                // Heartbeat every ~1s if idle
                if (!flushPending) {
                    // Checked before the sleep, so the first heartbeat goes out after ten idle
                    // sleeps, about one second. Time spent with a packet pending is not counted.
                    if (idleCount >= 10) {
                        // write "00 02 00 00"
                        sendHeartbeat(outputStream);
                        idleCount = 0;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception sleepErr) {
                    }
                    idleCount++;
                }

                // When flush pending, write outbound packet
                if (flushPending) {
                    // prefix with 2-byte length
                    outputStream.write((this.count >> 8) & 0xFF);
                    outputStream.write(this.count & 0xFF);
                    // then the actual bytes
                    for (int i = 0; i < this.count; i++) {
                        outputStream.write(this.buf[i]);
                    }
                    outputStream.flush();
                    // Resetting before clearing the flag leaves the buffer empty by the time a
                    // sender waiting in awaitFlush resumes.
                    this.reset();

                    flushPending = false;
                }
            }
        } catch (Exception connectErr) {
            // Fatal: log, reset game state and inform player
            connectErr.printStackTrace();
            game.resetGameStateAll();
            game.screenManager.showScreen(32, null);
        }

        // Cleanup on exit
        try {
            // Runs after stop() or a failure and closes the output side; the reader thread closes
            // the input side itself.
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called on the reader thread with the stream positioned just after the length prefix. It
     * reads the packet type and then that type's fields, holding MenuList.stateLock so code
     * synchronized on that lock never sees half-applied state. Unknown types read nothing further.
     */
    private void handlePacket(DataReader dataIn) throws Exception {
        synchronized (MenuList.stateLock) {
            lastReceived = System.currentTimeMillis();
            int type = dataIn.readShort();
            switch (type) {
                case -1: {
                    short subType = dataIn.readShort();

                    String[] options = null;
                    // Subtypes 1 to 5 pick one of five string tables; any other value leaves
                    // options null before screen 16 is shown.
                    switch (subType) {
                        case 1:
                            options = Main.readStringArray(136);
                            break;
                        case 2:
                            options = Main.readStringArray(137);
                            break;
                        case 3:
                            options = Main.readStringArray(138);
                            break;
                        case 4:
                            options = Main.readStringArray(139);
                            break;
                        case 5:
                            options = Main.readStringArray(140);
                            break;
                    }

                    game.screenManager.items = options;
                    game.screenManager.showScreen(16, null);
                    break;
                }
                case 0: {
                    System.out.println("PONG");
                    break;
                }
                case 1: {
                    short playerCount = dataIn.readShort();
                    // The arrays are filled before the screen is switched and the item count set.
                    for (int i = 0; i < playerCount; i++) {
                        game.screenManager.itemLabels[i] = dataIn.readUTF();
                        game.screenManager.itemAmounts[i] = dataIn.readShort();
                        game.screenManager.itemLimits[i] = dataIn.readShort();
                    }

                    game.screenManager.showScreen(22, null);
                    game.screenManager.setItemCount(playerCount);
                    break;
                }
                case 3: {
                    short sessionCount = dataIn.readShort();
                    for (int i = 0; i < sessionCount; i++) {
                        game.screenManager.itemGameIds[i] = dataIn.readInt();
                        game.screenManager.itemLabels[i] = dataIn.readUTF();
                        game.screenManager.itemAmounts[i] = dataIn.readByte();
                        // The subtitle arrives as a short index into the string table rather than
                        // as text.
                        game.screenManager.itemSubtitles[i] = Main.readString(dataIn.readShort());
                    }

                    // The list is shown only while a lobby request is outstanding; otherwise the
                    // entries are stored and the screen stays as it is.
                    if (game.lobbyRequested) {
                        game.inLobby = true;
                        game.screenManager.showScreen(25, null);
                        game.screenManager.setItemCount(sessionCount);
                    }
                    break;
                }
                case 7: {
                    // Unless this player has withdrawn, send command 13
                    if (!game.withdrawn) {
                        // withdrawn is a one-shot skip: it suppresses a single reply and is then
                        // cleared. Otherwise command 13 carries the current map id with joiner
                        // true and locks the screen until a reply.
                        sendCommand(13, game.screenManager.mapId, null, true, true);
                    } else {
                        game.withdrawn = false;
                    }
                    break;
                }
                case 5: {
                    short sessionCount = dataIn.readShort();
                    for (int i = 0; i < sessionCount; i++) {
                        game.screenManager.itemMapIds[i] = dataIn.readInt();
                        game.screenManager.itemSubtitles[i] = Main.readString(dataIn.readShort());
                        game.screenManager.itemWidths[i] = dataIn.readShort();
                        game.screenManager.itemHeights[i] = dataIn.readShort();
                    }
                    game.screenManager.showScreen(28, null);
                    game.screenManager.setItemCount(sessionCount);
                    break;
                }
                case 8: {
                    // sendCommand already records lobbyRequested and its time for type 12; here
                    // the screen is not locked.
                    sendCommand(12, 0, null, false, false);
                    game.lobbyRequested = true;
                    break;
                }
                case 6: {
                    game.screenManager.requesterId = dataIn.readInt();
                    game.screenManager.requesterName = dataIn.readUTF();
                    game.screenManager.requesterStat = dataIn.readShort();

                    // Two empty slots are prepared before screen 29 is shown.
                    game.screenManager.items = new String[2];

                    game.screenManager.showScreen(29, null);
                    break;
                }
                case 2: {
                    MenuList.userId = dataIn.readInt();
                    MenuList.userFirstStat = dataIn.readShort();
                    MenuList.userSecondStat = dataIn.readShort();
                    MenuList.userName = dataIn.readUTF();
                    // The user info is saved before the lobby request is queued. Any failure to
                    // queue that request is ignored, so the saved login stands.
                    Main.saveUserInfo();
                    try {
                        sendCommand(12, 0, null, false, true);
                        game.lobbyRequested = true;
                    } catch (Exception ignored) {
                    }
                    break;
                }
                case 4: {
                    game.screenManager.gameId = dataIn.readInt();
                    game.screenManager.playerName = dataIn.readUTF();
                    game.screenManager.playerLevel = dataIn.readByte();
                    game.screenManager.playerTitle = Main.readString(dataIn.readShort());
                    game.screenManager.playerScore = dataIn.readShort();
                    game.screenManager.playerGold = dataIn.readShort();
                    game.screenManager.mapId = dataIn.readInt();
                    game.screenManager.showScreen(26, null);
                    break;
                }
                case 9: {
                    // Reuses the game details stored by an earlier packet 4.
                    game.screenManager.showScreen(26, null);
                    break;
                }
                case 10: {
                    // Main's random source is seeded from the packet before the map is read from
                    // the same stream. The view then centers on the first ready unit.
                    MenuList.gameMode = 1;
                    Main.seedRandom(dataIn.readLong());
                    game.screenManager.board.loadMap(dataIn, false, null);
                    game.screenManager.unit = game.screenManager.board.focusUnit;
                    game.screenManager.board.centerOn(
                            ((Unit) game.screenManager.board.readyUnits.firstElement()).position, true);
                    // A non-host replies at once with selection 0, which sends only command 14 and
                    // that zero. The host instead reaches screen 15 through action 0 of packet 11.
                    if (!game.screenManager.isHost) {
                        sendSelection(0, 0, 0, false);
                        game.screenManager.showScreen(15, null);
                    }
                    break;
                }
                case 11: {
                    short actionType = dataIn.readShort();
                    switch (actionType) {
                        case 0: {
                            if (game.screenManager.isHost) {
                                game.screenManager.showScreen(15, null);
                            }
                            break;
                        }
                        case 1: {
                            game.tickTimer();
                            game.screenManager.board.refreshRoute();
                            game.screenManager.board.resetUnitWaits();
                            game.updateTargetHighlight();
                            game.screenManager.setMode(1);
                            break;
                        }
                        case 2: {
                            // Set first so the reader thread pauses after this packet until
                            // wakeWriter is called.
                            waiting = true;
                            game.remoteUnit = game.screenManager.board.getUnitById(dataIn
                                    .readShort());
                            game.remoteTarget = new Point();
                            game.remoteTarget.readFrom(dataIn);
                            game.remoteAction = dataIn.readByte();
                            // The received index and weapon count overwrite the unit's own values,
                            // and its first route is cleared.
                            game.remoteUnit.currentIndex = dataIn.readByte();
                            game.remoteUnit.weaponCount = dataIn.readByte();
                            game.remoteUnit.routes[0].removeAllElements();

                            if (game.remoteUnit != null) {
                                int tileVal = game.screenManager.board.tiles[game.remoteUnit.position.x][game.remoteUnit.position.y];
                                // The view follows the unit only when its tile is not fogged.
                                if (!Board.isFogged(tileVal)) {
                                    game.screenManager.board.centerOn(
                                            game.remoteUnit.position, true);
                                }
                            }

                            game.pathState = 5;
                            game.screenManager.mode = 6;
                            break;
                        }
                        case 3: {
                            Unit unit = game.screenManager.board.getUnitById(dataIn.readShort());
                            boolean isLevel = dataIn.readBoolean();
                            // The flag chooses between a level-up and a speed upgrade.
                            if (isLevel) {
                                unit.levelUp();
                            } else {
                                unit.upgradeSpeed();
                            }
                            break;
                        }
                        case 4: {
                            Unit unit = game.screenManager.board.getUnitById(dataIn.readShort());
                            short itemRef = dataIn.readShort();
                            boolean drop = dataIn.readBoolean();
                            // With drop set, itemRef is an inventory index made current before
                            // dropping. Otherwise it is the serial of a board object to pick up.
                            if (drop) {
                                unit.currentIndex = itemRef;
                                unit.dropCurrent(game.screenManager.board);
                            } else {
                                MapObject item = game.screenManager.board.getObjectBySerial(itemRef);
                                unit.pickUp(game.screenManager.board, item);
                            }
                            break;
                        }
                        case 5: {
                            Unit unit = game.screenManager.board.getUnitById(dataIn.readShort());
                            short amount = dataIn.readShort();
                            unit.heal(amount);
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    // Ends the match: records the outcome, switches to mode 8, marks the board
                    // unloaded and disables back navigation.
                    game.screenManager.outcome = dataIn.readByte();
                    game.screenManager.mode = 8;
                    game.screenManager.board.loaded = false;
                    game.screenManager.canBack = false;
                    break;
                }
            }
        }
    }

    /**
     * Waits until any previous packet is sent, appends this command's body and hands it to the
     * writer thread. An int id follows the type for 2, 4, 6, 8, 10, 13 and 15, a UTF string for 3,
     * and a joiner boolean after the id for 13. For example, sendCommand(13, 7, null, true, true)
     * writes 13, 7 and true and locks the screen.
     */
    public void sendCommand(final int type, final int id, final String arg, final boolean joiner,
            final boolean waitResponse) throws IOException {
        game.screenManager.locked = waitResponse;
        awaitFlush();

        dataOut.writeShort(type);
        if (type == 2 || type == 4
                || type == 6 || type == 8
                || type == 10 || type == 15
                || type == 13) {
            dataOut.writeInt(id);
        }
        if (type == 3) {
            dataOut.writeUTF(arg);
        }
        if (type == 13) {
            dataOut.writeBoolean(joiner);
        }
        // A type 12 request also stamps the lobby request time.
        if (type == 12) {
            game.lobbyRequested = true;
            game.lobbyRequestTime = System.currentTimeMillis();
        }

        // Must stay last: once the flag is set, the writer thread may send the buffer at any
        // moment.
        markDirty();
    }

    /**
     * Frames a unit action as command 14, then the action type, unit id, target point, action
     * byte, current index and weapon count. This is the order in which packet 11 action 2 reads
     * these fields after its unit id.
     */
    public void sendUnitAction(final int type, final Unit unit, Point targetPos,
            final int action) throws IOException {
        awaitFlush();

        dataOut.writeShort(14);

        dataOut.writeShort(type);

        // unit ID
        dataOut.writeShort(unit.id);

        // if null, send empty Point
        if (targetPos == null) {
            // A null target still writes a point, so the field layout never changes.
            targetPos = new Point();
        }
        targetPos.writeTo(dataOut);

        // the action: an inventory index, or weaponCount for a step
        dataOut.writeByte(action);

        dataOut.writeByte(unit.currentIndex);
        dataOut.writeByte(unit.weaponCount);

        markDirty();
    }

    /**
     * Also command 14. primaryId is written for types 3, 4 and 5, secondaryId for 4 and 5, and
     * confirmFlag for 3 and 4. Type 4 therefore writes all three, type 5 the two ids, and type 0
     * nothing after the type.
     */
    public void sendSelection(final int selectionType, final int primaryId,
            final int secondaryId, final boolean confirmFlag) throws IOException {
        awaitFlush();
        dataOut.writeShort(14);
        dataOut.writeShort(selectionType);
        if (selectionType == 3 || selectionType == 4 || selectionType == 5) {
            dataOut.writeShort(primaryId);
        }
        if (selectionType == 4 || selectionType == 5) {
            dataOut.writeShort(secondaryId);
        }
        if (selectionType == 3 || selectionType == 4) {
            dataOut.writeBoolean(confirmFlag);
        }

        markDirty();
    }

    /**
     * Polls every 100 ms until the writer thread has sent and reset the buffer, so a new body is
     * not written into one still waiting to be sent. Handlers on the reader thread call this too,
     * through the send methods.
     */
    private void awaitFlush() {
        while (flushPending) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    private void markDirty() {
        flushPending = true;
    }

    /**
     * Releases the reader thread held after a remote unit action. Clearing waiting first also
     * covers a call made before the reader reaches its wait.
     */
    public void wakeWriter() {
        waiting = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
