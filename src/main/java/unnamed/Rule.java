package unnamed;

import java.io.IOException;

/**
 * A tagged record: type picks which single payload field is serialized, and attackThreshold always follows
 * it.
 */
public class Rule {
    public byte type,
        chaseType,
        waypointIndex = 0;
    public short chaseId;
    public int attackThreshold;
    public Point target;
    public Point[] waypoints;

    /**
     * Layout must stay in step with readFrom: the type byte, the payload for that type, then the
     * attackThreshold int. Types outside 0 to 5 carry no payload.
     */
    public void writeTo(DataWriter stream) throws IOException {
        stream.writeByte(type);

        switch (type) {
            case 0:
                break;

            case 1:
                stream.writeByte(waypoints.length);
                for (int i = 0; i < waypoints.length; i++)
                    waypoints[i].writeTo(stream);

                break;

            case 2:
                target.writeTo(stream);
                break;

            case 3:
            case 4:
                stream.writeByte(chaseType);
                break;

            case 5:
                stream.writeShort(chaseId);
                break;
        }

        stream.writeInt(attackThreshold);
    }

    public void readFrom(DataReader stream) throws IOException {
        type = stream.readByte();

        switch (type) {
            case 0:
                break;

            case 1:
                waypoints = new Point[stream.readByte()];
                for (int i = 0; i < waypoints.length; i++) {
                    waypoints[i] = new Point();
                    waypoints[i].readFrom(stream);
                }

                break;

            case 2:
                target = new Point();
                target.readFrom(stream);
                break;

            case 3:
            case 4:
                chaseType = stream.readByte();
                break;

            case 5:
                chaseId = stream.readShort();
                break;
        }

        attackThreshold = stream.readInt();
    }

    /**
     * Advances only once position reaches the current waypoint, and wraps after the last one. Needs
     * waypoints from a type 1 rule. With three waypoints and waypointIndex 2, reaching waypoints[2] returns
     * waypoints[0].
     */
    public Point nextWaypoint(Point position) {
        if (waypoints[waypointIndex].equals(position)) {
            waypointIndex++;

            if (waypointIndex >= waypoints.length)
                waypointIndex = 0;
        }

        return waypoints[waypointIndex];
    }
}
