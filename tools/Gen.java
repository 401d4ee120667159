import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes the placeholder resource files of src/main/resources from tools/res.txt and
 * tools/texts.txt (their formats are told there). Run from the project root:
 * java tools/Gen.java
 */
public class Gen {
    static TreeMap<Integer, String> texts = new TreeMap<>();
    static List<byte[]> entries;
    static String file;
    // The sheet being read: palettes, frames (w, h, colour), sequences and animations as lists of
    // int triples, and the glyph images of a font.
    static List<int[]> pals, frames;
    static List<List<int[]>> seqs, groups;
    static List<byte[]> glyphs;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (String line : Files.readAllLines(Paths.get("tools/texts.txt"))) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            texts.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1).replace("\\n", "\n"));
        }
        String charMap = texts.get(8236);
        for (String text : texts.values())
            for (char c : text.replaceAll("\\^.|\n", "").toCharArray())
                if (charMap.indexOf(c >= 'a' && c < 'z' ? c - 32 : c) < 0)
                    System.err.println("no glyph for '" + c + "' in: " + text);

        for (String line : Files.readAllLines(Paths.get("tools/res.txt"))) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            switch (w[0]) {
                case "file": endSheet(); writeFile(); file = w[1]; entries = new ArrayList<>(); break;
                case "sheet": endSheet(); pals = new ArrayList<>(); frames = new ArrayList<>();
                    seqs = new ArrayList<>(); groups = new ArrayList<>(); break;
                case "pal": pals.add(numbers(w, 16)); break;
                case "frame": frames.add(numbers(w, 10)); break;
                case "seq": seqs.add(triples(line)); break;
                case "group": groups.add(triples(line)); break;
                case "seqs": case "groups":
                    for (int i = 0; i < Integer.parseInt(w[1]); i++) {
                        List<int[]> one = new ArrayList<>();
                        if (w[0].equals("seqs"))
                            one = triples(line.replaceFirst("\\s*seqs\\s+\\d+", "x"));
                        else
                            one.add(new int[] { i, Integer.parseInt(w[2]), 0, 0 });
                        (w[0].equals("seqs") ? seqs : groups).add(one);
                    }
                    break;
                case "font": font(Integer.parseInt(w[1]), w[2], Integer.parseInt(w[3]), charMap); break;
                case "words": endSheet(); words(w); break;
                case "midi": endSheet(); midi(w); break;
                case "texts": endSheet(); for (int t = 0; t < 5; t++) entries.add(textTable(t)); break;
            }
        }
        endSheet();
        writeFile();
        levels();
    }

    // The level being read: its records, its scripts (each a header and its tracks), the letters
    // of its linked tiles and its map rows.
    static Out records;
    static List<Out> scripts;
    static List<List<Out>> tracks;
    static List<Integer> objectIds;
    static String links;
    static List<String> map;

    /**
     * Writes the level files of tools/levels.txt (its format is told there): entry 0 the object
     * records as World.loadScript reads them, entry 1 the cut-scene scripts as World.loadScripts
     * reads them, entries 2 to 4 the map layers as World.loadLevels reads them.
     */
    static void levels() throws Exception {
        java.util.Map<String, List<String>> rooms = new java.util.HashMap<>();
        List<String> roomRows = null;
        for (String line : Files.readAllLines(Paths.get("tools/levels.txt"))) {
            if (roomRows != null && roomRows.size() < 18) {
                roomRows.add(line.substring(0, 30));
                continue;
            }
            String body = line.replaceAll("#.*", "").trim();
            String[] w = body.split("\\s+");
            switch (w[0]) {
                case "room": rooms.put(w[1], roomRows = new ArrayList<>()); break;
                case "level":
                    writeLevel();
                    file = w[1];
                    records = new Out();
                    scripts = new ArrayList<>();
                    tracks = new ArrayList<>();
                    objectIds = new ArrayList<>();
                    links = "";
                    map = new ArrayList<>();
                    break;
                case "rooms":
                    for (int r = 0; r < 18; r++) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i < w.length; i++)
                            row.append(rooms.get(w[i]).get(r));
                        if (map.isEmpty())
                            map.add(row.toString().replaceAll(".", "#"));
                        map.add(row.toString());
                    }
                    break;
                case "obj":
                    objectIds.add(Integer.parseInt(w[2]));
                    record(numbers(w, 10));
                    break;
                case "link":
                    links += w[1];
                    record(new int[] { 1001, objectIds.indexOf(Integer.parseInt(w[2])), Integer.parseInt(w[3]) });
                    break;
                case "script":
                    Out script = new Out();
                    script.u16(Integer.parseInt(w[1]));
                    scripts.add(script);
                    tracks.add(new ArrayList<>());
                    break;
                case "track": {
                    // The track's header, then its groups; the group count goes in between.
                    Out head = new Out();
                    head.u8(Integer.parseInt(w[1]));
                    head.u8(0);
                    if (w.length > 2)
                        head.u16(Integer.parseInt(w[2]));
                    tracks.get(tracks.size() - 1).add(head);
                    tracks.get(tracks.size() - 1).add(new Out());
                    break;
                }
                case "at": {
                    List<Out> list = tracks.get(tracks.size() - 1);
                    Out groups = list.get(list.size() - 1);
                    groups.count++;
                    String[] commands = body.substring(body.indexOf(' ', 3) + 1).split(";");
                    groups.u16(Integer.parseInt(w[1]));
                    groups.u8(commands.length);
                    for (String command : commands) {
                        String[] args = command.trim().split("\\s+");
                        groups.u8(Integer.parseInt(args[0]));
                        // An argument ending in b is one byte, as the odd-length ops read.
                        for (int i = 1; i < args.length; i++)
                            if (args[i].endsWith("b"))
                                groups.u8(Integer.parseInt(args[i].substring(0, args[i].length() - 1)));
                            else
                                groups.u16(Integer.parseInt(args[i]));
                    }
                    break;
                }
            }
        }
        writeLevel();
    }

    static void record(int[] words) {
        records.u8(words.length);
        for (int v : words)
            records.u16(v);
    }

    // Map characters: the collision tile and the frame of /5 drawn for it.
    static final String CHARS = ".=#<>[]";
    static final int[] COLLISION = { 255, 0, 0, 16, 18, 14, 12 };
    static final int[] DRAWN = { 0, 1, 2, 3, 3, 2, 2 };

    static void writeLevel() throws Exception {
        if (map == null)
            return;
        entries = new ArrayList<>();
        entries.add(records.data.toByteArray());
        Out out = new Out();
        out.u8(scripts.size());
        for (int s = 0; s < scripts.size(); s++) {
            List<Out> list = tracks.get(s);
            out.data.writeBytes(scripts.get(s).data.toByteArray());
            out.u8(list.size() / 2);
            out.u16(0);
            for (int t = 0; t < list.size(); t += 2) {
                out.data.writeBytes(list.get(t).data.toByteArray());
                out.u16(list.get(t + 1).count);
                out.data.writeBytes(list.get(t + 1).data.toByteArray());
            }
        }
        entries.add(out.data.toByteArray());
        int width = map.get(0).length(), height = map.size();
        for (int layer = 0; layer < 3; layer++) {
            out = new Out();
            for (int v : new int[] { width, height, layer == 0 ? 0 : -1, 0, 0, 0, 255 })
                out.u16(v);
            for (String row : map)
                for (char c : row.toCharArray()) {
                    // A letter that no link line names is plain floor.
                    int i = CHARS.indexOf(c) < 0 ? 1 : CHARS.indexOf(c), link = links.indexOf(c);
                    if (layer == 1)
                        out.u8(255);
                    else if (link >= 0)
                        out.u8(layer == 0 ? 0 : 2 * link + 1);
                    else
                        out.u8(layer == 0 ? DRAWN[i] * 2 : COLLISION[i]);
                }
            entries.add(out.data.toByteArray());
        }
        writeFile();
        map = null;
    }

    static int[] numbers(String[] w, int radix) {
        int[] n = new int[w.length - 1];
        for (int i = 1; i < w.length; i++)
            n[i - 1] = Integer.parseInt(w[i], radix);
        return n;
    }

    // "seq 0 1 2 | 3 4 5" gives {0, 1, 2} and {3, 4, 5}; groups' cells have four numbers.
    static List<int[]> triples(String line) {
        List<int[]> list = new ArrayList<>();
        String body = line.replaceAll("#.*", "").trim();
        for (String part : body.substring(body.indexOf(' ') + 1).split("\\|"))
            list.add(numbers(("x " + part.trim()).split("\\s+"), 10));
        return list;
    }

    /**
     * Glyph i draws character i of the character map, 'z' as 'Z', in a frame one pixel wider than
     * the JDK advance because the game draws text with letter spacing -1.
     */
    static void font(int height, String name, int size, String charMap) {
        glyphs = new ArrayList<>();
        Font awtFont = new Font(name, Font.BOLD, size);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awtFont);
        for (int i = 0; i < charMap.length(); i++) {
            String c = charMap.substring(i, i + 1).toUpperCase();
            int width = metrics.stringWidth(c) + 1;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awtFont);
            g.setColor(Color.WHITE);
            g.drawString(c, 0, height - 2);
            byte[] pixels = new byte[width * height];
            for (int p = 0; p < pixels.length; p++)
                pixels[p] = (byte) ((image.getRGB(p % width, p / width) & 0xFF) > 127 ? 1 : 0);
            frames.add(new int[] { width, height, -1 });
            glyphs.add(pixels);
            List<int[]> part = new ArrayList<>();
            part.add(new int[] { i, 0, 0 });
            seqs.add(part);
        }
    }

    /**
     * FrameTable layout as FrameTable.parseHeader reads it, with flags 0x1000000 (palettes and
     * pixels), 0x400 (16-bit part offsets) and 0x40000 (16-bit cell offsets); frames have no
     * position. Palettes are ARGB8888 (0x8888); pixels run-length coded (0x64F0): each byte holds
     * a palette index in its low bits and the run length minus one above them.
     */
    static void endSheet() {
        if (pals == null)
            return;
        Out out = new Out();
        out.u16(0);
        out.u32(0x1040400);
        out.u16(frames.size());
        for (int[] f : frames) {
            out.u8(f[0]);
            out.u8(f[1]);
        }
        for (List<List<int[]>> list : List.of(seqs, groups)) {
            int count = 0;
            for (List<int[]> items : list)
                count += items.size();
            out.u16(count);
            for (List<int[]> items : list)
                for (int[] item : items) {
                    out.u8(item[0]);
                    if (list == groups)
                        out.u8(item[1]);
                    out.u16(item[item.length - 2]);
                    out.u16(item[item.length - 1]);
                    out.u8(0);
                }
            out.u16(list.size());
            int start = 0;
            for (List<int[]> items : list) {
                out.u8(items.size());
                out.u8(0);
                out.u16(start);
                start += items.size();
            }
        }
        int colours = pals.get(0).length + 1;
        int shift = 32 - Integer.numberOfLeadingZeros(colours - 1);
        out.u16(0x8888);
        out.u8(4);
        out.u8(colours);
        for (int p = 0; p < 4; p++) {
            out.u32(0);
            for (int c : pals.get(Math.min(p, pals.size() - 1)))
                out.u32(0xFF000000 | c);
        }
        out.u16(0x64F0);
        for (int f = 0; f < frames.size(); f++) {
            int[] frame = frames.get(f);
            byte[] pixels = glyphs != null ? glyphs.get(f) : new byte[frame[0] * frame[1]];
            if (glyphs == null)
                java.util.Arrays.fill(pixels, (byte) frame[2]);
            ByteArrayOutputStream runs = new ByteArrayOutputStream();
            for (int p = 0; p < pixels.length;) {
                int run = 1;
                while (p + run < pixels.length && pixels[p + run] == pixels[p] && run < 256 >> shift)
                    run++;
                runs.write((run - 1) << shift | pixels[p]);
                p += run;
            }
            out.u16(runs.size());
            out.data.writeBytes(runs.toByteArray());
        }
        // A last byte of 1 would be read as an alpha trailer.
        out.u8(0);
        entries.add(out.data.toByteArray());
        pals = null;
        glyphs = null;
    }

    static void words(String[] w) {
        Out out = new Out();
        for (int i = 1; i < w.length; i++) {
            String[] v = w[i].split("\\*");
            for (int n = v.length > 1 ? Integer.parseInt(v[1]) : 1; n > 0; n--)
                out.u16(Integer.parseInt(v[0]));
        }
        entries.add(out.data.toByteArray());
    }

    // Format 0, one track, 96 ticks a beat; each note sounds for half a beat.
    static void midi(String[] w) {
        Out track = new Out();
        for (int i = 1; i < w.length; i++)
            track.data.write(new byte[] { 0, (byte) 0x90, (byte) Integer.parseInt(w[i]), 100, 48,
                    (byte) 0x80, (byte) Integer.parseInt(w[i]), 64 }, 0, 8);
        track.data.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }, 0, 4);
        Out out = new Out();
        out.data.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        out.data.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 }, 0, 10);
        out.data.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int length = track.data.size();
        out.data.write(new byte[] { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length }, 0, 4);
        out.data.writeBytes(track.data.toByteArray());
        entries.add(out.data.toByteArray());
    }

    /**
     * Text table t as World.readLevelPages reads it: page count, page sizes (one byte, or two
     * big-endian with the top bit set from 128 on), then the UTF-8 pages.
     */
    static byte[] textTable(int t) {
        int last = texts.subMap(t << 12, (t + 1) << 12).lastKey() & 0xFFF;
        Out out = new Out();
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        out.u16(last + 1);
        for (int i = 0; i <= last; i++) {
            byte[] page = texts.getOrDefault(t << 12 | i, "").getBytes(StandardCharsets.UTF_8);
            if (page.length > 127)
                out.u8(0x80 | page.length >> 8);
            out.u8(page.length);
            pages.writeBytes(page);
        }
        out.data.writeBytes(pages.toByteArray());
        return out.data.toByteArray();
    }

    /**
     * Container as World.loadResource and seekEntry read it, in one block: entry count, block
     * count 1, the block's first entry 0, entry offsets from the start of the file, then the
     * entries, each behind one byte that the reader skips.
     */
    static void writeFile() throws Exception {
        if (file == null)
            return;
        Out out = new Out();
        out.u16(entries.size());
        out.u16(1);
        out.u16(0);
        int offset = 6 + 4 * (entries.size() + 1);
        for (byte[] entry : entries) {
            out.u32(offset);
            offset += entry.length + 1;
        }
        out.u32(offset);
        for (byte[] entry : entries) {
            out.u8(0);
            out.data.writeBytes(entry);
        }
        Path path = Paths.get("src/main/resources", file);
        Files.createDirectories(path.getParent());
        Files.write(path, out.data.toByteArray());
        System.out.println(path + ": " + entries.size() + " entries, " + out.data.size() + " bytes");
    }

    // Little-endian writer.
    static class Out {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int count;

        void u8(int v) {
            data.write(v);
        }

        void u16(int v) {
            u8(v);
            u8(v >> 8);
        }

        void u32(int v) {
            u16(v);
            u16(v >> 16);
        }
    }
}
