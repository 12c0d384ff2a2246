/*
 * Runs the kart game as a singleton state machine, where the byte state picks what renderFrame
 * draws each frame and what update builds. Startup goes from state 3 (asset load) through timed
 * splash states 8 and 7, the caution page 5 and the sound prompt 6 to state 9. In state 9, update
 * loads tracks and sprites while renderFrame shows a progress bar. State 12 then builds a
 * BookScreen and state 13 builds a SelectScreen; both hand over to state 10, where the screen
 * drives itself. Music goes through a single MIDI Player gated by soundState[0], and save data is
 * one record in the "kart_config" record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 主游戏流程逻辑
 */
public final class KartGame extends GameBase {

    static {
        // 未使用的关卡表
        String[][] levels = {
            {"\u7981\u65ad\u306e\u7231", "0", "15", "36", "1", "0", "230"},
            {"\u7b2c\u4e00\u5343\u4e2a\u663c\u591c", "1", "14", "-1", "0", "1", "540"},
            {"\u786a\u2469\u4f19\u8165\u6deb", "2", "13", "35", "0", "9", "1000"},
            {"\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a", "7", "-1", "34", "1", "2", "230"},
            {"WSD(WJDjjOSJDK", "4", "11", "33", "0", "10", "10"},
            {"\u72d2\u72d2", "12", "10", "32", "0", "0", "3000"},
            {"\u604b", "6", "9", "31", "1", "6", "200"},
        };
        // cheatMode starts false here; when it is true, loadTracks skips a fixed set of mesh
        // indices.
        cheatMode = false;
    }

    public byte slotCounter;
    public byte state;
    public boolean musicEnabled;
    public byte saveVersion;

    /**
     * Set by setState on every change so that resume can return from pause (state 2) or quit
     * confirm (state 4) to where the game was.
     */
    private byte previousState;
    /**
     * Holds soundState[0] while paused, so resumeMusic restores the on/off choice made before the
     * pause.
     */
    public byte savedSoundState = 0;//保存声音播放前状态
    /**
     * Element 0 is 0 for sound off and 1 for on; playMusic also multiplies it by 70 to get the
     * volume level.
     */
    public byte[] soundState = new byte[]{0};

    public GameScreen screen;
    /**
     * Milliseconds gathered by the timed states; setState resets it to 0 so each timed state
     * starts its count fresh.
     */
    private int frameTimer;
    public byte[] unlocks;
    public byte[][] records;
    private Image cwaImage;
    private Image cautionImage;
    private Image soundImage;
    private static Image dangleImage;
    public short[][] trackData; //地图数据
    public short[][] stoneData;// 星石属性表
    public short[][] dressData; //装饰定位
    /**
     * During loading, counts finished steps out of loadTotal for the progress bar;
     * drawCurrentScreen later reuses it as a 0 to 7 counter.
     */
    private byte loadStep;
    private int loadTotal;
    /**
     * Each row gives a sprite name at index 1, and the first and last frame numbers as Integers at
     * indices 2 and 3.
     */
    private Object[][] meshData;//动画资源对象
    private Player player;// 音乐播放
    private VolumeControl volumeControl;//音控
    public ResourceLoader[] sprites;

    private static KartGame instance = null;

    public static boolean cheatMode;
    public Player2 recordSlots;
    private String message;

    /** 检查是否存在，不存在就创建dangle图片 */
    private static void loadDangleImage() {
        // A failed load is only printed, so dangleImage stays null and the next call tries again.
        if (dangleImage == null) {
            try {
                dangleImage = Image.createImage("/dangle.png");
            } catch (IOException ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /** 获取单例，先加载dangle图片 */
    public static KartGame getInstance() {
        // Runs before the instance check on every call, so the image cleared in state 7 is loaded
        // again on the next getInstance.
        loadDangleImage();
        if (instance == null) {
            instance = new KartGame();
        }
        return instance;
    }

    private KartGame() {
        this.state = 0;
        this.saveVersion = 0;
    }

    private void releaseScreen() {
            // The old screen is reset before the reference is dropped, and a new tip is picked for
            // the next loading or tip display.
            if (this.screen != null) {
                this.screen.reset();
                this.screen = null;
            }

            GameScreen.pickRandomTip();
            System.gc();
    }

    public void update() {
        byte[] data = null;
        switch(this.state) {
        // The old screen's four indices are copied out before releaseScreen so the new screen can
        // restore them through handleData; data stays null when there was no screen, and a false
        // return from handleData quits the game.
        case 12:
            if (this.screen != null) {
                data = new byte[4];
                data[0] = this.screen.modeIndex;
                data[1] = this.screen.carIndex;
                data[2] = this.screen.trackIndex;
                data[3] = this.screen.optionIndex;
            }

                this.releaseScreen();
                this.screen = new BookScreen();
            if (screen.handleData(data)){
                if (this.musicEnabled){
                    recordSlots.release();
                }
                super.setChild(screen);
                this.setState((byte) 10);
                this.playMusic("menu");
            }else{
                this.quitGame();
            }
            return;
        // The music file follows the old screen's track group, so trackIndex 0 to 2 plays "0", 3
        // to 5 plays "1", and so on.
        case 13:
            if (this.screen != null) {
                data = new byte[4];
                data[0] = this.screen.modeIndex;
                data[1] = this.screen.carIndex;
                data[2] = this.screen.trackIndex;
                data[3] = this.screen.optionIndex;
            }

                this.releaseScreen();
                this.screen = new SelectScreen();
            if (screen.handleData(data)){
                super.setChild(screen);
                this.setState((byte) 10);
                this.playMusic("" + data[2] / 3);
            }else{
                this.quitGame();
            }
            break;
        // loadTracks blocks this call, so a FrameTask is scheduled every 66 ms after a 10 ms delay
        // while it runs, and both are cancelled once it returns.
        case 9:
            Timer timer = new Timer();
            TimerTask task = new FrameTask();
            timer.schedule(task, 10L, 66L);
            if (!this.loadTracks()) {
                this.quitGame();
            }

            task.cancel();
            timer.cancel();
            this.setState((byte) 12);
        }

    }

    public void renderFrame(int deltaTime, Graphics g) {
        // Nothing is drawn while inactive; after advance, the whole screen is cleared to black
        // before the per-state drawing.
        if (!active) {
            return;
        }
        this.advance();
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
        g.setFont(getGameFont());

        int progress;
        switch(this.state) {
        case 2: //游戏暂停
            if (super.isKeyPressed(262144)) {
                this.resumeMusic();
                this.resume();
            }

            g.setColor(16757760);
            // Because the shift binds looser than the minus, this is (screen width - text width) /
            // 2, which centers the text horizontally.
            g.drawString(this.getText(1), this.screenWidth() - this.textWidth(1) >> 1, 150, 20);
            g.setColor(16704523);
            g.drawString(this.getText(3), this.screenWidth() - 10 - this.textWidth(3), this.screenHeight() - 10 - getGameFont().getHeight(), 20);
            return;
        case 3:
            g.fillRect(0, 0, 320, 240);
            // A failed asset load quits the game; on success, the splash sequence starts at state
            // 8.
            if (this.loadAssets()){ //加载资源
                this.setState((byte) 8);
            }else{
                this.quitGame();
            }
            return;
        case 4:
            // Key 131072 quits and key 262144 goes back to the state saved before the confirm
            // page.
            if (super.isKeyPressed(131072)){
                this.quitGame();//直接退出游戏
            }else if (super.isKeyPressed(262144)) {
                this.resume();//继续游戏
            }
            g.setColor(16757760);
            g.drawString(this.getText(6), this.screenWidth() - this.textWidth(6) >> 1, 150, 20);
            g.setColor(16704523);
            g.drawString(this.getText(4), 10, this.screenHeight() - 10 - getGameFont().getHeight(), 20);
            g.drawString(this.getText(5), this.screenWidth() - 10 - this.textWidth(5), this.screenHeight() - 10 - getGameFont().getHeight(), 20);
            return;
        case 5: //加载安全提示页面
            if (this.cwaImage != null) {
                this.cwaImage = null;
            }
            // The timer wraps every 1000 ms, so the rectangle is covered for the first 500 ms of
            // each second and the text under it blinks.
            this.frameTimer = (this.frameTimer + deltaTime) % 1000;
            if (super.isKeyPressed(1)) {
                this.setState((byte) 6);//加载声音设置提示页面
            }

            g.drawImage(this.cautionImage, 0, 0, 20);
            g.setColor(0);
            if (this.frameTimer < 500) {
                g.fillRect(110, 204, 111, 34);//闪烁遮挡
            }

            return;
        case 6:
            if (this.cautionImage != null) {
                this.cautionImage = null;
                System.gc();
            }

            // Key 131072 turns sound on (level 1) and key 262144 turns it off; both move on to
            // loading in state 9.
            if (super.isKeyPressed(131072)) {
                this.setSoundLevel(1);
                this.setState((byte) 9);
            } else if (super.isKeyPressed(262144)) {
                this.setSoundLevel(0);
                this.setState((byte) 9);
            }

            g.drawImage(this.soundImage, (this.screenWidth() - this.soundImage.getWidth()) / 2, (this.screenHeight() - this.soundImage.getHeight()) / 2, 20);
            g.setColor(13421772);//显示设置声音退出
            g.drawString(this.getText(4), 10, this.screenHeight() - 10 - getGameFont().getHeight(), 20);
            g.drawString(this.getText(5), this.screenWidth() - 10 - this.textWidth(5), this.screenHeight() - 10 - getGameFont().getHeight(), 20);
            return;
        case 7:
            // The splash image is dropped once its state has passed; getInstance loads it again if
            // it is needed later.
            if (this.dangleImage != null) {
                this.dangleImage = null;
            }
            this.frameTimer += deltaTime;
            if (this.frameTimer > 1500) {
                // message must be set here, before state 9 wraps it into lines.
                this.message = GameScreen.tips[randomInt(GameScreen.tips.length)];
                this.setState((byte) 5);// 加载安全提示页面
            }
            g.drawImage(this.cwaImage, this.screenWidth() - this.cwaImage.getWidth() >> 1, (this.screenHeight() - this.cwaImage.getHeight()) / 2, 20);
            return;
        case 8:
            this.frameTimer += deltaTime;
            if (this.frameTimer > 1500) {
                this.setState((byte) 7);
            }
            g.setColor(16777215);
            g.fillRect(0, 0, this.screenWidth(), this.screenHeight());//填充
            g.drawImage(this.dangleImage, this.screenWidth() - this.dangleImage.getWidth() >> 1, 120, 20);
            return;
        case 9:
            if (this.soundImage != null) {
                this.soundImage = null;
                System.gc();
            }

            progress = (this.loadStep + PageManager.getInstance().loadProgress) * 100 / this.loadTotal;
            g.setColor(16777215);
            int line = 0;
            String text = this.message;

            String part;
            // 每行最多10个字符
            while (text.length() > 10) {
                part = text.substring(0, 10);
                g.drawString(part, this.screenWidth() - textWidth(part) >> 1, (this.screenHeight() - getGameFont().getHeight() >> 1) + line * 25, 20);
                text = text.substring(10);
                line++;
            }

            g.drawString(text, this.screenWidth() - textWidth(text) >> 1, (this.screenHeight() - getGameFont().getHeight() >> 1) + line * 25, 20);
            g.setColor(16763904);
            part = progress + "%";
            g.drawString(part, this.screenWidth() - getGameFont().stringWidth(part) >> 1, this.screenHeight() - 10 - getGameFont().getHeight(), 20);
            g.fillRect(0, this.screenHeight() - 8, (this.loadStep + PageManager.getInstance().loadProgress) * this.screenWidth() / this.loadTotal, 3);
            return;
        case 10:
            // The screen is given this frame's Graphics before onEvent, so its drawing goes to the
            // current frame.
            this.screen.graphics = g;
            this.screen.onEvent(deltaTime);//调用对象的接口实现
            return;
        case 11:
            return;
        // Until update replaces the screen and moves to state 10, these frames only paint the
        // current screen's tip.
        case 12:
        case 13:
            drawCurrentScreen(g);
            break;
        // Drops the running screen and goes to state 12, where update builds a fresh BookScreen.
        case 14:
            this.screen.reset();
            this.screen = null;
            System.gc();
            this.setState((byte) 12);
        }

    }

    public void setState(byte newState) {
        // Values of 17 and above are ignored, which leaves state, previousState and frameTimer
        // unchanged.
        if (newState < 17) {
            this.frameTimer = 0;
            this.previousState = this.state;
            this.state = newState;
        }

    }

    public void setActive(boolean isActive) {
        if (isActive) {
            this.startGame();
        } else {
            this.quitGame();
        }

    }

    private void startGame() {
        //进入资源加载
        this.setState((byte) 3);
        super.setActive(true);
    }

    private void quitGame() {
        // The screen and all pages are released before deactivating, and state 1 marks the game as
        // quit.
        this.releaseScreen();
        //释放所有page
        PageManager.getInstance().clear();
        super.setActive(false);
        this.setState((byte) 1);
    }

    public void pause() {
        // The guard keeps a second pause from saving 2 as previousState, which would leave resume
        // stuck on the pause page.
        if (this.state != 2) {
            this.pauseMusic();
            this.setState((byte) 2);
        }

    }

    private void resume() {
        // state is written directly instead of through setState, so previousState keeps its value
        // and frameTimer keeps the 0 set at pause.
        this.state = this.previousState;
        this.onResume();
    }

    private void pauseMusic() {
        if (player == null) return;

        try {
            this.savedSoundState = this.soundState[0];
            if (this.soundState[0] == 1) {
                player.stop();//stopmusic
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
        }

    }

    private void resumeMusic() {
        if (player == null) return;

        try {
            this.soundState[0] = this.savedSoundState;
            if (this.soundState[0] == 1) {
                player.start();//playmusic
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
        }

    }

    public void toggleSound() {
        // The sound state flips between 0 and 1. BookScreen gets the menu music it starts with,
        // and any other screen gets the file for its track group.
        this.soundState[0] = (byte)((this.soundState[0] + 1) % 2);
        if (this.soundState[0] == 0) {
            this.stopMusic();
        } else {
            if (this.screen instanceof BookScreen) {
                this.playMusic("menu");
            } else {
                this.playMusic("" + this.screen.trackIndex / 3);
            }

        }
    }

    private void setSoundLevel(int level) {
        this.soundState[0] = (byte)level;
    }

    public void playMusic(String name) {
        if (this.player != null) {
            this.stopMusic();
        }

        // With sound off, no player is created, and any earlier player has already been stopped
        // above.
        if (this.soundState[0] != 0) {
            try {
                InputStream stream = getInstance().getClass().getResourceAsStream(resourcePaths[4] + name + ".mid");
                this.player = Manager.createPlayer(stream, "audio/midi");
                this.player.realize();
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                // Sound levels are only 0 or 1, and this branch runs only for a nonzero level, so
                // the volume here is 70.
                this.volumeControl.setLevel(this.soundState[0] * 70);
                this.player.prefetch();
                // A loop count of -1 repeats the track until stopMusic stops it.
                this.player.setLoopCount(-1);
                this.player.start();
                stream.close();
            } catch (MediaException ex) {
                reportError(ex, "startMusic");
            } catch (Exception ex) {
                reportError(ex, resourcePaths[4] + name + ".mid");
            }

        }
    }

    private void stopMusic() {
        try {
            if (this.player == null) {
                return;
            }

            // stop and close are skipped for a player that is already closed.
            if (this.player.getState() != Player.CLOSED) {
                this.player.stop();
                this.player.close();
            }

            // Cleared even when the player was already closed, so playMusic always starts from a
            // null player.
            this.player = null;
        } catch (MediaException ex) {
            reportError(ex, "stopMusic");
        }

    }

    public void updateRecord(int index) {
        // Each record holds a used flag, a slot number, and the birth month and day. A slot number of 0
        // means no slot has been assigned yet.
        if (this.records[index][1] == 0) {
            // On the first save for an index, the slot after slotCounter is selected, and the
            // record's slot number is then taken from slotCounter as it stands after selectSlot.
            recordSlots.selectSlot(slotCounter + 1);
            this.records[index][0] = 1;
            this.records[index][1] = this.slotCounter;
        } else {
            recordSlots.selectSlot(this.records[index][1]);
            this.records[index][0] = 1;
        }
        //保存生日的月和日
        this.records[index][2] = recordSlots.month;
        this.records[index][3] = recordSlots.day;
        // Every update writes the whole save record straight away.
        this.saveRecords();
    }

    public void saveRecords() {
        RecordStore store = null;
        byte[] bytes = null;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out;
                out = new DataOutputStream(byteStream);

                // The byte layout is version, each unlock byte, the records row by row, then
                // slotCounter: 1 + 8 + 12 + 1 = 22 bytes with the sizes that loadRecords
                // allocates. loadRecords reads them back in the same order.
                out.writeByte(saveVersion);
                int i;
                for(i = 0; i < this.unlocks.length; ++i) {
                    out.writeByte(this.unlocks[i]);
                }
                for(i = 0; i < this.records.length; ++i) {
                    for(int j = 0; j < this.records[i].length; ++j) {
                        out.writeByte(this.records[i][j]);
                    }
                }

                out.writeByte(this.slotCounter);
                out.close();
                bytes = byteStream.toByteArray();
                // The store is opened with create set to true; setRecord throws
                // InvalidRecordIDException when record 1 does not exist yet, and the handler below
                // adds it instead.
                store = RecordStore.openRecordStore("kart_config", true);
                store.setRecord(1, bytes, 0, bytes.length);
                store.closeRecordStore();
        } catch (InvalidRecordIDException ex) {//没有记录添加record并关闭
            try {
                // The first record added to a record store gets ID 1, which is the ID that
                // loadRecords reads back.
                store.addRecord(bytes, 0, bytes.length);
                store.closeRecordStore();
            } catch (Exception ex2) {
                reportError(ex2, "");
            }
        } catch (Exception ex) {
            reportError(ex, "");
        }
    }

    private void loadRecords() {
        try {
            // Opening without create throws RecordStoreNotFoundException on first run, which leads
            // to the default values below.
            RecordStore store = RecordStore.openRecordStore("kart_config", false);
            DataInputStream in = readRecord(store, 1);
            this.saveVersion = in.readByte();
            // Sizes are fixed here at 8 unlocks and 3 records of 4 bytes, and saveRecords writes
            // whatever lengths these arrays have.
            this.unlocks = new byte[8];

            int i;
            for(i = 0; i < this.unlocks.length; ++i) {
                this.unlocks[i] = in.readByte();
            }

            this.records = new byte[3][4];

            for(i = 0; i < this.records.length; ++i) {
                for(int j = 0; j < this.records[i].length; ++j) {
                    this.records[i][j] = in.readByte();
                }
            }

            this.slotCounter = in.readByte();
            in.close();
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {//不存在record
            // On first run every value starts at zero, and saving at once creates the store so
            // later loads find it.
            this.saveVersion = 0;
            this.unlocks = new byte[8];
            this.records = new byte[3][4];
            this.slotCounter = 0;
            this.saveRecords();//重新存档
        } catch (Exception ex) {
            reportError(ex, "");
        }

    }

    /**
     * Returns null when the store is null or after reporting a read failure; an invalid record ID
     * is reported with no exception and a fixed message.
     */
    public static DataInputStream readRecord(RecordStore store, int recordId) {
        if (store == null) {
            return null;
        } else {
            try {
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            } catch (RecordStoreNotOpenException ex) {
                reportError(ex, "");
            } catch (InvalidRecordIDException ex) {
                reportError(null, "\u8fd9\u4e2a\u5b58\u6863\u4f4d\u662f\u7a7a\u7684\uff01");
            } catch (RecordStoreException ex) {
                reportError(ex, "");
            }
            return null;
        }
    }

    private boolean loadAssets() {
        AnimLoader loader = AnimLoader.getInstance();

        // Without the language text the load fails, and state 3 then quits the game.
        if (!loadLanguage("chs")) {
            return false;
        }

        // meshData is kept for loadTotal here and for the sprite loop in loadTracks; the loader is
        // released after each table is taken.
        if (loader.load(resourcePaths[3] + "mesh", "cwa")) {//加载mesh资源表
            this.meshData = loader.getMeshes();
            loader.release();
        }
        // The 3 matches the three loadStep increments for tracks, stone and dress in loadTracks,
        // and 200 is the size of the ui image table loaded there. Each mesh entry adds at most one
        // more step.
        loadTotal = meshData.length + 200 + PageManager.PAGE_STEPS + 3;
        // These are the images for states 7, 5 and 6; each is set to null once its state has
        // passed, to free memory.
        this.cwaImage = PageManager.loadImage("cwa");
        this.cautionImage = PageManager.loadImage("caution");
        this.soundImage = PageManager.loadImage("sound");
        PageManager.loadImage("choice");
        PageManager.loadImage("flag");
        return true;
    }

    private boolean loadTracks() {
        AnimLoader loader = AnimLoader.getInstance();
        if (loader.load(resourcePaths[3] + "tracks", "2d")) {
            this.trackData = loader.data;
            loader.release();
        }
        // loadStep advances whether or not the table loaded, so the progress bar keeps moving past
        // a missing table.
        loadStep++;

        if (loader.load(resourcePaths[3] + "stone", "2d")) {
            this.stoneData = loader.data;
            loader.release();
        }
        loadStep++;
        if (loader.load(resourcePaths[3] + "dress", "2d")) {
            this.dressData = loader.data;
            loader.release();
        }
        loadStep++;

        //ui在名字数组里添加字符串
        PageManager.getInstance().loadImageTable("ui", 200);
        if (loader.load(resourcePaths[3] + "ui", "cwa")) {
            String[] strings = loader.getStrings()[0];
            loader.release();
            PageManager.getInstance().setPageStrings("ui", strings);
        }
        // One slot per mesh row; rows that are skipped or named "null" leave their slot null.
        this.sprites = new ResourceLoader[meshData.length];

        for(int i = 0; i < meshData.length; ++i) {
            // In cheat mode these indices are skipped but still count a step, so the progress
            // total is still reached.
            if (cheatMode && (i == 4 || i == 5 || i == 6 || i == 7 || i == 11 || i == 12 || i == 15 || i == 16 || i == 17)) {
                loadStep++;
            } else {
                String name = (String)this.meshData[i][1];
                // Rows named "null" load nothing and add no step.
                if (!"null".equals(name)) {
                     //记录每一个动画需要加载的帧号
                    short first = ((Integer)this.meshData[i][2]).shortValue();
                    short last = ((Integer)this.meshData[i][3]).shortValue();
                    // The frame range is inclusive: first 5 and last 8 give frames {5, 6, 7, 8}.
                    short[] frames = new short[last - first + 1];

                    for(int j = 0; j < frames.length; ++j) {
                        frames[j] = (short)(first + j);
                    }

                    this.sprites[i] = new ResourceLoader(name, frames);
                    this.sprites[i].load(name);
                    this.sprites[i].init();
                    loadStep++;
                }
            }
        }
        // Save data is loaded last, so records and unlocks are set before state 12 builds the
        // first screen.
        loadRecords();
        return true;
    }
    private void drawCurrentScreen(Graphics g) {
        // The counter wraps at 8, so a value of 7 becomes 0.
        loadStep = (byte)((this.loadStep + 1) % 8);

        if (this.screen != null) {
            this.screen.paintTip(g);
        }
    }

}
