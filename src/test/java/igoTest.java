/*
 * Drives a Go game MIDlet headlessly under MicroEmulator and checks the canvas's private fields
 * through reflection. A one-time setup launches the emulator and keeps its display and current
 * canvas in static fields. Before each test, the '*' key returns the game to its opening mode.
 * Input goes only through tap, which waits for the display's event queue and for field changes,
 * and through command, which fires a soft command directly. put, play and playAndCount build moves
 * and counting on top of them; all tests share one running MIDlet and its record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the igo MIDlet on MicroEmulator with the stand-in handset and plays it through keys and
 * soft commands only. Boards are read as [column][row]. job01Start runs first, on the fresh start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class igoTest {

    /**
     * Key codes the emulated device sends for the four directions and fire. tap depends on every
     * one of them being negative, which sets them apart from digit and '*' keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static DisplayAccess display;
    static Displayable canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Runs the emulator with the given device description and loads the MIDlet through the
        // system class loader, so the canvas class is visible to reflection here.
        Headless.main(new String[] {"--device", "handset/device.xml", "--appclassloader", "system", "igo"});
        // Startup is asynchronous, so this polls until the MIDlet is registered and has set a
        // current displayable.
        waitFor(() -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = display.getCurrent();
        // The canvas fills its command array after it first appears, and labels() and command()
        // index into it. Waiting for slot 1 keeps later code from reading a null command.
        waitFor(() -> ((Command[]) field("command"))[1] != null);
    }

    @Before
    public void reset() throws Exception {
        // job18Reset shows that '*' sets gameMode back to 0 and clears the boards and counts. Each
        // test therefore starts from the same opening screen, whatever the previous test left
        // behind.
        tap('*');
    }

    static Object field(String name) throws Exception {
        // getDeclaredField only finds fields declared on the canvas's own runtime class, not on
        // its superclasses.
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int get(String name) throws Exception {
        return (Integer) field(name);
    }

    static int count(String name) throws Exception {
        // Counters are held in int arrays, and only element 0 is read.
        return ((int[]) field(name))[0];
    }

    static int board(String name, int col, int row) throws Exception {
        // Layer 0 is the live board, indexed [col][row]. In the tests, 1 and -1 are stones (black
        // moves first and is stored as 1), and 2 and -2 mark territory.
        return ((int[][][]) field(name))[0][col][row];
    }

    static String labels() throws Exception {
        Command[] command = (Command[]) field("command");
        return command[0].getLabel() + "/" + command[1].getLabel();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 2 ms for up to 5 s and returns quietly on timeout. A condition that never
        // holds shows up only as a failing assertion afterwards.
        for (long end = System.currentTimeMillis() + 5000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(2);
        }
    }

    /** Presses and releases a key, then waits until the game has acted on it. */
    static void tap(int key) throws Exception {
        // Packs the cursor into one int so a change in either coordinate is noticed. This assumes
        // y stays below 1000, which holds on a 240-pixel-wide screen.
        int cursor = get("x") * 1000 + get("y");
        display.keyPressed(key);
        display.keyReleased(key);
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially queues the runnable behind pending display events, so the latch opens only
        // once the key events above have been dispatched. The result of await is ignored; a
        // timeout simply lets the test go on.
        display.getDisplay().callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
        // The game handles fire separately. keyEvent first shows Canvas.FIRE, then returns to
        // -999, and waiting for both keeps the next step from starting before the move is applied.
        if (key == FIRE) {
            waitFor(() -> get("keyEvent") == Canvas.FIRE);
            waitFor(() -> get("keyEvent") == -999);
        } else if (key < 0) {
            // Direction keys are done once the cursor has moved. Positive keys such as digits and
            // '*' rely only on the callSerially wait above.
            waitFor(() -> get("x") * 1000 + get("y") != cursor);
        }
    }

    static void command(int i) throws Exception {
        // Calls the listener directly with the command object instead of pressing a soft key.
        // Index 0 is the left label and index 1 the right, in the order labels() joins them.
        display.commandAction(((Command[]) field("command"))[i], canvas);
    }

    static void newGame(char sizeKey) throws Exception {
        tap(sizeKey);
        command(0);
    }

    /** Moves the cursor the short way round, wrapping at the edges, and taps fire. */
    static void put(int col, int row) throws Exception {
        int n = get("size");
        // Converts the pixel cursor to a column, then takes the distance to the target modulo the
        // board size. For example, on 5 lines with margin 40 and delta 40, going from column 0 to
        // column 4 gives dx = 4 and n - dx = 1, so a single LEFT wraps around.
        int dx = Math.floorMod(col - (get("x") - get("margin")) / get("delta"), n);
        int dy = Math.floorMod(row - (get("y") - get("margin")) / get("delta"), n);
        for (int i = Math.min(dx, n - dx); i > 0; i--) {
            tap(dx <= n - dx ? RIGHT : LEFT);
        }
        // Rows work the same way, so a point is reached in at most n/2 key taps per axis.
        for (int i = Math.min(dy, n - dy); i > 0; i--) {
            tap(dy <= n - dy ? DOWN : UP);
        }
        tap(FIRE);
    }

    /** Starts a game on 5 lines and plays the moves, given as column, row pairs. */
    static void play(int... moves) throws Exception {
        newGame('5');
        // Moves alternate, starting with black. An odd-length list would read past the end.
        for (int i = 0; i < moves.length; i += 2) {
            put(moves[i], moves[i + 1]);
        }
    }

    /** Black and white pass in turn after the given moves, which opens counting. */
    static void playAndCount(int... moves) throws Exception {
        play(moves);
        // Two passes in a row switch gameMode from 1 to 2, as job10Pass checks.
        command(0);
        command(0);
    }

    static String record(String name) throws Exception {
        // Passing false makes opening fail if the store was never created. The assertion then
        // requires exactly one record, which has id 1.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        assertEquals(name, 1, rs.getNumRecords());
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        // The board and pass stores hold text. Every other store holds a single int, read
        // big-endian as ByteBuffer does by default.
        return name.equals("pass") || name.equals("BoardMap") ? new String(b) : Integer.toString(java.nio.ByteBuffer.wrap(b).getInt());
    }

    @Test
    public void job01Start() throws Exception {
        assertEquals("igoCanv", canvas.getClass().getName());
        assertEquals(240, canvas.getWidth());
        assertEquals(0, get("gameMode"));
        assertEquals(19, get("size"));
        assertEquals("1:19路盤/3:13路盤/4～9:4～9路盤", field("strBoard"));
        assertEquals("新規/再開", labels());
    }

    @Test
    public void job02ChooseBoard() throws Exception {
        tap('3');
        assertEquals(13, get("size"));
        // For size 13 the cursor starts at x 120, the middle of the 240-pixel width.
        assertEquals(120, get("x"));
        // '2' is not among the size keys listed in strBoard, so the size stays 13.
        tap('2');
        assertEquals(13, get("size"));
        tap('8');
        assertEquals(8, get("size"));
        assertEquals(28, get("delta"));
        assertEquals(106, get("x"));
        assertEquals(106, get("y"));
    }

    @Test
    public void job03NewGame() throws Exception {
        newGame('9');
        assertEquals(1, get("gameMode"));
        assertEquals("黒番です。", field("strNextMove"));
        assertEquals("黒石:0,白石:0", field("s"));
        assertEquals("1:保存,3:呼出", field("strSuspend"));
        assertEquals(0, get("moveNth"));
        assertEquals("パス/待った", labels());
    }

    @Test
    public void job04MoveCursor() throws Exception {
        newGame('5');
        tap(RIGHT);
        assertEquals(160, get("x"));
        tap(UP);
        assertEquals(80, get("y"));
        assertEquals(160, get("x"));
    }

    @Test
    public void job05PlaceStone() throws Exception {
        play(2, 2);
        assertEquals(1, board("BoardMap", 2, 2));
        // After black's stone, nextMove flips to -1. The rejected move on the occupied point then
        // leaves moveNth at 1.
        assertEquals(-1, get("nextMove"));
        put(2, 2);
        assertEquals("すでに石があります。", field("strWarning"));
        assertEquals(1, get("moveNth"));
        put(1, 2);
        assertEquals(-1, board("BoardMap", 1, 2));
        assertEquals(1, get("nextMove"));
        assertEquals(2, get("moveNth"));
    }

    @Test
    public void job06Capture() throws Exception {
        play(1, 0, 0, 0, 0, 1);
        assertEquals(0, board("BoardMap", 0, 0));
        assertEquals(1, count("hamaW"));
        assertEquals(0, count("hamaB"));
        // The score text is refreshed after the capture, so the test waits for it before
        // asserting.
        waitFor(() -> "黒石:0,白石:1".equals(field("s")));
        assertEquals("黒石:0,白石:1", field("s"));
    }

    @Test
    public void job07Ko() throws Exception {
        // White's last move at (1,1) captures the black stone at (2,1). Black retaking at once is
        // refused with a warning, and moveNth stays at 8. After an exchange elsewhere, the retake
        // at (2,1) is allowed and captures the white stone at (1,1).
        play(1, 0, 2, 0, 0, 1, 3, 1, 1, 2, 2, 2, 2, 1, 1, 1);
        assertEquals(0, board("BoardMap", 2, 1));
        put(2, 1);
        assertEquals("コウ立てしてください。", field("strWarning"));
        assertEquals(0, board("BoardMap", 2, 1));
        assertEquals(8, get("moveNth"));
        put(4, 4);
        put(0, 4);
        put(2, 1);
        assertEquals(1, board("BoardMap", 2, 1));
        assertEquals(0, board("BoardMap", 1, 1));
        assertEquals(1, count("hamaW"));
    }

    @Test
    public void job08Suicide() throws Exception {
        // Black's last move at (0,0) would have no liberties and captures nothing, so it is
        // refused. Black stays to move, and the move count stays at 4.
        play(4, 4, 1, 0, 4, 3, 0, 1, 0, 0);
        assertEquals("着手禁止点です。", field("strWarning"));
        assertEquals(0, board("BoardMap", 0, 0));
        assertEquals(1, get("nextMove"));
        assertEquals(4, get("moveNth"));
    }

    @Test
    public void job09UndoInPlay() throws Exception {
        play(1, 0, 0, 0, 0, 1, 4, 4);
        // Two undos take back white's (4,4) and black's capturing (0,1). The white stone at (0,0)
        // returns, and hamaW drops back to 0.
        command(1);
        command(1);
        assertEquals(-1, board("BoardMap", 0, 0));
        assertEquals(0, board("BoardMap", 0, 1));
        assertEquals(0, count("hamaW"));
        assertEquals(1, get("nextMove"));
        assertEquals(2, get("moveNth"));
        // The first of these undos removes white's (0,0). The second is refused, and black's first
        // stone stays on the board.
        command(1);
        command(1);
        assertEquals("待ったはできません。", field("strWarning"));
        assertEquals(1, board("BoardMap", 1, 0));
        assertEquals(1, get("moveNth"));
        assertEquals("白番です。", field("strNextMove"));
    }

    @Test
    public void job10Pass() throws Exception {
        play(2, 2);
        command(0);
        assertEquals(1, get("gameMode"));
        assertEquals(1, get("nextMove"));
        command(0);
        assertEquals(2, get("gameMode"));
        assertEquals("終局です。", field("strNextMove"));
        assertEquals("戻す/戻:対局", labels());
        // Once counting starts, the position is copied into BoardMap2, and the tests that follow
        // mark and remove stones on that copy.
        assertEquals(1, board("BoardMap2", 2, 2));
    }

    @Test
    public void job11Save() throws Exception {
        play(2, 2, 1, 1);
        tap('1');
        assertEquals("5", record("size"));
        assertEquals("FF", record("pass"));
        String boards = record("BoardMap");
        // Four 19-by-19 text layers, whatever the board size. A point sits at offset layer*361 +
        // col*19 + row, so black's (2,2) on layer 0 is at 40. The second layer, from offset 361,
        // also has black at (2,2).
        assertEquals(4 * 19 * 19, boards.length());
        assertEquals("NBN", boards.substring(2 * 19 + 1, 2 * 19 + 4));
        assertEquals('W', boards.charAt(19 + 1));
        assertEquals('B', boards.charAt(361 + 2 * 19 + 2));
        assertEquals("0", record("hamaB"));
        assertEquals("0", record("hamaW"));
        assertEquals("0", record("hama"));
        assertEquals("1", record("nextMove"));
        assertEquals("2", record("moveNth"));
        assertEquals("1", record("maxValidBoard"));
    }

    @Test
    public void job12LoadAndResume() throws Exception {
        play(2, 2);
        tap('1');
        put(1, 1);
        // '3' reloads the save made before white's (1,1). The stone vanishes, and the turn goes
        // back to white at move 1.
        tap('3');
        assertEquals(0, board("BoardMap", 1, 1));
        assertEquals(1, get("moveNth"));
        assertEquals(-1, get("nextMove"));
        tap('*');
        tap('9');
        // Resuming takes size, spacing and stones from the saved records. The 9-line choice made
        // just before is overridden.
        command(1);
        assertEquals(1, get("gameMode"));
        assertEquals(5, get("size"));
        assertEquals(40, get("delta"));
        assertEquals(1, board("BoardMap", 2, 2));
        put(0, 0);
        assertEquals(-1, board("BoardMap", 0, 0));
        assertEquals(2, get("moveNth"));
        // Without the size record, resume still enters play, but the saved stone is not restored.
        RecordStore.deleteRecordStore("size");
        tap('*');
        command(1);
        assertEquals(1, get("gameMode"));
        assertEquals(0, board("BoardMap", 2, 2));
    }

    @Test
    public void job13RemoveDeadStones() throws Exception {
        playAndCount(0, 0, 4, 4, 1, 0);
        tap('3');
        // In mode '3', a point is marked as black territory. In mode '1', entered next, a whole
        // chain is removed instead.
        put(2, 2);
        tap('1');
        assertEquals("死石除去", field("strNextMove"));
        put(2, 2);
        assertEquals("石がありません。", field("strWarning"));
        assertEquals(2, board("BoardMap2", 2, 2));
        assertEquals(0, count("hamaW2"));
        // Removing at (0,0) lifts the black chain (0,0)-(1,0) from the copy and adds 2 to hamaB2.
        // The live board keeps its stones.
        put(0, 0);
        assertEquals(0, board("BoardMap2", 0, 0));
        assertEquals(0, board("BoardMap2", 1, 0));
        assertEquals(-1, board("BoardMap2", 4, 4));
        assertEquals(2, count("hamaB2"));
        assertEquals(1, board("BoardMap", 0, 0));
    }

    @Test
    public void job14MarkTerritory() throws Exception {
        // The black wall (2,0), (1,1), (0,1) encloses (0,0) and (1,0), so the fill from (0,0)
        // marks exactly those two points. The white stones (4,3) and (3,4) seal off the single
        // point (4,4).
        playAndCount(2, 0, 4, 3, 1, 1, 3, 4, 0, 1);
        tap('3');
        put(0, 0);
        assertEquals(2, board("BoardMap2", 0, 0));
        assertEquals(2, board("BoardMap2", 1, 0));
        assertEquals(0, board("BoardMap2", 2, 2));
        assertEquals(2, count("areaB2"));
        tap('7');
        put(4, 4);
        assertEquals(-2, board("BoardMap2", 4, 4));
        assertEquals(1, count("areaW2"));
        put(3, 4);
        assertEquals("石があります。", field("strWarning"));
        assertEquals(1, count("areaW2"));
    }

    @Test
    public void job15UndoInCounting() throws Exception {
        playAndCount(0, 0, 4, 4);
        tap('1');
        put(4, 4);
        tap('3');
        put(2, 2);
        // All 25 points except the black stone at (0,0) count as black territory. The removed
        // white stone's point is empty by then.
        assertEquals(24, count("areaB2"));
        // Undo in counting steps back one action at a time, newest first. The territory goes
        // first, then the removed white stone, and a third undo is refused.
        command(0);
        assertEquals(0, count("areaB2"));
        assertEquals(0, board("BoardMap2", 2, 2));
        assertEquals(0, board("BoardMap2", 4, 4));
        assertEquals(1, count("hamaW2"));
        command(0);
        assertEquals(-1, board("BoardMap2", 4, 4));
        command(0);
        assertEquals("戻せません。", field("strWarning"));
        assertEquals(0, count("hamaW2"));
    }

    @Test
    public void job16BackToPlay() throws Exception {
        playAndCount(2, 2);
        command(1);
        assertEquals(1, get("gameMode"));
        assertEquals("パス/待った", labels());
        // Going back to play keeps the moves and gives the turn to white, the side after black's
        // last stone.
        assertEquals("白番です。", field("strNextMove"));
        put(1, 1);
        assertEquals(-1, board("BoardMap", 1, 1));
        assertEquals(1, board("BoardMap", 2, 2));
        assertEquals(2, get("moveNth"));
    }

    @Test
    public void job17Verdict() throws Exception {
        playAndCount(0, 0);
        tap('3');
        put(2, 2);
        tap('9');
        // Black owns 24 empty points, and nothing was removed, so the margin is 24.
        assertEquals("黒の24目勝ちです。", field("strNextMove"));
        assertEquals("戻す/新対局", labels());
        command(1);
        assertEquals(0, get("gameMode"));
        assertEquals("新規/再開", labels());
        assertEquals(0, board("BoardMap", 0, 0));
        assertEquals(0, count("hamaW"));
    }

    @Test
    public void job18Reset() throws Exception {
        playAndCount(0, 0, 1, 0, 0, 1);
        tap('3');
        put(2, 2);
        tap('*');
        assertEquals(0, get("gameMode"));
        assertEquals("新規/再開", labels());
        assertEquals(0, count("hamaW"));
        assertEquals(0, count("areaB2"));
        assertEquals(0, board("BoardMap", 0, 1));
        assertEquals(1, get("nextMove"));
        assertEquals(0, get("moveNth"));
        command(0);
        assertEquals("黒石:0,白石:0", field("s"));
        assertEquals("1:保存,3:呼出", field("strSuspend"));
    }

    @Test
    public void ruleCaptureOfSeveralStonesReachedFromTwoSidesCountsEachOnce() throws Exception {
        play(2, 0, 0, 0, 0, 2, 1, 0, 4, 4, 0, 1, 1, 1);
        assertEquals(0, board("BoardMap", 0, 0));
        assertEquals(0, board("BoardMap", 1, 0));
        assertEquals(0, board("BoardMap", 0, 1));
        assertEquals(3, count("hamaW"));
    }

    @Test
    public void ruleCursorWrapsAtEachEdge() throws Exception {
        newGame('4');
        // On 4 lines the spacing is 50, so the points run from 45 to 195. A second LEFT from 45
        // wraps to 195, RIGHT wraps back, and the same happens on the y axis.
        int[] expected = {45, 195, 45, 45, 195, 45};
        int[] seen = new int[6];
        int[] keys = {LEFT, LEFT, RIGHT, UP, UP, DOWN};
        for (int i = 0; i < 6; i++) {
            tap(keys[i]);
            seen[i] = get(i < 3 ? "x" : "y");
        }
        assertArrayEquals(expected, seen);
    }

    @Test
    public void ruleVerdictSubtractsLostStonesAndWhiteTerritory() throws Exception {
        playAndCount(0, 0, 4, 4);
        tap('1');
        // Removing the black stone at (0,0) moves the result one point toward white. Then removing
        // white's (4,4) evens the score. Finally, with both stones gone, all 25 empty points
        // become white territory, giving white 25.
        put(0, 0);
        tap('9');
        assertEquals("白の1目勝ちです。", field("strNextMove"));
        tap('1');
        put(4, 4);
        tap('9');
        assertEquals("持碁（引き分け）です。", field("strNextMove"));
        tap('7');
        put(2, 2);
        tap('9');
        assertEquals("白の25目勝ちです。", field("strNextMove"));
    }
}
