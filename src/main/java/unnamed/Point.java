/*
 * Holds a grid cell position with mutating setters, squared distances, direction codes toward a
 * neighbouring cell and a two-byte serialized form. isqrt turns distanceSquared into a
 * whole-number distance, and reset stores -1, -1 as a no-position marker.
 */
package unnamed;

import java.io.IOException;

public class Point {
    /**
     * Indexed by [dx + 1][dy + 1] from this point to the other, and the centre -1 marks the same
     * cell.
     */
    private static final int[][] DIRECTION_TABLE = new int[][] {{7, 1, 5},
                                                                {3, -1, 2},
                                                                {4, 0, 6}};
    public int x, y;

    /**
     * Starts at 32768 and halves the step each pass, so 10 ends at 3, and 16 returns 4 early on
     * the exact match. Zero and negative input give 0.
     */
    public static int isqrt(int value) {
        if (value <= 0)
            return 0;

        // 이진 탐색으로 정수 제곱근을 구한다.
        int bit = 0x4000, x = 0x8000;

        for (; bit > 0; bit >>= 1) {
            //제곱이 value보다 크면 현재 비트만큼 줄이고,
            if (x * x > value)
                x -= bit;
            //작거나 같으면
            else {
                //제곱이 value와 같을 때는 정확한 제곱근이다.
                if (x * x >= value)
                    return x;

                //그렇지 않으면 현재 비트만큼 늘린다.
                x += bit;
            }
        }
        return x;
    }

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean equals(Object o) {
        return o instanceof Point && x == ((Point)o).x && y == ((Point)o).y;
    }

    public Point setXY(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Point(Point position) {
        x = position.x;
        y = position.y;
    }

    public Point copyFrom(Point position) {
        x = position.x;
        y = position.y;
        return this;
    }

    public void reset() {
        x = y = -1;
    }

    public boolean isInside(int width, int height) {
        return x >= 0 && x < width && y >= 0 && y < height;
    }

    public int distanceSquared(Point position) {
        int x2 = position.x - x, y2 = position.y - y;
        return x2 * x2 + y2 * y2;
    }

    /**
     * 시작점에서 끝점이 어느 쪽에 있는지 반환한다.
     * 이 메서드는 끝점이 시작점의 위치와 같을 때 예외가 발생한다.
     */
    public int compareDirection(Point position) throws Exception {
        // The x axis wins on a diagonal, so a cell one right and one down returns 2.
        if (position.x > x)
            return 2;

        else if (position.x < x)
            return 0;

        else if (position.y > y)
            return 3;

        else if (position.y < y)
            return 1;

        throw new Exception();
    }

    public int tableDirection(Point position) throws Exception {
        int x = position.x - this.x + 1, y = position.y - this.y + 1, direction;

        // Only the eight neighbouring cells map, and a cell one right and one down gives
        // DIRECTION_TABLE[2][2], which is 6.
        if (x < 0 || x > 2 || y < 0 || y > 2 || (direction = DIRECTION_TABLE[x][y]) < 0)
            throw new Exception("Unknown direction");

        return direction;
    }

    public void writeTo(DataWriter stream) throws IOException {
        // Each coordinate takes one byte and readFrom sign-extends it, so only -128 to 127
        // round-trip.
        stream.writeByte(x);
        stream.writeByte(y);
    }

    public void readFrom(DataReader stream) throws IOException {
        x = stream.readByte();
        y = stream.readByte();
    }
}
