/*
 * Generates every resource the game loads from tables in this class and writes them into one
 * output directory. main builds the label table and the eight panels first because common.bin
 * embeds both, and labels also name the sheet and picture files written afterwards. All encoding
 * goes through Bytes, a big-endian DataOutputStream over a memory buffer, with little-endian
 * helpers for the WAV headers. Pic grids of palette indices are run-length packed by Sheet, and
 * Panel records build sprite frames and actions from a sheet's frames. The menu builder fills
 * shared static tables (conds, acts, frames, lists, menus), partly during class initialisation, so
 * menuData runs once before menuBytes serialises them in table order.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource file the game reads into OUTDIR:
 *
 *     java tools/MakeResources.java OUTDIR
 *
 * Everything comes from the tables below. Art is placeholder: flat shapes in flat colours.
 * Byte layouts follow the readers in src/main/java: GameFlow.loadFromResource (sheets),
 * Panel.load (panel records), GameCanvas loadStrings / loadScene() / loadTrack / loadSound
 * (common.bin) and loadMenuData (menu_main.bin). All numbers are big-endian (DataInputStream).
 */
public class MakeResources {

    // ------------------------------------------------------------------------------------------
    // Labels (common.bin chunk 0). Drawn with the bitmap font, or used as file names.
    // ------------------------------------------------------------------------------------------

    static final int LABEL_COUNT = 509;
    /**
     * Panel.resourceId is L_PANEL + index, and main writes panel i's sheet under labels[L_PANEL +
     * i], so both uses assume this block of eight consecutive labels.
     */
    static final int L_PANEL = 478;  // 478..485: sheet of panel 0..7
    static final int L_HUD = 486;    // HUD art (buttonImage)
    static final int L_BG = 487;     // 487..492: level background of group 0..5
    static final int L_LOGO0 = 493;  // logo loaded at the end of the intro
    static final int L_LOGO = 494;   // logo on menus 1, 11 and 16 (helpImage)
    static final int L_TITLE = 495;  // title picture (titleImage)
    static final int L_TUT = 496;    // tutorial background

    /**
     * Returns the full 509-entry table; only the indices assigned below carry text, and every
     * other slot keeps the fill value.
     */
    static String[] labels() {
        String[] s = new String[LABEL_COUNT];
        // The fill keeps every slot non-null: writeUTF in common would throw on null, and the s[5]
        // += loop below would otherwise start from the text "null".
        Arrays.fill(s, "");
        s[0] = "0.0.0";                               // version: chars 0, 2, 4 get MIDlet-Version digits
        // Slots 1, 2 and 7 hold the same immutable String, so sharing one instance is harmless.
        s[1] = s[2] = s[7] = "0123456789";            // digit maps (level, score/clock, version)
        for (int d = 0; d < 10; d++) {
            // RED_DIGITS + d runs from U+0100 to U+0109, the chars that font() maps to red copies
            // of the digit glyphs. writeUTF stores each of these as two bytes, so s[5] grows to 20
            // bytes in common.bin.
            s[5] += (char) (RED_DIGITS + d);          // challenge goal and counter: red digits
        }
        s[103] = " ";                                 // word separators for drawWrappedText
        s[104] = " ";
        s[273] = "|";                                 // forced line break
        s[256] = ":";                                 // clock mm:ss
        s[257] = "/";                                 // challenge counter current/limit
        s[200] = "ONE MORE HIT";                      // bonus boss has a pending hit
        s[470] = "SPEED UP!";                         // endless mode speeds up
        s[471] = "BONUS STAGE CLEAR!";                // bonus stage won
        s[340] = "SHOOT AT THE SAME COLOUR";          // tutorial hints, steps 1..7
        s[341] = "MATCH THREE TO CLEAR";
        s[342] = "WELL DONE! AGAIN";
        s[343] = "PRESS 8 TO SWAP BALLS";
        s[345] = "RULE: CHANGE COLOUR";
        s[346] = "RULE: COLOUR TRIPLES";
        s[347] = "RULE: BASE HIT";
        s[223] = "EXTRA LIFE";                        // popups queued with allocSprite(mode, ..., label)
        s[398] = "COMBO";
        s[399] = "CHAIN";
        s[401] = "STREAK";
        s[403] = "BIG BALL";
        // Labels 404, 405 and 406 carry the same text, as do 407..409 below, so each index in a
        // range shows the same popup.
        for (int i = 404; i <= 406; i++) {
            s[i] = "GAP SHOT";
        }
        for (int i = 407; i <= 409; i++) {
            s[i] = "FAR SHOT";
        }
        s[410] = "OVERHEAT";
        s[411] = "50X";                              // drawn just before the combo count
        s[413] = "X";                                // drawn just before the big-ball multiplier
        // Produces p0.gli .. p7.gli at labels 478..485; main writes each panel's sheet under
        // exactly these names.
        for (int p = 0; p < 8; p++) {
            s[L_PANEL + p] = "p" + p + ".gli";
        }
        s[L_HUD] = "hud.gli";
        // bg0.png .. bg5.png; levelRecord stores L_BG + group for each row and main writes one PNG
        // per name, so both must use the same six labels.
        for (int g = 0; g < 6; g++) {
            s[L_BG + g] = "bg" + g + ".png";
        }
        s[L_LOGO0] = "logo0.gli";
        s[L_LOGO] = "logo.gli";
        s[L_TITLE] = "title.gli";
        s[L_TUT] = "tut.png";
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // Levels (common.bin chunk 1): 36 records of 38 bytes, row = group * 6 + stage.
    // ------------------------------------------------------------------------------------------

    /** Per group: gauge (x4 = balls to clear), lanes (colours), chain speed, big-ball odds / 10. */
    static final int[][] GROUPS = {
        // gauge lanes speed bigOdds
        {50, 3, 192, 10},
        {60, 3, 192, 10},
        {70, 4, 192, 10},
        {80, 4, 192, 10},
        {90, 5, 192, 10},
        {100, 5, 192, 10},
    };

    /** Bonus-stage kind (initStage: 1, 2, 3) of a row; the last stage of groups 0, 1 and 2. */
    static int bonusKind(int row) {
        // Row 5 gives 5 % 6 == 5 and 5 / 6 == 0, so kind 1; row 11 gives 2; row 17 gives 3; row 23
        // gives 23 / 6 == 3, which fails the < 3 test, so 0.
        return row % 6 == 5 && row / 6 < 3 ? row / 6 + 1 : 0;
    }

    /** Special-ball types 0..9 get 7 % each, types 13, 14 and 15 get 10 % (10..12 are unused). */
    static final int[] SPECIAL_SHARES = {0x07070707, 0x07070707, 0x0A0A0707, 0x0000000A};

    /**
     * Record layout in bytes: 2+1+1+1+1 header, 16 share bytes, 4 speed, 1 coin odds, 4 coin
     * shares, 1+1+1+1+1 single bytes and a 2-byte label, 38 in total; done(38) throws if a field
     * is added or dropped.
     */
    static byte[] levelRecord(int row) throws IOException {
        // row / 6 picks the group, so row must lie in 0..35; a larger row throws
        // ArrayIndexOutOfBoundsException on GROUPS.
        int[] g = GROUPS[row / 6];
        Bytes o = new Bytes();
        o.writeShort(g[0]);            // gauge: gaugeMax = v << 2
        o.write(g[1]);                 // lanes: number of colours, 1..5
        o.write(20);                   // colour clustering 0..99
        o.write(120);                  // par seconds for the speed bonus
        o.write(200);                  // special-ball odds / 10: 0 = never
        // writeInt is big-endian, so each word goes out as its four bytes from the top down. The
        // 16 share bytes add up to 100 (seven 7s, three 10s among the 0s).
        for (int shares : SPECIAL_SHARES) {
            o.writeInt(shares);        // special-ball type shares (%), a byte per type, low byte first
        }
        o.writeInt(bonusKind(row) > 0 ? 0 : g[2]);   // chain speed (256 = one track point per
                                       // frame); on a bonus stage the hidden lead ball is its clock
        o.write(200);                  // coin odds / 10: 0 = never
        // The four bytes 0A 14 1E 1E are 10, 20, 30 and 30; with the 10 written next for type 4
        // the coin shares total 100.
        o.writeInt(0x0A141E1E);        // coin type shares (%) 0..3: 30, 30, 20, 10, low byte first
        o.write(10);                   // coin type 4 (extra life): 10
        o.write(0);                    // unused byte
        // A bonus row writes 1 instead of the group value, so rows 5, 11 and 17 differ from their
        // group here as well as in chain speed.
        o.write(bonusKind(row) > 0 ? 1 : g[3]);   // big-ball odds / 10 (0 would make every ball big)
        o.write(bonusKind(row));       // 0 = normal stage, 1..3 = bonus stage kind
        o.write(120);                  // cannon x
        // Example: row 20 is group 3, so the label is 487 + 3 = 490, whose text labels() sets to
        // bg3.png.
        o.writeShort(L_BG + row / 6);  // label of the background PNG
        return o.done(38);
    }

    // ------------------------------------------------------------------------------------------
    // Tracks (common.bin chunk 3): serpentines, 4 lanes (groups 0..2) or 5 lanes (groups 3..5).
    // ------------------------------------------------------------------------------------------

    static final int UP = 0, RIGHT = 2, DOWN = 4, LEFT = 6;

    /**
     * A track is a header (point count, start x, start y, jump byte) followed by one code byte per
     * run of up to 16 steps. With 4 lanes the path has 224 + 3 × (40 + 216) = 992 steps and 993
     * points; with 5 lanes it has 1248 steps and 1249 points.
     */
    static byte[] track(int row) throws IOException {
        int lanes = row / 6 < 3 ? 4 : 5;
        // Odd rows start at x 236 heading LEFT and even rows at x 4 heading RIGHT, so consecutive
        // stages mirror each other.
        boolean fromRight = row % 2 == 1;
        List<int[]> runs = new ArrayList<>();   // {direction, steps}
        int dir = fromRight ? LEFT : RIGHT;
        runs.add(new int[] {dir, 224});
        for (int lane = 1; lane < lanes; lane++) {
            // Each new lane reverses the horizontal direction, joined to the previous lane by a
            // 40-step DOWN run, which makes the serpentine.
            dir = dir == LEFT ? RIGHT : LEFT;
            runs.add(new int[] {DOWN, 40});
            runs.add(new int[] {dir, 216});
        }
        // Starting at 1 makes count equal steps + 1, since the first point sits at (x0, y0) before
        // any step.
        int count = 1;
        Bytes codes = new Bytes();
        for (int[] run : runs) {
            count += run[1];
            // A nibble holds only 1..16 steps, so longer runs split: 224 steps give 14 bytes, 40
            // give 16 + 16 + 8 (3 bytes), 216 give 13 × 16 + 8 (14 bytes).
            for (int left = run[1]; left > 0; left -= 16) {
                // Example for a 40-step DOWN run: (15 << 4) | 4 = 0xF4 twice, then (7 << 4) | 4 =
                // 0x74 for the last 8 steps.
                codes.write((Math.min(16, left) - 1) << 4 | run[0]);   // high nibble = steps - 1
            }
        }
        Bytes o = new Bytes();
        o.writeShort(count);                 // points, one more than the steps
        o.write(fromRight ? 236 : 4);        // x0
        o.write(24);                         // y0
        o.write(0);                          // no jump
        o.write(codes.toByteArray());
        return o.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Sounds (common.bin chunk 4): 12 WAV effects, then music 12..15 as MIDI.
    // ------------------------------------------------------------------------------------------

    /** Tone pitch (Hz) per effect; 0 = silence. 0 match, 1 special hit, 2 squash, 3 insert, 4 menu, 5 shoot. */
    static final int[] WAV_HZ = {880, 1200, 300, 600, 1000, 500, 0, 0, 0, 0, 0, 0};
    /** MIDI note per music track: 12 menu theme, 13 fail, 14 level start, 15 success. */
    static final int[] MIDI_NOTE = {60, 48, 67, 72};

    /**
     * Builds a 44-byte RIFF header followed by n unsigned 8-bit samples; the RIFF size field 36 +
     * n is the file length minus the 8 bytes of "RIFF" and the size itself.
     */
    static byte[] wav(int hz) throws IOException {
        int n = 800;                                 // 0.1 s at 8 kHz, 8-bit mono
        Bytes o = new Bytes();
        o.writeBytes("RIFF");
        o.writeIntLE(36 + n);
        o.writeBytes("WAVEfmt ");
        o.writeIntLE(16);
        o.writeShortLE(1);                           // PCM
        o.writeShortLE(1);                           // mono
        o.writeIntLE(8000);
        o.writeIntLE(8000);                          // bytes per second
        o.writeShortLE(1);                           // block align
        o.writeShortLE(8);                           // bits per sample
        o.writeBytes("data");
        o.writeIntLE(n);
        for (int i = 0; i < n; i++) {
            // i * hz * 2 / 8000 counts half periods, so the level flips every 8000 / (2 × hz)
            // samples: at 1000 Hz every 4 samples, giving 1000 full cycles per second. The largest
            // product, 799 × 1200 × 2, stays far below int overflow.
            boolean high = hz > 0 && (i * hz * 2 / 8000) % 2 == 0;
            // Unsigned 8-bit PCM centres on 128, so 160 and 96 are a square wave of ±32 and hz 0
            // writes a flat, silent line.
            o.write(hz == 0 ? 128 : high ? 160 : 96);
        }
        return o.toByteArray();
    }

    /**
     * Builds a format-0 MIDI file with a single 15-byte track: a program change, one note on, its
     * note off 96 ticks later and the end-of-track meta event. Every event after the first starts
     * with its delta time.
     */
    static byte[] midi(int note) throws IOException {
        byte[] track = {0, (byte) 0xC0, 0,           // program 0
            0, (byte) 0x90, (byte) note, 100,         // note on
            0x60, (byte) 0x80, (byte) note, 64,       // note off after one beat (96 ticks)
            0, (byte) 0xFF, 0x2F, 0};                 // end of track
        Bytes o = new Bytes();
        o.writeBytes("MThd");
        // The MThd body is always 6 bytes: format, track count and division, written as the three
        // shorts that follow.
        o.writeInt(6);
        o.writeShort(0);                             // format 0
        o.writeShort(1);                             // one track
        o.writeShort(96);                            // ticks per beat
        o.writeBytes("MTrk");
        // The track length comes from the array, so editing the event bytes above keeps the chunk
        // size correct.
        o.writeInt(track.length);
        o.write(track);
        return o.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Panels (common.bin chunk 2) and their sheets. Composite frames place sheet frames
    // (part(frame, dx, dy)); actions are lists of (composite frame, duration) steps.
    // ------------------------------------------------------------------------------------------

    /** Ball colours of Sprite.colors as ARGB4444: red, yellow, blue, green, magenta. */
    static final int[] BALL_COLOURS = {0xFF00, 0xFFF0, 0xF00F, 0xF0F0, 0xFF0F};
    /** Centres of the six groups on the adventure map (menus 3 and 14). */
    static final int[][] MAP_SPOTS = {{50, 80}, {120, 100}, {190, 80}, {190, 180}, {120, 200}, {50, 180}};
    /**
     * HUD layout (panel 1 boxes, left, top, right, bottom), read by scaleTrackPoints/drawHud.
     * Bitmap text is drawn only at y > 0; the code writes "Menu " over the bottom left corner.
     */
    static final int[][] HUD_BOXES = {
        {0, 0, 240, 16},       // 0 top bar
        {0, 310, 240, 320},    // 1 bottom bar
        {0, 22, 56, 32},       // 2 lives box: source rect in hud.gli, drawn at the bottom left
        {236, 22, 240, 32},    // 3 gauge end cap: source rect in hud.gli
        {4, 2, 4, 2},          // 4 level number
        {188, 2, 236, 16},     // 5 score (right aligned)
        {44, 311, 44, 311},    // 6 lives number
        {60, 311, 180, 317},   // 7 gauge
        {140, 8, 140, 8},      // 8..10 colour buttons of rule 2
        {158, 8, 158, 8},
        {176, 8, 176, 8},
        {0, 0, 0, 0},          // 11 unused
        {60, 2, 120, 16},      // 12 clock
    };

    /**
     * Builds the eight panels in index order; each sheet picture index comes from Sheet.add, and
     * each composite frame index comes from the order of frame and boxed calls. Every action slot
     * from 0 to actionCount - 1 must be set before common runs, because Panel.bytes reads
     * steps.length for each slot.
     */
    static Panel[] panels() {
        Panel[] p = new Panel[8];

        // Panel 0: track ends and big effects.
        Sheet s0 = new Sheet(pal(0xF000, 0xF888, 0xFFD0));
        // Sheet indices follow add order: hole is 0, start 1, burst 2; Pic colour numbers refer to
        // palette entries, so 1 here is 0xF000.
        int hole = s0.add(new Pic(20, 20).oval(0, 0, 20, 20, 1));
        int start = s0.add(new Pic(16, 16).rect(0, 0, 16, 16, 2).rect(3, 3, 10, 10, 0));
        int burst = s0.add(new Pic(24, 24).oval(0, 0, 24, 24, 3));
        p[0] = new Panel(0, s0, 7);
        // A negative offset of half the picture size centres the 20×20 hole on the sprite
        // position; the same rule gives -8 and -12 below.
        int holeF = p[0].frame(part(hole, -10, -10));
        int startF = p[0].frame(part(start, -8, -8));
        int burstF = p[0].frame(part(burst, -12, -12));
        // A frame with no parts draws nothing, which makes the gaps in the blink sequences that
        // follow.
        int none0 = p[0].frame();
        p[0].act(0, holeF, 5);                                      // end hole
        // Steps are flat (composite frame, duration) pairs, so this action has four steps and
        // writes 8 bytes in Panel.bytes.
        p[0].act(1, holeF, 2, burstF, 2, none0, 2, burstF, 2);       // lost: hole erupts
        p[0].act(2, startF, 5);                                     // start marker
        p[0].act(3, startF, 5);
        p[0].act(4, burstF, 2, none0, 2, burstF, 2);                 // won / bomb
        p[0].act(5, burstF, 2, none0, 1);                           // effects
        p[0].act(6, burstF, 2, none0, 1);

        // Panel 1: HUD layout only (boxes), its sheet is never loaded.
        Sheet s1 = new Sheet(pal(0xFFFF));
        // A 1×1 transparent picture gives the sheet a frame 0, which Sheet.bytes needs because it
        // reads pics.get(frames[0]).
        s1.add(new Pic(1, 1));
        p[1] = new Panel(1, s1, 1);
        // Each box becomes a partless composite frame, so composite frame numbers 0..12 match
        // HUD_BOXES indices; reordering the table renumbers them.
        for (int[] b : HUD_BOXES) {
            p[1].boxed(b[0], b[1], b[2], b[3]);
        }
        // The only action is composite frame 0 (the top-bar box) with duration 0.
        p[1].act(0, 0, 0);

        // Panel 2: menu backgrounds. 0 normal, 1 overlay (nothing), 2 alternate.
        Sheet s2 = new Sheet(pal(0xF236, 0xF254));
        int blue = s2.add(new Pic(240, 160).rect(0, 0, 240, 160, 1));
        int teal = s2.add(new Pic(240, 160).rect(0, 0, 240, 160, 2));
        p[2] = new Panel(2, s2, 3);
        // Two 160-row copies stacked at y 0 and y 160 cover a full 320-row screen from one
        // half-height picture.
        p[2].act(0, p[2].frame(part(blue, 0, 0), part(blue, 0, 160)), 5);
        p[2].act(1, p[2].frame(), 5);
        p[2].act(2, p[2].frame(part(teal, 0, 0), part(teal, 0, 160)), 5);

        // Panel 3: effects, banners, overlays and track decorations.
        Sheet s3 = new Sheet(pal(0xFFFF, 0xFF80, 0xF888, 0xF222, 0xFFF0, 0xFCCC, 0xF0FF, 0xF9D9));
        int ring = s3.add(new Pic(18, 18).oval(0, 0, 18, 18, 1).oval(3, 3, 12, 12, 0));
        int blast = s3.add(new Pic(32, 32).oval(0, 0, 32, 32, 2));
        int base = s3.add(new Pic(40, 8).rect(0, 0, 40, 8, 3));
        int dotA = s3.add(new Pic(4, 4).rect(0, 0, 4, 4, 6));
        int dotB = s3.add(new Pic(4, 4).rect(0, 0, 4, 4, 7));
        int dotC = s3.add(new Pic(4, 4).rect(0, 0, 4, 4, 8));
        int banner = s3.add(new Pic(160, 24).rect(0, 0, 160, 24, 4));
        int marker = s3.add(new Pic(10, 10).rect(0, 0, 10, 10, 5));
        // Palette index 0 is transparent, so the eight colours here become indices 1..8, and
        // dotA..dotC use 6..8.
        p[3] = new Panel(3, s3, 66);
        int none3 = p[3].frame();
        int ringF = p[3].frame(part(ring, -9, -9));
        // The box reaches ±24 while the picture only reaches ±16, so the area that counts for the
        // blast extends past what is drawn.
        int blastF = p[3].boxed(-24, -24, 24, 24, part(blast, -16, -16));
        int baseF = p[3].frame(part(base, -20, -10));
        int shockF = p[3].frame(part(base, -20, -12));
        int[] dotF = {p[3].frame(part(dotA, -2, -2)), p[3].frame(part(dotB, -2, -2)),
            p[3].frame(part(dotC, -2, -2))};
        int bannerF = p[3].frame(part(banner, -80, -20));
        int markerF = p[3].frame(part(marker, -5, -5));
        int bombF = p[3].boxed(-16, -16, 16, 16, part(blast, -16, -16));
        // actAll overwrites every slot, so it must come before the specific act calls or it would
        // erase them.
        p[3].actAll(markerF, 2);                                     // default: short marker flash
        p[3].act(0, bannerF, 3, bannerF, 3, bannerF, 3, bannerF, 3, bannerF, 3, bannerF, 3);
        p[3].act(1, ringF, 5);                                      // 1, 52, 65: shot overlays
        p[3].act(52, ringF, 5);
        p[3].act(65, ringF, 5);
        p[3].act(3, blastF, 2, blastF, 2, blastF, 2);               // blast, explodes balls in box
        p[3].act(5, baseF, 5);                                      // cannon base
        p[3].act(6, shockF, 2, baseF, 2, shockF, 2, baseF, 2);
        for (int a = 25; a <= 42; a++) {
            // (a - 25) % 3 cycles the three dot colours: action 25 uses dotA, 26 dotB, 27 dotC, 28
            // dotA again, up to 42, which uses dotC.
            p[3].act(a, dotF[(a - 25) % 3], 5);                     // track decorations
        }
        for (int a = 56; a <= 58; a++) {                            // start, success, fail banners
            p[3].act(a, bannerF, 3, bannerF, 3, bannerF, 3, bannerF, 3, bannerF, 3, bannerF, 3);
        }
        p[3].act(59, none3, 5);
        p[3].act(64, bombF, 1);                                     // bouncing bomb

        // Panel 4: balls, five palettes (one per ball colour). Sheet frames stay <= 5 (FRAME_MAP).
        int[][] ballPalettes = new int[5][];
        for (int i = 0; i < 5; i++) {
            ballPalettes[i] = pal(BALL_COLOURS[i], 0xFFFF, 0xF000);
        }
        Sheet s4 = new Sheet(ballPalettes);
        // Index 3 (0xF000) draws the 16-pixel outline, and the 14-pixel inner oval in index 1
        // takes the ball colour of whichever palette is chosen.
        int ball = s4.add(new Pic(16, 16).oval(0, 0, 16, 16, 3).oval(1, 1, 14, 14, 1));
        int small = s4.add(new Pic(10, 10).oval(0, 0, 10, 10, 1));
        int coin = s4.add(new Pic(16, 16).oval(0, 0, 16, 16, 3).oval(1, 1, 14, 14, 1).oval(5, 5, 6, 6, 2));
        int special = s4.add(new Pic(16, 16).oval(0, 0, 16, 16, 2).oval(3, 3, 10, 10, 1));
        int laser = s4.add(new Pic(16, 4).rect(0, 0, 16, 4, 1));
        int flat = s4.add(new Pic(18, 12).oval(0, 0, 18, 12, 1));
        p[4] = new Panel(4, s4, 73);
        int ballF = p[4].frame(part(ball, -8, -8));
        int smallF = p[4].frame(part(small, -5, -5));
        int none4 = p[4].frame();
        int coinF = p[4].frame(part(coin, -8, -8));
        int specialF = p[4].frame(part(special, -8, -8));
        int[][] beam = new int[15][];
        // Fifteen 16-pixel segments at x 0, 16, ..., 224 cover 240 pixels, the width of the box
        // given to laserF.
        for (int i = 0; i < 15; i++) {
            beam[i] = part(laser, i * 16, -2);
        }
        int laserF = p[4].boxed(0, -8, 240, 8, beam);
        int flatF = p[4].frame(part(flat, -9, -6));
        // actAll fills all 73 actions with the still ball before the listed actions replace their
        // own slots.
        p[4].actAll(ballF, 5);                                      // 0..7, 14..20, 32, 36..39
        p[4].act(8, ballF, 1, smallF, 1, none4, 1);                 // explode
        p[4].act(9, smallF, 2, none4, 1);                           // popped fragment
        p[4].act(10, flatF, 1, flatF, 1, ballF, 1);                 // squash (>= 2 steps)
        p[4].act(11, smallF, 1, smallF, 1, ballF, 1);
        p[4].act(12, ballF, 2, ballF, 2);                           // rebound shot
        p[4].act(13, smallF, 1, ballF, 1, smallF, 1, ballF, 1);     // recolour
        // One loop sets coins 21..25 and their expiries 26..30, so a coin and its expiry are
        // always 5 apart.
        for (int a = 21; a <= 25; a++) {
            p[4].act(a, coinF, 5);                                  // coins
            p[4].act(a + 5, coinF, 2, none4, 2, coinF, 2);          // coin expiry
        }
        p[4].act(31, smallF, 2, ballF, 1);
        p[4].act(33, smallF, 2, coinF, 2);                          // coin appears
        p[4].act(34, smallF, 2, specialF, 2);                       // special appears
        p[4].act(35, specialF, 5);                                  // wildcard
        // Specials 40..55 and expiries 56..71 are 16 apart, leaving 72 for the laser, the last of
        // the 73 actions.
        for (int a = 40; a <= 55; a++) {
            p[4].act(a, specialF, 5);                               // special balls
            p[4].act(a + 16, specialF, 2, none4, 2, specialF, 2);   // special expiry
        }
        p[4].act(72, laserF, 1);                                    // laser sweep

        // Panel 5: cannon. Sheet frame 0 points up; buildFrames rotates it about (w/2, 25).
        Sheet s5 = new Sheet(pal(0xFCCC, 0xF666));
        // Rows 0..24 hold the 8-pixel barrel at x 6..13 and rows 25..49 the 20-pixel base, so the
        // pivot (10, 25) sits where barrel meets base.
        s5.add(new Pic(20, 50).rect(6, 0, 8, 25, 1).rect(0, 25, 20, 25, 2));
        p[5] = new Panel(5, s5, 46);
        for (int a = 0; a < 46; a++) {
            // frame() is called once per iteration, so action a gets its own composite frame a
            // (0..45), each drawing sheet frame 0 unshifted with duration 0.
            p[5].act(a, p[5].frame(part(0, 0, 0)), 0);              // one frame per 2 degrees
        }

        // Panel 6: bosses (bonus stages) and the group character.
        Sheet s6 = new Sheet(pal(0xF80F, 0xFF80, 0xFFFF));
        int boss = s6.add(new Pic(40, 40).oval(0, 0, 40, 40, 1));
        int hero = s6.add(new Pic(24, 24).oval(0, 0, 24, 24, 2));
        int aim = s6.add(new Pic(32, 32).oval(0, 0, 32, 32, 3).oval(4, 4, 24, 24, 0));
        p[6] = new Panel(6, s6, 33);
        int bossF = p[6].boxed(-20, -20, 20, 20, part(boss, -20, -20));
        int heroF = p[6].boxed(-12, -24, 12, 0, part(hero, -12, -24));
        int aimF = p[6].boxed(-16, -16, 16, 16, part(aim, -16, -16));
        p[6].actAll(bossF, 5);                                      // 3, 9, 19, 21: bosses
        // A box with no parts draws nothing yet keeps the same ±20 bounds as bossF, so alternating
        // the two blinks the boss without changing its box.
        int hitF = p[6].boxed(-20, -20, 20, 20);
        p[6].act(3, bossF, 1, hitF, 1, bossF, 1, hitF, 1);          // 3, 21: a boss blinks when hit
        p[6].act(21, bossF, 1, hitF, 1, bossF, 1, hitF, 1);
        p[6].act(24, aimF, 5);                                      // bonus 2 aim
        for (int a = 26; a <= 32; a++) {
            p[6].act(a, heroF, 3, heroF, 3, heroF, 3, heroF, 3);    // character / combo banner
        }

        // Panel 7: adventure map and menu sprites.
        Sheet s7 = new Sheet(pal(0xF4A4, 0xF963, 0xFFF0, 0xFFC0, 0xFF00, 0xFFFF));
        int mapBg = s7.add(new Pic(240, 160).rect(0, 0, 240, 160, 1));
        int spot = s7.add(new Pic(28, 28).rect(0, 0, 28, 28, 2));
        int square = s7.add(new Pic(8, 8).rect(0, 0, 8, 8, 3));
        int item = s7.add(new Pic(14, 14).oval(0, 0, 14, 14, 4));
        int cursor = s7.add(new Pic(36, 36).rect(0, 0, 36, 36, 5).rect(3, 3, 30, 30, 0));
        int lit = s7.add(new Pic(28, 28).rect(0, 0, 28, 28, 6));
        p[7] = new Panel(7, s7, 26);
        // The first two parts stack the map halves to 320 rows; each 28×28 spot sits at its
        // MAP_SPOTS centre minus 14.
        int[][] mapParts = new int[8][];
        mapParts[0] = part(mapBg, 0, 0);
        mapParts[1] = part(mapBg, 0, 160);
        for (int g = 0; g < 6; g++) {
            mapParts[2 + g] = part(spot, MAP_SPOTS[g][0] - 14, MAP_SPOTS[g][1] - 14);
        }
        int mapF = p[7].frame(mapParts);
        int none7 = p[7].frame();
        p[7].act(0, mapF, 5);                                       // map picture (opaque)
        p[7].act(1, mapF, 1, mapF, 1);                              // map intro
        // Action k + 1 shows k squares 12 pixels apart at y 250: for k = 3, action 4 draws squares
        // at x 60, 72 and 84.
        for (int k = 1; k <= 6; k++) {                              // 2..7: k groups open
            int[][] parts = new int[k][];
            for (int i = 0; i < k; i++) {
                parts[i] = part(square, 60 + i * 12, 250);
            }
            p[7].act(k + 1, p[7].frame(parts), 5);
        }
        for (int i = 0; i < 6; i++) {                               // 8..13: bonus items
            // Item i sits at x 60 + 24i, so the six items reach x 180.
            p[7].act(8 + i, p[7].frame(part(item, 60 + i * 24, 268)), 5);
        }
        // g starts at 1, so group 0 has no unlock or open action; g = 1 fills actions 14 and 19,
        // and g = 5 fills 18 and 23.
        for (int g = 1; g <= 5; g++) {                              // 14..18 unlock, 19..23 open
            int litF = p[7].frame(part(lit, MAP_SPOTS[g][0] - 14, MAP_SPOTS[g][1] - 14));
            // Three lit steps alternate with two empty ones, two ticks each, then the animation
            // ends on the lit frame.
            p[7].act(13 + g, litF, 2, none7, 2, litF, 2, none7, 2, litF, 2);
            p[7].act(18 + g, litF, 5);
        }
        // paintScreen moves a finished 19 (two groups open) on to 24, so 24 keeps that spot lit.
        p[7].act(24, p[7].frame(part(lit, MAP_SPOTS[1][0] - 14, MAP_SPOTS[1][1] - 14)), 5);
        p[7].act(25, p[7].frame(part(cursor, -18, -18)), 3, none7, 2);   // menu cursor (blinks)
        return p;
    }

    // ------------------------------------------------------------------------------------------
    // Other sheets: bitmap font, title, logos, HUD art.
    // ------------------------------------------------------------------------------------------

    /** 5x7 glyphs, one hex byte per row (bit 4 = left column). Lower case uses upper case. */
    static final String[] GLYPHS = {
        "0 0E11131519110E", "1 040C040404040E", "2 0E11010204081F", "3 1F02040201110E",
        "4 02060A121F0202", "5 1F101E0101110E", "6 0608101E11110E", "7 1F010204080808",
        "8 0E11110E11110E", "9 0E11110F01020C", "A 0E11111F111111", "B 1E11111E11111E",
        "C 0E11101010110E", "D 1C12111111121C", "E 1F10101E10101F", "F 1F10101E101010",
        "G 0E11101711110F", "H 1111111F111111", "I 0E04040404040E", "J 0702020202120C",
        "K 11121418141211", "L 1010101010101F", "M 111B1515111111", "N 11111915131111",
        "O 0E11111111110E", "P 1E11111E101010", "Q 0E11111115120D", "R 1E11111E141211",
        "S 0F10100E01011E", "T 1F040404040404", "U 1111111111110E", "V 11111111110A04",
        "W 1111111515150A", "X 11110A040A1111", "Y 1111110A040404", "Z 1F01020408101F",
        "  00000000000000", "! 04040404040004", ", 000000000C0408", "- 0000001F000000",
        ". 00000000000C0C", "/ 01010204081010", ": 000C0C000C0C00", "? 0E110102040004",
        "+ 0004041F040400", "| 04040404040404", "' 04040800000000",
    };

    /** Font chars U+0100..U+0109 are the digits in red (labels[5]). */
    static final char RED_DIGITS = '\u0100';

    /**
     * Fixed-size font sheet with one frame per char from U+0020 to U+045F (index = char - 32).
     * Sheet frame 0 is a box drawn for every char without a glyph; each GLYPHS entry adds a
     * picture and points its upper- and lower-case slots at it, and the red digits add ten more
     * pictures.
     */
    static byte[] font() throws IOException {
        Sheet s = new Sheet(pal(0xFFFF, 0xFF00));
        int box = s.add(glyph("1F11111111111F"));                  // any char without a glyph
        // 1088 slots cover chars 32 up to 32 + 1087 = U+045F, so U+0100..U+0109 land at indices
        // 224..233.
        int[] frames = new int[1088];                              // U+0020..U+045F
        Arrays.fill(frames, box);
        for (String g : GLYPHS) {
            char c = g.charAt(0);
            int f = s.add(glyph(g.substring(2)));
            // Entry 0 of a glyph string is the char and index 1 a separator; for symbols
            // toLowerCase returns the same char, so the same slot is simply written twice.
            frames[c - 32] = f;
            frames[Character.toLowerCase(c) - 32] = f;
        }
        for (int d = 0; d < 10; d++) {
            // This relies on the first ten GLYPHS entries being 0..9 in order; colour 2 is 0xFF00
            // in this sheet's palette.
            frames[RED_DIGITS + d - 32] = s.add(glyph(GLYPHS[d].substring(2), 2));
        }
        // fixedSize makes Sheet.bytes check that every referenced picture is 8×12, which glyph
        // guarantees.
        return s.bytes(frames, true);
    }

    /** An 8x12 glyph cell with the 5x7 pattern at column 1, row 2. */
    static Pic glyph(String rows) {
        return glyph(rows, 1);
    }

    /**
     * Each of the seven rows is one byte of two hex digits, of which only bits 4..0 are read; bit
     * 4 - x goes to column x + 1. Example: a row value 0x11 sets bits 4 and 0, so columns 1 and 5
     * of that row get colour.
     */
    static Pic glyph(String rows, int colour) {
        Pic p = new Pic(8, 12);
        for (int y = 0; y < 7; y++) {
            // rows must hold at least 14 hex digits; a shorter or non-hex string throws
            // StringIndexOutOfBoundsException or NumberFormatException.
            int bits = Integer.parseInt(rows.substring(y * 2, y * 2 + 2), 16);
            for (int x = 0; x < 5; x++) {
                if ((bits >> (4 - x) & 1) != 0) {
                    // Row y of the pattern lands on cell row y + 2, so the seven pattern rows fill
                    // cell rows 2..8 of the 12.
                    p.px[(y + 2) * 8 + x + 1] = colour;
                }
            }
        }
        return p;
    }

    /** A one-frame sheet (loadSpriteImage reads frame 0, palette 0). */
    static byte[] picture(Pic p, int... argb4444) throws IOException {
        // pal puts transparency at index 0, so the first colour given becomes Pic colour 1.
        Sheet s = new Sheet(pal(argb4444));
        s.add(p);
        return s.bytes();
    }

    /**
     * Later rects overwrite earlier ones: rows 0..15 get colour 1, rows 16..31 colour 2, then x
     * 0..55 and x 236..239 of rows 22..31 get colours 3 and 4, matching HUD_BOXES 2 and 3.
     */
    static byte[] hudSheet() throws IOException {
        // Top 16 rows: top bar. Bottom 10 rows: bottom bar, lives box at 0..56, gauge cap at 236.
        Pic p = new Pic(240, 32).rect(0, 0, 240, 16, 1).rect(0, 16, 240, 16, 2).rect(0, 22, 56, 10, 3)
            .rect(236, 22, 4, 10, 4);
        return picture(p, 0xF125, 0xF333, 0xF444, 0xFFFF);
    }

    static byte[] titleSheet() throws IOException {
        Pic p = new Pic(240, 120).rect(0, 0, 240, 120, 1);
        for (int i = 0; i < 5; i++) {
            // Balls at x 20, 62, 104, 146 and 188, each 32 wide, so the last ends at 220; colours
            // 2..6 are BALL_COLOURS 0..4 because colour 1 is the background.
            p.oval(20 + i * 42, 44, 32, 32, 2 + i);
        }
        return picture(p, 0xF125, BALL_COLOURS[0], BALL_COLOURS[1], BALL_COLOURS[2], BALL_COLOURS[3],
            BALL_COLOURS[4]);
    }

    static byte[] logoSheet(int colour) throws IOException {
        // Colour 1 fills the 200×80 picture and colour 2 (0xFFF0) draws an 8-row stripe at rows
        // 60..67.
        return picture(new Pic(200, 80).rect(0, 0, 200, 80, 1).rect(0, 60, 200, 8, 2), colour, 0xFFF0);
    }

    // ------------------------------------------------------------------------------------------
    // menu_main.bin: colours, conditions, actions, frames (item lists), draw lists, menus 0..88.
    // Menu m draws list m; lists 24..29 are the adventure-map overlays of group 0..5 (menu 3).
    // Item and draw texts are menuStr indices of GameCanvas.java.
    // ------------------------------------------------------------------------------------------

    static final int[] COLOURS = {0xFFFFFF, 0x000000, 0xFFCC00};
    /**
     * Indices into COLOURS, which menuBytes writes in table order.
     */
    static final int WHITE = 0, YELLOW = 2;
    /**
     * Each value sums MIDP Graphics anchor bits: TOP (16) with HCENTER (1), LEFT (4) or RIGHT (8).
     */
    static final int CENTER = 17, LEFT_ALIGN = 20, RIGHT_ALIGN = 24;   // TOP | HCENTER, LEFT, RIGHT
    static final int NO_TEXT = 249, BACK_TEXT = 240, SELECT_TEXT = 238;

    /**
     * conds and acts hold unique {kind, argument} pairs; a pair's list position is the index that
     * menus and frame rows store.
     */
    static final List<int[]> conds = new ArrayList<>();
    static final List<int[]> acts = new ArrayList<>();
    static final List<int[][]> frames = new ArrayList<>();
    static final List<List<byte[]>> lists = new ArrayList<>();
    /**
     * Each entry is {list, frame, pair count, then condition and action indices}; menuData fills
     * unused ids so none stays null.
     */
    static final int[][] menus = new int[89][];                       // {list, frame, cond, act, ...}

    static int cond(int kind, int arg) {
        return index(conds, kind, arg);
    }

    static int act(int kind, int code) {
        return index(acts, kind, code);
    }

    /**
     * Linear search makes repeated calls such as go(11) return the same index, so each distinct
     * pair is stored once. First use fixes the order: the constants below take condition indices
     * 0..6 and NOTHING takes action 0.
     */
    static int index(List<int[]> table, int a, int b) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i)[0] == a && table.get(i)[1] == b) {
                return i;
            }
        }
        table.add(new int[] {a, b});
        return table.size() - 1;
    }

    // Conditions (evaluateCondition kinds).
    static int after(int n) { return cond(0, n); }
    /**
     * These initialisers run in declaration order during class initialisation, after conds and
     * acts exist; declared above those lists, cond would meet a null list.
     */
    static final int ANY_KEY = cond(1, 0xBFFFF);
    static final int SELECT = cond(1, 0xA0200);
    static final int BACK = cond(1, 0x10000);
    static final int MENU_LOADER = cond(2, 0);
    static final int LEVEL_LOADER = cond(3, 0);
    static final int SOUND_KEYS = cond(4, 0x50C);
    static final int MAP_KEYS = cond(6, 0);

    // Actions (handleAction kinds).
    static final int NOTHING = act(10, 0);
    static int state(int s) { return act(0, s); }          // cursorY = s (resume from pause, quit)
    static int go(int menu) { return act(1, menu); }       // loadScene(menu), with the code's rewrites
    static int pickStage(int menu) { return act(2, menu); }
    static int showRecord(int menu) { return act(3, menu); }
    static int setDifficulty(int menu) { return act(5, menu); }
    static int leaveGame(int menu) { return act(6, menu); }
    static int leaveBonus(int menu) { return act(8, menu); }
    static int setSound(int menu) { return act(9, menu); }

    /**
     * A menu pair of indices; menuWithList copies it into the menu array and menuBytes writes each
     * index as one byte, so both tables must stay below 256 entries.
     */
    static int[] on(int cond, int act) {
        return new int[] {cond, act};
    }

    /**
     * Row layout is {enabled, text, action}; menuBytes adds a zero fourth short, and an action of
     * -1 goes out as 0xFFFF.
     */
    static int[] row(int text, int act) {
        return new int[] {1, text, act};
    }

    /** A frame: item rows drawn centred at x 120 from y, 20 px apart. */
    static int frame(int cursor, int y, int[]... rows) {
        int[][] f = new int[rows.length + 1][];
        f[0] = new int[] {cursor, 120, y, rows.length, CENTER};
        System.arraycopy(rows, 0, f, 1, rows.length);
        frames.add(f);
        return frames.size() - 1;
    }

    /** Menu id with its own draw list (list id = menu id). */
    static void menu(int id, int frame, List<byte[]> draw, int[]... pairs) {
        setList(id, draw);
        menuWithList(id, id, frame, pairs);
    }

    /**
     * Pads with empty lists so any id is valid, then replaces the slot: setList(71, ...) on a
     * 31-entry table first adds empty lists 31..71.
     */
    static void setList(int list, List<byte[]> draw) {
        while (lists.size() <= list) {
            lists.add(new ArrayList<>());
        }
        lists.set(list, draw);
    }

    /**
     * Two pairs give an array of 3 + 4 = 7 ints, with m[2] = 2 recording how many pairs follow.
     */
    static void menuWithList(int id, int list, int frame, int[]... pairs) {
        int[] m = new int[3 + pairs.length * 2];
        m[0] = list;
        m[1] = frame;
        m[2] = pairs.length;
        for (int i = 0; i < pairs.length; i++) {
            m[3 + i * 2] = pairs[i][0];
            m[4 + i * 2] = pairs[i][1];
        }
        menus[id] = m;
    }

    /**
     * Arrays.asList alone is fixed-size; the ArrayList copy lets result, lines and add append
     * commands later.
     */
    static List<byte[]> draw(byte[]... cmds) {
        return new ArrayList<>(Arrays.asList(cmds));
    }

    // Draw commands (drawCommands opcodes); payload sizes are chunkSizes[opcode].
    static final int[] CHUNK_SIZES = {0, 8, 8, 8, 12, 12, 12, 12, 8, 8, 8, 7, 7, 7, 9, 10, 12, 4, 9, 1, 1, 1,
        1, 18, 7, 11, 10, 8};

    /**
     * Example: text writes four shorts, 8 bytes, which matches CHUNK_SIZES[9] = 8, and the command
     * becomes 9 bytes with the opcode in front.
     */
    static byte[] op(int opcode, Bytes payload) {
        byte[] p = payload.toByteArray();
        check(p.length == CHUNK_SIZES[opcode], "payload size of opcode " + opcode);
        byte[] b = new byte[p.length + 1];
        b[0] = (byte) opcode;
        System.arraycopy(p, 0, b, 1, p.length);
        return b;
    }

    static byte[] text(int str, int x, int y, int anchor) {
        return op(9, new Bytes().shorts(str, x, y, anchor));
    }

    static byte[] rect(int x, int y, int w, int h) {
        return op(3, new Bytes().shorts(x, y, w, h));
    }

    static byte[] colour(int index) {
        return op(19, new Bytes().bytes(index));
    }

    static byte[] loadingBar(int y) {
        // Opcode 18 expects 9 bytes: three zero bytes, the y short and four more zero bytes.
        return op(18, new Bytes().bytes(0, 0, 0).shorts(y).bytes(0, 0, 0, 0));
    }

    static byte[] number(int slot, int x, int y, int anchor) {
        // Opcode 24 expects 7 bytes: the one-byte slot, then x, y and the anchor as shorts.
        return op(24, new Bytes().bytes(slot).shorts(x, y, anchor));
    }

    static byte[] sprite(int x, int y, int panel, int action) {
        // Opcode 14 expects 9 bytes: four shorts followed by one trailing zero byte.
        return op(14, new Bytes().shorts(x, y, panel, action).bytes(0));
    }

    static byte[] softKeys(int right, int left) {
        return op(17, new Bytes().shorts(right, left));
    }

    /**
     * These run op during class initialisation, so CHUNK_SIZES must be declared above them or op
     * would read a null array.
     */
    static final byte[] SOFT = softKeys(BACK_TEXT, SELECT_TEXT);
    static final byte[] SOFT_SELECT = softKeys(NO_TEXT, SELECT_TEXT);
    static final byte[] SOFT_BACK = softKeys(BACK_TEXT, NO_TEXT);

    static byte[] title(int str) {
        return text(str, 120, 30, CENTER);
    }

    /** Lines of text from first to last (step 1 or 2), centred from y, dy apart. */
    static List<byte[]> lines(List<byte[]> draw, int first, int last, int step, int y, int dy) {
        // s and y advance together: lines(..., 348, 355, 1, 60, 20) adds eight lines at y 60, 80,
        // ..., 200.
        for (int s = first; s <= last; s += step, y += dy) {
            draw.add(text(s, 120, y, CENTER));
        }
        return draw;
    }

    /** A result line: label on the left, progressValues slot on the right. */
    static void result(List<byte[]> draw, int str, int slot, int y) {
        // Label anchored left at x 20 and value anchored right at x 220, so both sides share a
        // 20-pixel margin on the 240-wide layout.
        draw.add(text(str, 20, y, LEFT_ALIGN));
        draw.add(number(slot, 220, y, RIGHT_ALIGN));
    }

    static int[][] stageRows(int act) {
        int[][] rows = new int[6][];
        for (int i = 0; i < 6; i++) {
            // Texts 30, 32, ..., 40, one per stage, all sharing the action passed in.
            rows[i] = row(30 + 2 * i, act);    // the code rewrites these labels per group
        }
        return rows;
    }

    /**
     * Builds every menu into the static tables and then serialises them. A second call in the same
     * process would append new frames, so the fixed-frame check would throw.
     */
    static byte[] menuData() throws IOException {
        // Frames 1..4 have fixed ids in the code.
        int fMain = frame(0, 125, row(131, go(12)), row(118, go(32)), row(139, go(10)), row(137, go(31)),
            row(141, go(4)), row(143, go(82)), row(145, go(20)));
        int fStages = frame(0, 80, stageRows(pickStage(17)));
        int fPause = frame(1, 110, row(118, go(32)), row(205, state(11)), row(210, -1), row(139, go(10)),
            row(171, go(8)), row(263, go(68)), row(208, go(69)), row(145, go(70)));
        // Replaces the whole header: cursor 1, x 80, y 110, 8 visible rows, left anchor; the row
        // with action -1 keeps its place in the list.
        frames.get(fPause)[0] = new int[] {1, 80, 110, 8, LEFT_ALIGN};   // paintMenu's sound arrows need left rows
        int fRecords = frame(0, 80, stageRows(showRecord(60)));
        int fSettings = frame(0, 100, row(120, go(9)), row(210, -1), row(153, go(15)), row(240, go(11)));
        // Frames 0..4 must be the first five created; adding a frame call above this check shifts
        // the ids and makes it throw.
        check(fMain == 0 && fStages == 1 && fPause == 2 && fRecords == 3 && fSettings == 4, "fixed frames");

        // Start: title -> menu loader -> sound prompt -> logo fly-up -> main menu.
        menu(0, -1, draw(), on(after(30), go(1)), on(ANY_KEY, go(1)));
        menu(1, -1, draw(text(105, 120, 40, CENTER), colour(YELLOW), loadingBar(270)),
            on(MENU_LOADER, go(2)));
        menu(2, frame(0, 150, row(243, setSound(16)), row(245, setSound(16))),
            draw(text(260, 120, 100, CENTER), SOFT_SELECT));
        menu(16, -1, draw(), on(after(7), go(11)));
        menu(11, fMain, draw(softKeys(145, SELECT_TEXT)), on(BACK, go(20)));
        menu(20, frame(0, 150, row(243, state(9)), row(245, go(11))), draw(text(258, 120, 100, CENTER), SOFT),
            on(BACK, go(11)));

        // Play: mode menu, adventure, stage choice, level loader.
        menu(12, frame(0, 100, row(112, go(5)), row(127, go(3)), row(125, go(13)), row(240, go(11))),
            draw(title(172), SOFT), on(BACK, go(11)));
        menu(5, frame(0, 100, row(107, go(3)), row(110, go(6))), draw(title(112), SOFT), on(BACK, go(12)));
        menu(6, frame(1, 150, row(243, go(7)), row(245, go(5))), draw(text(261, 120, 100, CENTER), SOFT),
            on(BACK, go(5)));
        menu(7, -1, draw(text(473, 120, 100, CENTER), text(239, 120, 200, CENTER), SOFT_SELECT),
            on(ANY_KEY, go(3)));
        // Menu 3 (map) draws list 24 + group; condition kind 6 switches it with left/right.
        menuWithList(3, 24, -1, on(MAP_KEYS, NOTHING), on(SELECT, go(14)), on(BACK, go(5)));
        for (int g = 0; g < 6; g++) {
            // Each overlay draws panel 7 action 25 (the blinking cursor) centred on that group's
            // map spot.
            setList(24 + g, draw(sprite(MAP_SPOTS[g][0], MAP_SPOTS[g][1], 7, 25), SOFT));
        }
        menu(14, fStages, draw(text(194, 120, 30, CENTER), text(444, 120, 50, CENTER), SOFT),
            on(BACK, go(3)));
        menu(17, -1, draw(text(180, 116, 60, RIGHT_ALIGN), number(1, 124, 60, LEFT_ALIGN),
            text(348, 120, 100, CENTER), text(157, 120, 140, CENTER), text(267, 120, 160, CENTER),
            colour(YELLOW), loadingBar(270)), on(LEVEL_LOADER, NOTHING));

        // In game: pause and its confirms (board behind).
        menu(18, fPause, draw(title(178), text(157, 120, 55, CENTER), text(267, 120, 75, CENTER), SOFT),
            on(SOUND_KEYS, NOTHING), on(BACK, state(11)));
        menu(68, frame(1, 150, row(243, go(17)), row(245, go(18))), draw(text(263, 120, 100, CENTER), SOFT),
            on(BACK, go(18)));
        menu(69, frame(1, 150, row(243, leaveGame(11)), row(245, go(18))),
            draw(text(259, 120, 100, CENTER), SOFT), on(BACK, go(18)));
        menu(70, frame(1, 150, row(243, state(9)), row(245, go(18))), draw(text(258, 120, 100, CENTER), SOFT),
            on(BACK, go(18)));

        // Results (entered from play). A select pressed on their first frame can meet the previous
        // menu's cursor before paintMenu resets it (updateScene runs first); that press is lost.
        List<byte[]> stage = draw(title(170));
        result(stage, 250, 8, 70);
        result(stage, 252, 10, 92);     // longest run (scores[6]), as the records menu 60 shows it
        result(stage, 129, 9, 114);
        stage.add(text(253, 20, 136, LEFT_ALIGN));
        stage.add(number(4, 180, 136, LEFT_ALIGN));
        stage.add(number(5, 188, 136, LEFT_ALIGN));
        stage.add(colour(WHITE));
        stage.add(rect(198, 139, 2, 2));
        stage.add(rect(198, 145, 2, 2));
        stage.add(number(6, 204, 136, LEFT_ALIGN));
        stage.add(number(7, 212, 136, LEFT_ALIGN));
        result(stage, 255, 11, 158);
        result(stage, 251, 12, 180);
        stage.add(SOFT_SELECT);
        // Lists 24..29 are the map's (menu 3, one per group), so results 29 and 28 draw lists 71, 72.
        setList(71, stage);
        // Menu 29 draws list 71, which setList just filled, instead of list 29.
        menuWithList(29, 71, frame(0, 220, row(205, go(17)), row(171, go(8)), row(208, go(11))));
        List<byte[]> bonus = draw(title(170));
        result(bonus, 250, 8, 100);
        bonus.add(SOFT_SELECT);
        setList(72, bonus);
        menuWithList(28, 72, frame(0, 220, row(205, leaveBonus(3))));
        List<byte[]> timed = draw(title(170));
        result(timed, 250, 23, 100);
        timed.add(SOFT_SELECT);
        // The timed result has no list conflict, so it keeps list 30 through menu().
        menu(30, frame(0, 220, row(205, go(67))), timed);

        // Information pages.
        menu(8, -1, draw(title(171), text(122, 120, 80, CENTER), SOFT_BACK), on(ANY_KEY, go(11)));
        List<byte[]> controls = draw(title(139));
        for (int i = 0; i < 7; i++) {
            // Labels 383, 385, ..., 395 sit on the left and 384, ..., 396 on the right, one pair
            // every 24 pixels from y 70 to 214.
            controls.add(text(383 + 2 * i, 20, 70 + 24 * i, LEFT_ALIGN));
            controls.add(text(384 + 2 * i, 220, 70 + 24 * i, RIGHT_ALIGN));
        }
        controls.add(SOFT_BACK);
        menu(10, -1, controls, on(ANY_KEY, go(11)));
        menu(32, -1, lines(draw(title(118), SOFT), 348, 355, 1, 60, 20), on(SELECT, go(33)), on(BACK, go(11)));
        List<byte[]> keys = draw(title(118), SOFT);
        for (int i = 0; i < 7; i++) {
            keys.add(text(383 + 2 * i, 20, 70 + 24 * i, LEFT_ALIGN));
            keys.add(text(384 + 2 * i, 220, 70 + 24 * i, RIGHT_ALIGN));
        }
        // Help pages: select pages forward, back pages back (from 32 back to where help was opened).
        menu(33, -1, keys, on(SELECT, go(34)), on(BACK, go(32)));
        menu(34, -1, lines(draw(title(118), SOFT), 224, 236, 1, 55, 18), on(SELECT, go(35)), on(BACK, go(33)));
        menu(35, -1, lines(draw(title(118), SOFT), 157, 163, 2, 70, 24), on(SELECT, go(36)), on(BACK, go(34)));
        menu(36, -1, draw(title(118), text(112, 120, 70, CENTER), text(114, 120, 94, CENTER),
            text(125, 120, 118, CENTER), text(135, 120, 142, CENTER), SOFT), on(SELECT, go(11)),
            on(BACK, go(35)));
        menu(82, -1, lines(draw(text(143, 120, 50, CENTER), text(169, 120, 72, CENTER), SOFT_BACK),
            275, 282, 1, 100, 20), on(ANY_KEY, go(11)));
        menu(61, -1, lines(draw(SOFT_BACK), 274, 282, 1, 60, 20), on(after(150), go(11)), on(BACK, go(11)),
            on(SELECT, go(11)));

        // Settings, difficulty, rules.
        menu(31, fSettings, draw(title(137), SOFT), on(SOUND_KEYS, NOTHING), on(BACK, go(11)));
        menu(9, frame(1, 100, row(267, setDifficulty(31)), row(269, setDifficulty(31)),
            row(271, setDifficulty(31))), draw(title(120), SOFT), on(BACK, go(31)));
        menu(15, frame(0, 100, row(157, go(37)), row(159, go(38)), row(161, go(39)), row(163, go(40))),
            draw(title(153), SOFT), on(BACK, go(31)));
        // One frame serves the four rule menus 37..40 built below, which differ only in their text
        // line.
        int fRule = frame(0, 150, row(247, go(31)), row(240, go(15)));   // row 1 = back (resets rule)
        for (int k = 0; k < 4; k++) {
            menu(37 + k, fRule, draw(title(153), text(157 + 2 * k, 120, 90, CENTER), SOFT), on(BACK, go(15)));
        }

        // Hall of fame.
        menu(4, frame(0, 80, row(194, go(54)), row(195, go(55)), row(196, go(56)), row(197, go(57)),
            row(198, go(58)), row(199, go(59))), draw(title(141), SOFT), on(BACK, go(11)));
        for (int g = 0; g < 6; g++) {
            // The six record menus share fRecords and the title text; they differ only in their
            // id.
            menu(54 + g, fRecords, draw(text(194, 120, 40, CENTER), SOFT), on(BACK, go(4)));
        }
        List<byte[]> records = draw(title(254), text(8, 116, 55, RIGHT_ALIGN), number(1, 124, 55, LEFT_ALIGN));
        result(records, 250, 14, 90);
        result(records, 129, 16, 112);
        result(records, 252, 18, 134);
        records.add(text(127, 120, 166, CENTER));
        result(records, 250, 13, 190);
        result(records, 129, 15, 212);
        result(records, 252, 17, 234);
        records.add(SOFT_BACK);
        menu(60, -1, records, on(BACK, go(4)), on(SELECT, go(4)));

        // Mini games (challenges): 62..66 pick a tier, 67 a time limit.
        menu(13, frame(0, 80, row(184, go(62)), row(185, go(63)), row(186, go(64)), row(187, go(65)),
            row(188, go(66)), row(189, go(67))), draw(title(183), SOFT), on(BACK, go(12)));
        int fTier = frame(0, 100, row(267, go(17)), row(269, go(17)), row(271, go(17)));
        for (int k = 0; k < 5; k++) {
            menu(62 + k, fTier, draw(title(184 + k), SOFT), on(BACK, go(13)));
        }
        menu(67, frame(0, 100, row(19, go(3)), row(21, go(3)), row(23, go(3)), row(25, go(3))),
            draw(title(189), SOFT), on(BACK, go(13)));

        // Tutorial pages over the board (entered only while a tutorial runs).
        for (int k = 41; k <= 52; k++) {
            // Twelve tutorial menus 41..52 share one layout; select runs state(19) and back goes
            // to menu 53.
            menu(k, -1, draw(text(182, 120, 60, CENTER), SOFT), on(SELECT, state(19)), on(BACK, go(53)));
        }
        menu(53, -1, draw(text(182, 120, 60, CENTER), text(239, 120, 100, CENTER)), on(ANY_KEY, go(11)));

        // Unused ids: the empty list 19, no frame, no pairs.
        for (int id = 0; id < menus.length; id++) {
            if (menus[id] == null) {
                menuWithList(id, 19, -1);
            }
        }
        // The highest list set is 72, so this adds empty lists 73..88 and the list count matches
        // the 89 menus.
        while (lists.size() < 89) {
            lists.add(new ArrayList<>());
        }
        return menuBytes();
    }

    /**
     * Serialises the tables in a fixed order: colours as ints, conditions as (short kind, int
     * argument), actions as two shorts, frames, draw lists, then menus. Every count is a short,
     * and a frame writes its stored header followed by the real row count.
     */
    static byte[] menuBytes() throws IOException {
        Bytes o = new Bytes();
        o.writeShort(0);                                   // unused table
        o.writeShort(COLOURS.length);
        for (int c : COLOURS) {
            o.writeInt(c);
        }
        o.writeShort(conds.size());
        for (int[] c : conds) {
            o.writeShort(c[0]);
            o.writeInt(c[1]);
        }
        o.writeShort(acts.size());
        for (int[] a : acts) {
            o.writeShort(a[0]);
            o.writeShort(a[1]);
        }
        o.writeShort(frames.size());
        for (int[][] f : frames) {
            // f[0] holds five ints, written as five shorts, so a replaced header must keep that
            // length.
            o.shorts(f[0]);                                // cursor, x, y, visible rows, anchor
            o.writeShort(f.length - 1);
            for (int i = 1; i < f.length; i++) {
                o.shorts(f[i][0], f[i][1], f[i][2], 0);    // enabled, text, action, unused
            }
        }
        o.writeShort(lists.size());
        for (List<byte[]> list : lists) {
            o.writeShort(list.size());
            for (byte[] cmd : list) {
                // Commands already carry their opcode and exact payload from op, so they are
                // written back to back with no length of their own.
                o.write(cmd);
            }
        }
        o.writeShort(menus.length);
        for (int[] m : menus) {
            o.shorts(m[0], m[1], m[2]);
            for (int i = 3; i < m.length; i++) {
                // Each condition and action index goes out as one byte; write keeps only the low 8
                // bits, so an index of 256 or more would wrap.
                o.write(m[i]);                             // condition, action pairs
            }
        }
        return o.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // common.bin
    // ------------------------------------------------------------------------------------------

    static byte[] common(String[] labels, Panel[] panels) throws IOException {
        // Chunk 0 is a short count followed by one writeUTF entry (2-byte length, modified UTF-8)
        // per label, in index order.
        Bytes strings = new Bytes();
        strings.writeShort(labels.length);
        for (String s : labels) {
            strings.writeUTF(s);
        }
        List<byte[]> levels = new ArrayList<>();
        List<byte[]> tracks = new ArrayList<>();
        // Rows 0..35 give 36 level records and 36 tracks, indexed the same way.
        for (int row = 0; row < 36; row++) {
            levels.add(levelRecord(row));
            tracks.add(track(row));
        }
        Bytes panelChunk = new Bytes();
        // The panel count is one byte, and the panel records follow back to back with no offset
        // table.
        panelChunk.write(panels.length);
        for (Panel p : panels) {
            panelChunk.write(p.bytes());
        }
        List<byte[]> sounds = new ArrayList<>();
        for (int hz : WAV_HZ) {
            sounds.add(wav(hz));
        }
        for (int note : MIDI_NOTE) {
            sounds.add(midi(note));
        }
        byte[][] chunks = {strings.toByteArray(), entries(levels), panelChunk.toByteArray(), entries(tracks),
            entries(sounds)};
        Bytes o = new Bytes();
        // The header is one int per chunk, 20 bytes for five chunks, so chunk 0 starts at byte 20
        // and each later start adds the previous chunk's length.
        int offset = 4 * chunks.length;
        for (byte[] c : chunks) {
            o.writeInt(offset);
            offset += c.length;
        }
        for (byte[] c : chunks) {
            o.write(c);
        }
        return o.toByteArray();
    }

    /** Entry table: u16 count, end offsets (after the table), then the entries. */
    static byte[] entries(List<byte[]> items) throws IOException {
        Bytes o = new Bytes();
        o.writeShort(items.size());
        int end = 0;
        for (byte[] item : items) {
            end += item.length;
            o.writeInt(end);
        }
        for (byte[] item : items) {
            o.write(item);
        }
        return o.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Main
    // ------------------------------------------------------------------------------------------

    static File outDir;

    /**
     * labels and panels come first because common.bin embeds both and the file names come from the
     * label table.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java tools/MakeResources.java OUTDIR");
            System.exit(2);
        }
        outDir = new File(args[0]);
        // The mkdirs result is not checked; if the directory cannot be made, the first write
        // throws an IOException.
        outDir.mkdirs();
        String[] labels = labels();
        Panel[] panels = panels();
        write("common.bin", common(labels, panels));
        write("menu_main.bin", menuData());
        write("fonts.gli", font());
        for (int i = 0; i < panels.length; i++) {
            // Writes each panel's sheet under labels 478..485, for example p3.gli for panel 3.
            write(labels[L_PANEL + i], panels[i].sheet.bytes());
        }
        write(labels[L_HUD], hudSheet());
        write(labels[L_TITLE], titleSheet());
        write(labels[L_LOGO0], logoSheet(0xF622));
        write(labels[L_LOGO], logoSheet(0xF822));
        int[] bgColours = {0x305070, 0x306040, 0x604030, 0x503060, 0x405050, 0x604060};
        for (int g = 0; g < 6; g++) {
            // Every background is 240×294 in one flat colour, named by the label that levelRecord
            // stores for its group.
            png(labels[L_BG + g], 240, 294, bgColours[g]);
        }
        png(labels[L_TUT], 240, 294, 0x404040);
        png("cp_logo_0.gli", 160, 80, 0x2050C0);
        png("cp_128x128.gli", 128, 128, 0xE08020);
        png("fail.gli", 120, 30, 0xC02020);
        png("succ.gli", 120, 30, 0x20A020);
        png("start.gli", 120, 30, 0x2040C0);
        png("about.png", 240, 40, 0x606060);
    }

    static void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the stream even when write throws; an existing file is
        // overwritten.
        try (FileOutputStream f = new FileOutputStream(new File(outDir, name))) {
            f.write(data);
        }
    }

    /** A flat opaque PNG. */
    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so every pixel of the PNG is opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        // ImageIO.write returns false when no writer handles the format, and check turns that into
        // an exception.
        check(ImageIO.write(img, "png", new File(outDir, name)), "png writer");
    }

    /**
     * Used both for build-time consistency checks and for I/O results, so any mismatch stops the
     * run with the given message.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("check failed: " + what);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers: byte output, pictures, sheets, panels.
    // ------------------------------------------------------------------------------------------

    static class Bytes extends DataOutputStream {
        /**
         * Wrapping a ByteArrayOutputStream lets every writer build its output in memory and read
         * it back with toByteArray.
         */
        Bytes() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            // out is FilterOutputStream's field, here the ByteArrayOutputStream given to super;
            // DataOutputStream writes straight through, so all writes so far are included.
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        byte[] done(int expectedLength) {
            byte[] b = toByteArray();
            // Returns the bytes only when the length matches exactly, as levelRecord uses with 38.
            check(b.length == expectedLength, "record length " + b.length);
            return b;
        }

        /**
         * Wraps the checked IOException so the calls can chain inside expressions. writeShort
         * keeps the low 16 bits, so -1 becomes FF FF.
         */
        Bytes shorts(int... values) {
            try {
                for (int v : values) {
                    writeShort(v);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /**
         * write keeps only the low 8 bits of each value, so 256 is written as 0.
         */
        Bytes bytes(int... values) {
            try {
                for (int v : values) {
                    write(v);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /**
         * Example: 836 (0x344) goes out as 44 03 00 00, low 16 bits first, each half low byte
         * first.
         */
        void writeIntLE(int v) throws IOException {
            writeShortLE(v);
            writeShortLE(v >> 16);
        }

        void writeShortLE(int v) throws IOException {
            write(v);
            write(v >> 8);
        }
    }

    /** A picture of palette indices (0 = transparent). */
    static class Pic {
        final int w;
        final int h;
        /**
         * Row-major, index y * w + x; every pixel starts at 0, the transparent index.
         */
        final int[] px;

        Pic(int w, int h) {
            this.w = w;
            this.h = h;
            px = new int[w * h];
        }

        /**
         * No clipping: a rect outside the picture throws ArrayIndexOutOfBoundsException or wraps
         * onto the next row.
         */
        Pic rect(int x, int y, int rw, int rh, int c) {
            for (int j = y; j < y + rh; j++) {
                for (int i = x; i < x + rw; i++) {
                    px[j * w + i] = c;
                }
            }
            return this;
        }

        /** A filled ellipse inside the box. */
        Pic oval(int x, int y, int rw, int rh, int c) {
            // Each pixel centre is mapped onto -1..1 within the box and kept if it falls inside
            // the unit circle; for a 16-wide box column 0 maps to 0.5 / 16 × 2 - 1 = -0.9375.
            for (int j = 0; j < rh; j++) {
                for (int i = 0; i < rw; i++) {
                    double dx = (i + 0.5) / rw * 2 - 1;
                    double dy = (j + 0.5) / rh * 2 - 1;
                    if (dx * dx + dy * dy <= 1) {
                        px[(y + j) * w + x + i] = c;
                    }
                }
            }
            return this;
        }
    }

    /** Palette 0 is transparent; the given ARGB4444 colours follow as indices 1, 2, ... */
    static int[] pal(int... argb4444) {
        // Slot 0 of the new array is left at 0 and the given colours shift up by one.
        int[] p = new int[argb4444.length + 1];
        System.arraycopy(argb4444, 0, p, 1, argb4444.length);
        return p;
    }

    /** A GameFlow sheet: RLE with shift 4 (a byte is (run - 1) << 4 | colour, run 1..16). */
    static class Sheet {
        /**
         * All palettes must be the same length, since bytes writes only palettes[0].length for the
         * whole sheet.
         */
        final int[][] palettes;
        final List<Pic> pics = new ArrayList<>();

        Sheet(int[]... palettes) {
            this.palettes = palettes;
        }

        /**
         * Returns the picture index that part and the font's frame table refer to.
         */
        int add(Pic p) {
            pics.add(p);
            return pics.size() - 1;
        }

        /** Frame i = pics[i]; sizes stored per frame (flag 0x80000). */
        byte[] bytes() throws IOException {
            // The identity order makes frame i picture i, so panel sheets keep the indices that
            // Sheet.add returned.
            int[] order = new int[pics.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            return bytes(order, false);
        }

        /** Frame i = pics[frames[i]]; fixedSize uses flag 0x400 (all pictures the same size). */
        byte[] bytes(int[] frames, boolean fixedSize) throws IOException {
            // Writes the header, palettes, RLE pixel data, optional per-frame sizes, then one data
            // offset per frame. Every picture is encoded even if frames never uses it, and several
            // frames may point at one picture, as the font's box does.
            Bytes data = new Bytes();
            int[] start = new int[pics.size()];
            for (int i = 0; i < pics.size(); i++) {
                start[i] = data.size();
                int[] px = pics.get(i).px;
                for (int k = 0; k < px.length; ) {
                    int run = 1;
                    // Runs stop at 16 and never cross into the next picture, though they do cross
                    // row ends; a 240-wide row of one colour packs into 15 bytes of 0xF plus the
                    // colour.
                    while (run < 16 && k + run < px.length && px[k + run] == px[k]) {
                        run++;
                    }
                    // The colour must fit in 4 bits, so a picture may use palette indices 0..15
                    // only.
                    data.write((run - 1) << 4 | px[k]);
                    k += run;
                }
            }
            // In fixed-size mode, frame 0's picture sets the width and height that every other
            // frame is checked against.
            Pic first = pics.get(frames[0]);
            Bytes o = new Bytes();
            // The flag chooses between one shared size in the header (0x400) and a size table
            // after the pixel data (0x80000).
            o.writeInt(fixedSize ? 0x400 : 0x80000);
            if (fixedSize) {
                o.write(first.w);
                o.write(first.h);
                o.writeShort(frames.length);
            }
            o.write(4);                                    // shift
            o.writeInt(data.size());
            o.write(palettes.length);
            // Palette counts and lengths are single bytes, then each colour is one big-endian
            // short.
            o.write(palettes[0].length);
            for (int[] p : palettes) {
                for (int c : p) {
                    o.writeShort(c);
                }
            }
            o.write(data.toByteArray());
            if (!fixedSize) {
                o.writeShort(frames.length);
                for (int f : frames) {
                    o.write(pics.get(f).w);
                    o.write(pics.get(f).h);
                }
            }
            for (int f : frames) {
                check(!fixedSize || pics.get(f).w == first.w && pics.get(f).h == first.h, "fixed size");
                // Each offset is where a picture's RLE bytes begin in the data block, taken from
                // start before any header was written.
                o.writeInt(start[f]);
            }
            return o.toByteArray();
        }
    }

    /** One sprite part: sheet frame drawn at (dx, dy) from the sprite position. */
    static int[] part(int sheetFrame, int dx, int dy) {
        return new int[] {sheetFrame, dx, dy};
    }

    /** A panel record: composite frames (parts and optional box) and actions (frame, duration steps). */
    static class Panel {
        /**
         * Written as the record's first short; the constructor sets it to the label of this
         * panel's sheet file.
         */
        final int resourceId;
        final Sheet sheet;
        final List<int[][]> parts = new ArrayList<>();
        final List<int[]> boxes = new ArrayList<>();
        /**
         * Sized by the constructor; every slot must be set with act or actAll before bytes is
         * called.
         */
        final int[][] actions;

        Panel(int index, Sheet sheet, int actionCount) {
            this.resourceId = L_PANEL + index;
            this.sheet = sheet;
            this.actions = new int[actionCount][];
        }

        /** A composite frame of parts, each part(sheetFrame, dx, dy). */
        int frame(int[]... ps) {
            // parts and boxes grow together, so a frame index addresses both lists.
            parts.add(ps);
            boxes.add(null);
            return parts.size() - 1;
        }

        /** A composite frame with a box (left, top, right, bottom) used for bounds and layout. */
        int boxed(int left, int top, int right, int bottom, int[]... ps) {
            // Adds the parts through frame and then fills the box slot at the index it returned.
            int f = frame(ps);
            boxes.set(f, new int[] {left, top, right, bottom});
            return f;
        }

        /** Action a: steps as (composite frame, duration) pairs; a duration must be >= 0. */
        void act(int a, int... steps) {
            // The array is stored as given; each value later goes out as one byte, so frame
            // indices and durations must be 0..255.
            actions[a] = steps;
        }

        /** Gives every action this one-step animation; call it first, then set the others. */
        void actAll(int frame, int duration) {
            for (int a = 0; a < actions.length; a++) {
                // Each slot gets its own two-element array, so a later act on one slot leaves the
                // others unchanged.
                actions[a] = new int[] {frame, duration};
            }
        }

        /**
         * Layout: resource id short, frame count byte, then per frame a 0x80 flag when boxed, a
         * part count byte, four shorts per part and four box shorts; then the action count byte
         * and each action. All counts are single bytes, so a panel may hold at most 255 frames and
         * 255 actions.
         */
        byte[] bytes() throws IOException {
            Bytes o = new Bytes();
            o.writeShort(resourceId);
            o.write(parts.size());
            for (int f = 0; f < parts.size(); f++) {
                int[] box = boxes.get(f);
                o.write(box == null ? 0 : 0x80);
                o.write(parts.get(f).length);
                for (int[] p : parts.get(f)) {
                    // The transform short is always 0; the stored dx and dy follow it.
                    o.shorts(p[0], 0, p[1], p[2]);             // frame, transform, dx, dy
                }
                if (box != null) {
                    o.shorts(box);
                }
            }
            o.write(actions.length);
            for (int[] steps : actions) {
                // Example: act(1, holeF, 2, burstF, 2, none0, 2, burstF, 2) writes count 4, then 8
                // bytes of frame and duration, then the zero velocity byte.
                o.write(steps.length / 2);
                for (int v : steps) {
                    o.write(v);
                }
                o.write(0);                                    // velocity
            }
            return o.toByteArray();
        }
    }
}
