import java.io.*;
import java.util.*;

/**
 * Writes the binary maps GameScreen.loadLevel reads, one per text map (l0.txt -> l0).
 * Usage: LevelGen outDir [srcDir, default src/main/levels]. Text lines ('#' starts a comment):
 * "height H", "fill T", "tiles ROW T0..T8", "event ROW COL ID" (ID = Actor.eventTable row; row 0
 * is the map top, where the level ends). Binary: u16 LE width 9, u16 LE height, 9*H tile bytes,
 * u16 LE event count, then per event s8 column, u16 LE row, u8 id, rows descending.
 */
public class LevelGen {
    // Id ranges never allowed, each because it cannot appear on a map: 37 is an empty row (it
    // throws); 56 spawns kind 44, which updateEvents skips; 58 and 65 spawn the player's own
    // missile (kind 38) and bomb blast (kind 40); 59 and 63 spawn kinds 6 and 7 at y -24 rising
    // faster than the scroll, so they are never seen and keep a slot; 73..77 are type 7 texts 4..6
    // (menu words) and 190 (a lesson text) that no story level shows. Kind 49 (blast charge) has
    // no event row and no drop at all. The lesson texts (69..72) and skill checks (81..86) are
    // allowed.
    static final int[] AVOID = {37, 37, 56, 56, 58, 59, 63, 63, 65, 65, 73, 77};
    // A boss event is allowed only on the maps whose level loads that boss's sprite sheet (a
    // pattern): 171 also on l5, where updateEvents rewrites it to boss 34.
    static final int[] BOSS = {141, 148, 169, 170, 171, 172, 173, 174};
    /**
     * Entries are regular expressions matched against the whole map name, paired by index with
     * BOSS.
     */
    static final String[] BOSS_MAP = {"l1", "l1", "l1", "l3", "l[45]", "l5", "l[67]", "l8"};

    public static void main(String[] args) throws IOException {
        for (File in : new File(args.length > 1 ? args[1] : "src/main/levels").listFiles()) {
            String name = in.getName().replaceAll("\\.txt$", "");
            // An unchanged name means no .txt suffix, so that file is skipped.
            if (name.equals(in.getName())) continue;
            // Highest tile id (last alias in GameScreen.tileAliases) of the sheet loadLevel picks.
            int maxTile = name.matches("l[14]") ? 36 : name.matches("l[26]") ? 65 : name.matches("l([37]|9[34])") ? 55 : 58;
            int h = -1, n = 0;
            byte[] tiles = null;
            List<int[]> events = new ArrayList<int[]>();
            boolean end = false;
            BufferedReader r = new BufferedReader(new FileReader(in));
            for (String line; (line = r.readLine()) != null; ) {
                // A blank or comment-only line splits to the single empty token and falls through
                // to the blank-line case.
                String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
                int[] v = new int[12];
                // Values past the tokens given stay 0, and a non-number throws
                // NumberFormatException.
                for (int i = 1; i < t.length && i < 12; i++) v[i] = Integer.parseInt(t[i]);
                // The token count is part of the key, e.g. "tiles ROW T0..T8" is 11 tokens and
                // gives "tiles11"; any other count is a bad line.
                String at = in + ":" + ++n + ": ", k = t[0] + t.length;
                check(tiles != null || k.equals("height2") || t[0].length() == 0, at + "height must come first");
                // Fill checks v[1], a tiles line checks v[2..10], and other lines start at 12, so
                // they check nothing here.
                for (int i = k.equals("fill2") ? 1 : k.equals("tiles11") ? 2 : 12; i < t.length; i++) {
                    check(v[i] >= 0 && v[i] <= maxTile, at + "tile id out of range 0.." + maxTile);
                }
                if (k.equals("height2")) {
                    // The height is written as a u16, so 32767 keeps it in range.
                    check(v[1] >= 14 && v[1] < 32768, at + "height must be 14..32767");
                    // A second height line starts a fresh all-zero tile array; for H 20 the array
                    // is 180 bytes.
                    tiles = new byte[9 * (h = v[1])];
                } else if (k.equals("fill2")) {
                    // This overwrites every row, including earlier tiles lines, so fill must come
                    // before them.
                    Arrays.fill(tiles, (byte) v[1]);
                } else if (k.equals("tiles11")) {
                    check(v[1] >= 0 && v[1] < h, at + "row out of range");
                    for (int c = 0; c < 9; c++) tiles[v[1] * 9 + c] = (byte) v[c + 2];
                } else if (k.equals("event4")) {
                    check(v[1] >= 0 && v[1] < h && v[2] >= 0 && v[2] <= 8 && v[3] >= 0 && v[3] <= 182, at + "row, column 0..8 or id 0..182 out of range");
                    // AVOID holds inclusive low/high pairs.
                    for (int i = 0; i < AVOID.length; i += 2) check(v[3] < AVOID[i] || v[3] > AVOID[i + 1], at + "event " + v[3] + " is on the avoid list");
                    for (int i = 0; i < BOSS.length; i++) check(v[3] != BOSS[i] || name.matches(BOSS_MAP[i]), at + "boss event " + v[3] + " belongs to " + BOSS_MAP[i]);
                    events.add(new int[] {v[1], v[2], v[3]});
                    // One 91 or 181 anywhere in the map is enough.
                    end |= v[3] == 91 || v[3] == 181;
                } else {
                    check(t[0].length() == 0, at + "bad line");
                }
            }
            r.close();
            check(end, in + ": no end event (91 or 181)");
            // Stable sort: the camera climbs from the last row to row 0, so larger rows come first.
            Collections.sort(events, new Comparator<int[]>() {
                // Rows are 0..32767, so the subtraction cannot overflow, and equal rows keep their
                // file order.
                public int compare(int[] a, int[] b) { return b[0] - a[0]; }
            });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Height 300 is written as 0x2C, 0x01.
            out.write(new byte[] {9, 0, (byte) h, (byte) (h >> 8)});
            out.write(tiles);
            out.write(new byte[] {(byte) events.size(), (byte) (events.size() >> 8)});
            // The id is at most 182, so it fits the unsigned byte.
            for (int[] e : events) out.write(new byte[] {(byte) e[1], (byte) e[0], (byte) (e[0] >> 8), (byte) e[2]});
            new File(args[0]).mkdirs();
            FileOutputStream f = new FileOutputStream(new File(args[0], name));
            out.writeTo(f);
            f.close();
        }
    }

    /**
     * The first failure stops the whole run, and maps already written stay on disk.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }
}
