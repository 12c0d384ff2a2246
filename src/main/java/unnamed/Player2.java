package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Texture2D;
import javax.microedition.rms.RecordStore;

/**
 * The player's save record: birth date, money, owned karts, dresses and stones, and the star board
 * of the zodiac kart. Each record lives in its own RecordStore "kart_rec" + slot, record 1.
 */
public class Player2 {
    /** Day of each month (0-based) on which the second zodiac sign of that month begins. */
    private static final byte[] SIGN_START = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    /** Hole colours 0 red, 1 yellow, 2 blue, 3 green, 4 white, 5 many-coloured. */
    private static final int[] HOLE_COLORS = {0xFF3333, 0xFFEE33, 0x3399FF, 0x33DD66, 0xFFFFFF, 0xFF66FF};
    /** Size in pixels of a star-board hole; columns 4 and 5 are its top left corner. */
    private static final int HOLE = 12;

    public byte month, day = 1, gender, selIndex;
    /** The zodiac kart of the record; int because CarData.carId is stored into it. */
    public int carIndex;
    public int gold, stars;
    public byte level, savedPos, worldcurmap, roundcurmap, winCount, active, isTutorialOk, skinMode;
    public short equippedSkin = -1, equippedAccessory = -1;
    public byte[] tutorialFlags = new byte[5];
    /** Owned karts, one per zodiac sign. */
    public byte[] purchased = new byte[12];
    /** [0] owned dresses per dress row, [1] stones ever collected per stone row. */
    public byte[][] unlocked;
    public short[] trophies = new short[6];
    /** Stone inventory: the first count rows are {stone id, amount}, the rest {-1, 0}. */
    public byte[][] inventory;
    public int count;
    /** Star board rows of "a" + carIndex; column 6 is -1 locked, -2 open, or the stone id. */
    public short[][] starBoard;
    public CarData model, selector;
    /** The racing kart, set by the race. */
    public Engine current;
    public float startX;
    private int slot;

    public Player2() {
        KartGame game = KartGame.getInstance();
        this.unlocked = new byte[][] {new byte[game.dressData.length], new byte[game.stoneData.length]};
        this.inventory = new byte[game.stoneData.length][2];
        for (int i = 0; i < this.inventory.length; i++) {
            this.inventory[i][0] = -1;
        }
    }

    /** Western zodiac sign of a birth date, 0 Aries to 11 Pisces; month is 0-based. */
    public static int zodiacSign(int month, int day) {
        // month must be 0 to 11, or the table lookup throws. Adding 9 or 10 shifts a 0-based month
        // onto a sign, where 0 is Aries. For example, month 2, day 21: (2 + 10) % 12 = 0.
        return (month + (day < SIGN_START[month] ? 9 : 10)) % 12;
    }

    public int getCarIndex() {
        return zodiacSign(this.month, this.day);
    }

    /** Keeps the slot of a new record, counts it in KartGame and writes the record. */
    public void selectSlot(int n) {
        this.slot = n;
        // slotCounter is a byte; slots above 127 would wrap.
        KartGame.getInstance().slotCounter = (byte) n;
        // a new record starts with its own kart selected
        this.selIndex = (byte) this.carIndex;
        this.selector = new CarData();
        this.selector.select(this.selIndex, selectedKey());
        save();
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // load reads these fields in exactly this order and width. Changing either side makes
            // existing records unreadable.
            out.writeByte(this.month);
            out.writeByte(this.day);
            out.writeByte(this.gender);
            // Written as one byte; zodiac indices 0 to 11 fit.
            out.writeByte(this.carIndex);
            out.writeByte(this.selIndex);
            out.writeInt(this.gold);
            out.writeInt(this.stars);
            out.writeByte(this.level);
            out.writeByte(this.savedPos);
            out.writeByte(this.worldcurmap);
            out.writeByte(this.roundcurmap);
            out.writeByte(this.winCount);
            out.writeByte(this.active);
            out.writeByte(this.isTutorialOk);
            out.writeByte(this.skinMode);
            out.writeShort(this.equippedSkin);
            out.writeShort(this.equippedAccessory);
            write(out, this.tutorialFlags);
            write(out, this.purchased);
            write(out, this.unlocked[0]);
            write(out, this.unlocked[1]);
            // Length-prefixed; load writes into the fixed six-entry trophies array, so a larger
            // saved count throws there.
            out.writeShort(this.trophies.length);
            int i;
            for (i = 0; i < this.trophies.length; i++) {
                out.writeShort(this.trophies[i]);
            }
            // Only the first count rows are written, two bytes each.
            out.writeShort(this.count);
            for (i = 0; i < this.count; i++) {
                out.write(this.inventory[i]);
            }
            // Only column 6 of each row is stored; load takes the rest of the board from the "a" +
            // carIndex file. starBoard must be set before save.
            out.writeShort(this.starBoard.length);
            for (i = 0; i < this.starBoard.length; i++) {
                out.writeShort(this.starBoard[i][6]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("kart_rec" + this.slot, true);
            // A fresh store has no record, so the first save adds record 1; later saves overwrite
            // it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            // Every failure, including a null starBoard, only reports; nothing is thrown to the
            // caller.
            Entity.reportError(ex, "save");
        }
    }

    /** Reads the record of slot n and rebuilds the star board and the karts; false if it fails. */
    public boolean load(int n) {
        try {
            // create is false: a slot never saved throws here, and load returns false.
            RecordStore store = RecordStore.openRecordStore("kart_rec" + n, false);
            byte[] data;
            try {
                data = store.getRecord(1);
            } finally {
                // The store is closed even if the record cannot be read.
                store.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.month = in.readByte();
            this.day = in.readByte();
            this.gender = in.readByte();
            this.carIndex = in.readByte();
            this.selIndex = in.readByte();
            this.gold = in.readInt();
            this.stars = in.readInt();
            this.level = in.readByte();
            this.savedPos = in.readByte();
            this.worldcurmap = in.readByte();
            this.roundcurmap = in.readByte();
            this.winCount = in.readByte();
            this.active = in.readByte();
            this.isTutorialOk = in.readByte();
            this.skinMode = in.readByte();
            this.equippedSkin = in.readShort();
            this.equippedAccessory = in.readShort();
            read(in, this.tutorialFlags);
            read(in, this.purchased);
            read(in, this.unlocked[0]);
            read(in, this.unlocked[1]);
            // n2 is reused below for the star-board length.
            int i, n2 = in.readShort();
            for (i = 0; i < n2; i++) {
                this.trophies[i] = in.readShort();
            }
            this.count = in.readShort();
            for (i = 0; i < this.count; i++) {
                in.readFully(this.inventory[i]);
            }
            AnimLoader loader = AnimLoader.getInstance();
            // The board layout depends on carIndex, so carIndex must already be read from the
            // record.
            if (!loader.load(Entity.resourcePaths[3] + "a" + this.carIndex, "2d")) {
                return false;
            }
            this.starBoard = loader.data;
            loader.release();
            // The file must have at least as many rows as were saved, or the loop throws.
            n2 = in.readShort();
            for (i = 0; i < n2; i++) {
                this.starBoard[i][6] = in.readShort();
            }
            in.close();
            // The slot changes only after the whole record has been read. Fields read earlier are
            // already overwritten if it fails.
            this.slot = n;
            this.selector = new CarData();
            this.selector.select(this.selIndex, selectedKey());
            // the record's kart dressed as BookScreen dresses it; built last so the scene shows it
            short[][] dress = KartGame.getInstance().dressData;
            this.model = new CarData();
            this.model.setCarType(this.carIndex);
            if (this.equippedSkin >= 0) {
                this.model.textures[2] = texture("m" + dress[this.equippedSkin][2]);
                // A column 5 of 1 puts the skin texture into slot 3 as well.
                this.model.textures[3] = dress[this.equippedSkin][5] == 1 ? this.model.textures[2] : null;
            }
            if (this.equippedAccessory >= 0) {
                // Index 37 is special: slot 4 is emptied and slot 6 gets "lanchibang". Lower
                // indices use "p" plus the dress's column 2.
                this.model.textures[4] = this.equippedAccessory < 37 ? texture("p" + dress[this.equippedAccessory][2]) : null;
                this.model.textures[6] = this.equippedAccessory == 37 ? texture("lanchibang") : null;
            }
            this.model.rebuild();
            return true;
        } catch (Exception ex) {
            // A short record, a missing texture or a failed select all end here. Fields read so
            // far stay changed.
            return false;
        }
    }

    /** Drops the racing kart. */
    public void release() {
        this.current = null;
    }

    /** Adds n stones of a kind (n may be negative); a kind whose amount reaches 0 leaves the list. */
    public void addItem(int id, int n) {
        int i = 0;
        // Linear search over the filled rows only.
        while (i < this.count && this.inventory[i][0] != id) {
            i++;
        }
        if (i == this.count) {
            // Taking from a kind not held does nothing, so no row ever holds 0 or less.
            if (n <= 0) {
                return;
            }
            // A new kind goes into the first free row. This needs count < inventory.length, which
            // holds while ids are distinct stone ids.
            this.inventory[i][0] = (byte) id;
            this.inventory[i][1] = 0;
            this.count++;
        }
        if (n > 0) {
            // Any gain marks the kind as ever collected. A loss never clears the mark.
            this.unlocked[1][id] = 1;
        }
        // Amounts are stored as bytes, so totals above 127 wrap. With amount 1 and n -1, the total
        // is 0 and the row is removed.
        if ((n += this.inventory[i][1]) > 0) {
            this.inventory[i][1] = (byte) n;
            return;
        }
        this.count--;
        // Later rows shift up to keep the filled rows contiguous; then the freed last row is
        // reset.
        for (; i < this.count; i++) {
            this.inventory[i][0] = this.inventory[i + 1][0];
            this.inventory[i][1] = this.inventory[i + 1][1];
        }
        this.inventory[i][0] = -1;
        this.inventory[i][1] = 0;
    }

    public byte countOf(int id) {
        for (int i = 0; i < this.count; i++) {
            if (this.inventory[i][0] == id) {
                return this.inventory[i][1];
            }
        }
        return 0;
    }

    /** Number of dresses owned (true) or of stone kinds ever collected (false). */
    public int countOwned(boolean dresses) {
        byte[] flags = this.unlocked[dresses ? 0 : 1];
        int n = 0;
        for (int i = 0; i < flags.length; i++) {
            n += flags[i];
        }
        return n;
    }

    /**
     * Owned stones that fit a hole colour (stone column 4 is the stone's colour); a white hole (4)
     * takes every stone but the many-coloured ones (5). Null if none fits.
     */
    public short[] stonesFitting(int colour) {
        short[][] stones = KartGame.getInstance().stoneData;
        short[] found = new short[this.count];
        int n = 0;
        for (int i = 0; i < this.count; i++) {
            // Inventory ids index stoneData, so every held id must be a valid stone row.
            int c = stones[this.inventory[i][0]][4];
            // Colour 4 takes colours 0 to 4. Colour 5 takes only colour 5, like any other colour
            // takes only itself.
            if (colour == 4 ? c != 5 : c == colour) {
                found[n++] = this.inventory[i][0];
            }
        }
        if (n == 0) {
            return null;
        }
        // Trimmed to the number found.
        short[] sizes = new short[n];
        System.arraycopy(found, 0, sizes, 0, n);
        return sizes;
    }

    /** Puts a stone from the inventory into a hole; a stone already there is lost. */
    public void setSlot(int hole, int stoneId) {
        this.starBoard[hole][6] = (short) stoneId;
        // A stone not held costs nothing: addItem ignores a loss on a missing kind.
        addItem(stoneId, -1);
    }

    /** Marks the dress whose column 0 is id as owned. */
    public void unlock(int id) {
        short[][] dress = KartGame.getInstance().dressData;
        for (int i = 0; i < dress.length; i++) {
            if (dress[i][0] == id) {
                this.unlocked[0][i] = 1;
                // Counts every matching call, even for a dress already owned. An unknown id
                // changes nothing.
                this.trophies[5]++;
                return;
            }
        }
    }

    /** Draws the star board: lines to the prerequisite holes, then each hole. */
    public void draw(Graphics g) {
        int i;
        short[] row;
        g.setColor(0x808080);
        for (i = 0; i < this.starBoard.length; i++) {
            // Column 1 is the prerequisite hole, negative for none. Lines are drawn first so the
            // holes cover their ends.
            if ((row = this.starBoard[i])[1] >= 0) {
                // Adding HOLE / 2 moves each end from the corner to the hole's centre.
                g.drawLine(row[4] + HOLE / 2, row[5] + HOLE / 2,
                        this.starBoard[row[1]][4] + HOLE / 2, this.starBoard[row[1]][5] + HOLE / 2);
            }
        }
        for (i = 0; i < this.starBoard.length; i++) {
            row = this.starBoard[i];
            // Locked holes are grey. Open holes and filled holes take the colour in column 2,
            // which must be 0 to 5.
            g.setColor(row[6] == -1 ? 0x808080 : HOLE_COLORS[row[2]]);
            // A stone fills the hole; locked and open holes are outlines.
            if (row[6] >= 0) {
                g.fillArc(row[4], row[5], HOLE, HOLE, 0, 360);
            } else {
                g.drawArc(row[4], row[5], HOLE, HOLE, 0, 360);
            }
        }
    }

    /** Number of star-board holes that hold a stone. */
    public float startY() {
        int n = 0;
        for (int i = 0; i < this.starBoard.length; i++) {
            if (this.starBoard[i][6] >= 0) {
                n++;
            }
        }
        // Returned as a float.
        return n;
    }

    /** Position of the selected kart among the owned ones. */
    public byte currentIndex() {
        byte n = 0;
        // Counts owned karts before selIndex. Example: purchased starting {1, 0, 1} with selIndex
        // 3 gives 2.
        for (int i = 0; i < this.selIndex; i++) {
            n += this.purchased[i];
        }
        return n;
    }

    public int carCount() {
        int n = 0;
        for (int i = 0; i < this.purchased.length; i++) {
            n += this.purchased[i];
        }
        return n;
    }

    /** Texture number of the equipped skin ("m" + key), 0 for the plain one. */
    public int selectedKey() {
        // Column 2 of the dress row is the texture key.
        return this.equippedSkin < 0 ? 0 : KartGame.getInstance().dressData[this.equippedSkin][2];
    }

    private static Texture2D texture(String name) {
        // A missing image gives null, and the Texture2D constructor throws on null; load then
        // returns false.
        Texture2D texture = new Texture2D(ResourceLoader.loadImage(name));
        // REPLACE shows the texture colour as is, clamping stops edge texels repeating, and
        // base-level nearest filtering uses no mipmaps and no smoothing.
        texture.setBlending(Texture2D.FUNC_REPLACE);
        texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        return texture;
    }

    private static void write(DataOutputStream out, byte[] a) throws IOException {
        // A short length prefix, so arrays must stay under 32768 bytes.
        out.writeShort(a.length);
        out.write(a);
    }

    private static void read(DataInputStream in, byte[] a) throws IOException {
        // Reads the saved length into the fixed array. A longer saved length throws; a shorter one
        // leaves the tail unchanged.
        in.readFully(a, 0, in.readShort());
    }
}
