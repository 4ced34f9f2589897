package unnamed;

import Main.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class PacketWriter extends ByteArrayOutputStream implements Runnable {

    private GameCanvas session;
    private DataWriter dataOut;
    private DataReader input;

    private OutputStream outputStream;
    private StreamConnection connection;

    private Thread readerThread;
    private Thread writerThread;

    private boolean flushPending = false;
    private boolean running = false;
    private boolean waiting;

    private int idleCount = 0;
    private Object lock = new Object();

    public long lastReceived = 0;

    public PacketWriter(GameCanvas parent) {
        super(100); // buffer size
        this.session = parent;
        this.dataOut = new DataWriter(this);
    }

    public void start() throws IOException {
        running = true;
        writerThread = new Thread(this);
        writerThread.start();
    }

    public void reset2() {
        lastReceived = 0;
        running = false;
        readerThread = null;
        writerThread = null;
    }

    /*
     * Heartbeat | "00 02 00 00" : writes length-prefixed short 0
     */
    private void sendHeartbeat(OutputStream out) throws IOException {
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
            connection = (StreamConnection) Connector.open(Main.readString(285),
                    Connector.READ_WRITE);
            outputStream = connection.openOutputStream();

            readerThread = new Thread(new Runnable() {
                public void run() {
                    try {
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
                                packetLen = input.readShort();
                            } catch (Exception readErr) {
                                readErr.printStackTrace();
                                break;
                            }

                            if (packetLen > 0) {
                                handlePacket(input);

                                // If response pending, block until wakeWriter()
                                synchronized (lock) {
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
                        session.resetGameStateAll();
                        session.screenManager.showScreen(32, null);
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
            session.screenManager.locked = false;

            // Main writer/keepalive loop
            while (running) {
                // Heartbeat every ~1s if idle
                if (!flushPending) {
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
                    this.reset();

                    flushPending = false;
                }
            }
        } catch (Exception connectErr) {
            // Fatal: log, reset game state and inform player
            connectErr.printStackTrace();
            session.resetGameStateAll();
            session.screenManager.showScreen(32, null);
        }

        // Cleanup on exit
        try {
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

    private void handlePacket(DataReader dataIn) throws Exception {
        synchronized (MenuList.stateLock) {
            lastReceived = System.currentTimeMillis();
            int type = dataIn.readShort();
            switch (type) {
                case -1: {
                    short subType = dataIn.readShort();

                    String[] options = null;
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

                    session.screenManager.items = options;
                    session.screenManager.showScreen(16, null);
                    break;
                }
                case 0: {
                    System.out.println("PONG");
                    break;
                }
                case 1: {
                    short playerCount = dataIn.readShort();
                    for (int i = 0; i < playerCount; i++) {
                        session.screenManager.itemLabels[i] = dataIn.readUTF();
                        session.screenManager.itemAmounts[i] = dataIn.readShort();
                        session.screenManager.itemLimits[i] = dataIn.readShort();
                    }

                    session.screenManager.showScreen(22, null);
                    session.screenManager.setItemCount(playerCount);
                    break;
                }
                case 3: {
                    short sessionCount = dataIn.readShort();
                    for (int i = 0; i < sessionCount; i++) {
                        session.screenManager.itemIds[i] = dataIn.readInt();
                        session.screenManager.itemLabels[i] = dataIn.readUTF();
                        session.screenManager.itemAmounts[i] = (short) dataIn.readByte();
                        session.screenManager.itemSubtitles[i] = Main.readString(dataIn.readShort());
                    }

                    if (session.lobbyRequested) {
                        session.inLobby = true;
                        session.screenManager.showScreen(25, null);
                        session.screenManager.setItemCount(sessionCount);
                    }
                    break;
                }
                case 7: {
                    // Unless this player has withdrawn, send command 13
                    if (!session.withdrawn) {
                        sendCommand(13, session.screenManager.mapId, null, true, true);
                    } else {
                        session.withdrawn = false;
                    }
                    break;
                }
                case 5: {
                    short sessionCount = dataIn.readShort();
                    for (int i = 0; i < sessionCount; i++) {
                        session.screenManager.itemValues[i] = dataIn.readInt();
                        session.screenManager.itemSubtitles[i] = Main.readString(dataIn.readShort());
                        session.screenManager.itemWidths[i] = dataIn.readShort();
                        session.screenManager.itemHeights[i] = dataIn.readShort();
                    }
                    session.screenManager.showScreen(28, null);
                    session.screenManager.setItemCount(sessionCount);
                    break;
                }
                case 8: {
                    sendCommand(12, 0, null, false, false);
                    session.lobbyRequested = true;
                    break;
                }
                case 6: {
                    session.screenManager.requesterId = dataIn.readInt();
                    session.screenManager.requesterName = dataIn.readUTF();
                    session.screenManager.requesterStat = dataIn.readShort();

                    session.screenManager.items = new String[2];

                    session.screenManager.showScreen(29, null);
                    break;
                }
                case 2: {
                    MenuList.userId = dataIn.readInt();
                    MenuList.userFirstStat = dataIn.readShort();
                    MenuList.userSecondStat = dataIn.readShort();
                    MenuList.userName = dataIn.readUTF();
                    Main.saveUserInfo();
                    try {
                        sendCommand(12, 0, null, false, true);
                        session.lobbyRequested = true;
                    } catch (Exception ignored) {
                    }
                    break;
                }
                case 4: {
                    session.screenManager.gameId = dataIn.readInt();
                    session.screenManager.playerName = dataIn.readUTF();
                    session.screenManager.playerLevel = dataIn.readByte();
                    session.screenManager.playerTitle = Main.readString(dataIn.readShort());
                    session.screenManager.playerScore = dataIn.readShort();
                    session.screenManager.playerGold = dataIn.readShort();
                    session.screenManager.mapId = dataIn.readInt();
                    session.screenManager.showScreen(26, null);
                    break;
                }
                case 9: {
                    session.screenManager.showScreen(26, null);
                    break;
                }
                case 10: {
                    MenuList.gameMode = 1;
                    Main.seedRandom(dataIn.readLong());
                    session.screenManager.board.loadMap(dataIn, false, null);
                    session.screenManager.unit = session.screenManager.board.focusUnit;
                    session.screenManager.board.centerOn(
                            ((Unit) session.screenManager.board.readyUnits.firstElement()).position, true);
                    if (!session.screenManager.isHost) {
                        sendSelection(0, 0, 0, false);
                        session.screenManager.showScreen(15, null);
                    }
                    break;
                }
                case 11: {
                    short actionType = dataIn.readShort();
                    switch (actionType) {
                        case 0: {
                            if (session.screenManager.isHost) {
                                session.screenManager.showScreen(15, null);
                            }
                            break;
                        }
                        case 1: {
                            session.tickTimer();
                            session.screenManager.board.refreshRoute();
                            session.screenManager.board.resetUnitWaits();
                            session.updateTargetHighlight();
                            session.screenManager.setMode(1);
                            break;
                        }
                        case 2: {
                            waiting = true;
                            session.remoteUnit = session.screenManager.board.getUnitById(dataIn
                                    .readShort());
                            session.remoteTarget = new Point();
                            session.remoteTarget.readFrom(dataIn);
                            session.remoteAction = dataIn.readByte();
                            session.remoteUnit.currentIndex = dataIn.readByte();
                            session.remoteUnit.weaponCount = dataIn.readByte();
                            session.remoteUnit.routes[0].removeAllElements();

                            if (session.remoteUnit != null) {
                                int tileVal = session.screenManager.board.tiles[session.remoteUnit.position.x][session.remoteUnit.position.y];
                                if (!Board.isFogged(tileVal)) {
                                    session.screenManager.board.centerOn(
                                            session.remoteUnit.position, true);
                                }
                            }

                            session.pathState = 5;
                            session.screenManager.mode = 6;
                            break;
                        }
                        case 3: {
                            Unit um = session.screenManager.board.getUnitById(dataIn.readShort());
                            boolean isLevel = dataIn.readBoolean();
                            if (isLevel) {
                                um.levelUp();
                            } else {
                                um.upgradeSpeed();
                            }
                            break;
                        }
                        case 4: {
                            Unit um = session.screenManager.board.getUnitById(dataIn.readShort());
                            short itemRef = dataIn.readShort();
                            boolean drop = dataIn.readBoolean();
                            if (drop) {
                                um.currentIndex = itemRef;
                                um.dropCurrent(session.screenManager.board);
                            } else {
                                MapObject item = session.screenManager.board.getObjectBySerial(itemRef);
                                um.pickUp(session.screenManager.board, item);
                            }
                            break;
                        }
                        case 5: {
                            Unit um = session.screenManager.board.getUnitById(dataIn.readShort());
                            short amount = dataIn.readShort();
                            um.heal(amount);
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    session.screenManager.outcome = dataIn.readByte();
                    session.screenManager.mode = 8;
                    session.screenManager.board.loaded = false;
                    session.screenManager.canBack = false;
                    break;
                }
            }
        }
    }

    public void sendCommand(final int type, final int id, final String arg, final boolean flag,
            final boolean waitResponse) throws IOException {
        session.screenManager.locked = waitResponse;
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
            dataOut.writeBoolean(flag);
        }
        if (type == 12) {
            session.lobbyRequested = true;
            session.lobbyRequestTime = System.currentTimeMillis();
        }

        markDirty();
    }

    public void sendUnitAction(final int action, final Unit unit, Point targetPos,
            final int direction) throws IOException {
        awaitFlush();

        dataOut.writeShort(14);

        dataOut.writeShort(action);

        // unit ID
        dataOut.writeShort(unit.id);

        // if null, send empty Point
        if (targetPos == null) {
            targetPos = new Point();
        }
        targetPos.writeTo(dataOut);

        // direction
        dataOut.writeByte(direction);

        dataOut.writeByte(unit.currentIndex);
        dataOut.writeByte(unit.weaponCount);

        markDirty();
    }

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

    public void wakeWriter() {
        waiting = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
