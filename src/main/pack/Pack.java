/*
 * Build tool, run by Maven before the resources are copied (java Pack.java SOURCE OUTPUT): packs the plain-text
 * sources in this folder into the binary files the MIDlet reads.
 *  - resources.txt becomes /resources.bin in the layout of Main.loadResourceIndex and seekResource:
 *    int count, int length, then count+1 int offsets (from the end of the table) and the entries.
 *    Lines are "index kind text": S a UTF-8 string (the rest of the line, kept as it is), A a string array
 *    (items split at '|'), I an image path followed by WIDTHxHEIGHT and an RRGGBB colour (a blank one-colour
 *    placeholder PNG is written there), L a level path whose source is levels/NAME.txt.
 *  - a level source is lines of one type letter and its values (b byte, s short, i int, z boolean, l long),
 *    written big-endian in order; '#' starts a comment.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class Pack {
    public static void main(String[] args) throws IOException {
        Path source = Paths.get(args[0]), output = Paths.get(args[1]);
        Files.createDirectories(output);
        List<byte[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(source.resolve("resources.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split(" ", 3);
            int index = Integer.parseInt(field[0]);
            String text = field.length > 2 ? field[2] : "";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            String[] part = text.split(" ");
            switch (field[1]) {
            case "S":
                data.write(text.getBytes(StandardCharsets.UTF_8));
                break;
            case "A":
                String[] items = text.isEmpty() ? new String[0] : text.split("\\|", -1);
                data.writeShort(items.length);
                for (String item : items) {
                    byte[] utf = item.getBytes(StandardCharsets.UTF_8);
                    data.writeShort(utf.length);
                    data.write(utf);
                }
                break;
            case "I":
                data.write(part[0].getBytes(StandardCharsets.UTF_8));
                String[] size = part[1].split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[image.getWidth() * image.getHeight()];
                Arrays.fill(pixels, Integer.parseInt(part[2], 16));
                image.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
                ImageIO.write(image, "png", output.resolve(part[0].substring(1)).toFile());
                break;
            case "L":
                data.write(part[0].getBytes(StandardCharsets.UTF_8));
                String name = part[0].substring(1, part[0].lastIndexOf('.'));
                Files.write(output.resolve(part[0].substring(1)), packLevel(source.resolve("levels/" + name + ".txt")));
                break;
            default:
                throw new IOException("unknown kind in: " + line);
            }
            while (entries.size() <= index) {
                entries.add(new byte[0]);
            }
            entries.set(index, bytes.toByteArray());
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        int dataLength = 0;
        for (byte[] entry : entries) {
            dataLength += entry.length;
        }
        out.writeInt(entries.size());
        out.writeInt((entries.size() + 1) * 4 + dataLength);
        int offset = 0;
        for (byte[] entry : entries) {
            out.writeInt(offset);
            offset += entry.length;
        }
        out.writeInt(offset);
        for (byte[] entry : entries) {
            out.write(entry);
        }
        Files.write(output.resolve("resources.bin"), pack.toByteArray());
    }

    static byte[] packLevel(Path source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
            String[] token = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < token.length; i++) {
                long value = Long.decode(token[i]);
                switch (token[0]) {
                case "b": out.writeByte((int) value); break;
                case "s": out.writeShort((int) value); break;
                case "i": out.writeInt((int) value); break;
                case "z": out.writeBoolean(value != 0); break;
                case "l": out.writeLong(value); break;
                default: throw new IOException(source + ": unknown type in: " + line);
                }
            }
        }
        return bytes.toByteArray();
    }
}
