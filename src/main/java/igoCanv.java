/*
 * Runs a two-player Go board on a MIDP game canvas. A polling thread moves a cursor and, on the
 * fire key, places a stone after checking for captures, ko and suicide, while key presses and soft
 * commands switch between board-size selection, play and end-of-game counting. Each board is a
 * 19-by-19 int grid holding 1 for black, -1 for white and 0 for empty, plus 2 and -2 for marked
 * territory during counting; slot 0 of each stack is the live position and slots 1 to 3 hold
 * earlier ones for undo. The walks rockEnemy and rockSelf mark one connected group into a scratch
 * grid, and checkEnemy and checkSelf then look for an empty neighbour of the marked cells. suspend
 * and resume save and reload the play state as one record per record store, with ints packed by
 * putInt and getInt.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * gameMode picks the phase: 0 is size selection, 1 is play and 2 is counting; 3 and 4 appear only
 * in changeCommand and reDraw. run, keyPressed, commandAction and reDraw all branch on it and
 * share every field below.
 */
class igoCanv extends GameCanvas implements Runnable, CommandListener {

    /**
     * Set when that side passed on its last turn. A pass by the other side while the flag is set
     * ends play, and a stone placed by that side clears its own flag.
     */
    private boolean passB, passW;
    /**
     * The board is drawn as a sWidth-by-sWidth square at the top of the screen, with three status
     * rows below it.
     */
    private int sWidth = 240;
    private int sHeight = 320;
    /**
     * size is the number of lines per side, delta the pixel spacing, margin the board's pixel
     * offset and margin2 the pixel of the first line. Every layout choice keeps 2 * margin + delta
     * * size equal to 240, e.g. 2 * 6 + 12 * 19.
     */
    private int size, delta, margin, margin2, gameMode, endMode;
    private Graphics g;
    /**
     * x and y are the cursor's pixel position, always on a grid intersection; p and q are the
     * board indexes worked out from them. keyEvent is -999 when no fire press is pending, nextMove
     * is 1 for black or -1 for white, hama counts the stones removed by the latest step and area
     * the points marked by the latest territory fill.
     */
    private int x, y, p, q, keyState, keyEvent = -999, nextMove, maxValidBoard, moveNth, hama, area, intResult;
    /**
     * Stones of each colour lost to capture: slot 0 is the live count and slots 1 to 3 follow the
     * board history. In scoring, hamaW counts for black and hamaB for white.
     */
    private int[] hamaB = new int[4];
    private int[] hamaW = new int[4];
    /**
     * Indexed [slot][column][row]: the first index follows p or x, the second follows q or y.
     */
    private int[][][] BoardMap = new int[4][19][19];
    private int[] hamaB2 = new int[4];
    private int[] hamaW2 = new int[4];
    private int[] areaB2 = new int[4];
    private int[] areaW2 = new int[4];
    /**
     * Counting-phase copy of the board that also takes the territory marks 2 and -2. It has its
     * own four-slot history, and the prisoner and area arrays above follow that history.
     */
    private int[][][] BoardMap2 = new int[4][19][19];
    /**
     * color is the colour of the group being removed in counting; maxValidBoard2 counts the saved
     * counting steps, from 0 to 3.
     */
    private int color, maxValidBoard2;
    private String s, strSuspend, strCommand, strResult, strNextMove, strWarning;
    /**
     * One layer for each neighbour of the new stone: 0 is q-1, 1 is q+1, 2 is p-1 and 3 is p+1.
     * Groups reached from different sides are marked and judged apart.
     */
    private int[][][] WorkMap = new int[4][19][19];
    /**
     * Union of the layers whose group has no liberty, so a stone reached from two sides is removed
     * and counted once.
     */
    private int[][] deadRock = new int[19][19];
    /**
     * Trial position: the live board with the new stone added, then with any captured stones
     * cleared.
     */
    private int[][] tempBoardMap = new int[19][19];
    /**
     * Marks for rockSelf; a cell counts as visited when it already equals the walk's colour.
     */
    private int[][] tmp2BoardMap = new int[19][19];
    private boolean[] Enemy = new boolean[4];
    private boolean[] EnemyDead = new boolean[4];
    private boolean movable, existDeadEnemy, koh, suicideMove;
    private static Font fontS = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private String strBoard = "1:19路盤/3:13路盤/4～9:4～9路盤";
    /**
     * Both soft commands. They are replaced with new objects on every phase change, and
     * commandAction tells them apart by identity.
     */
    private Command[] command = new Command[2];

    igoCanv() {
        // Passing false keeps keyPressed called for each key press, alongside the key-state
        // polling in run.
        super(false);
        strSuspend = "1:保存,3:呼出";
        strCommand = "1:死石除去,3:黒地指定,7:白地指定,9:勝敗判定";
    }

    /**
     * Thread body that never returns: each pass acts on a fire press left by the previous pass,
     * polls the keys, redraws and flushes.
     */
    public void run() {
        gameMode = 0;
        nextMove = 1;
        maxValidBoard = -1;
        moveNth = 0;
        passB = false;
        passW = false;
        strWarning = "";
        strResult = "";
        size = 19;
        delta = 12;
        margin = 6;
        // For 19 lines margin2 is 6 + 12 / 2 = 12, so the start cursor at pixel 120 is index (120
        // - 6) / 12 = 9, the centre point.
        margin2 = margin + delta / 2;
        s = "";
        endMode = 0;
        x = sWidth / 2;
        y = sWidth / 2;
        // GameCanvas graphics draw into an off-screen buffer that only reaches the screen on
        // flushGraphics.
        g = getGraphics();
        command[0] = new Command("新規", Command.SCREEN, 0);
        command[1] = new Command("再開", Command.SCREEN, 1);
        addCommand(command[0]);
        addCommand(command[1]);
        setCommandListener(this);

        while (true) {
            // The fire press was recorded at the end of the previous pass, so it acts on the
            // cursor position current at that time.
            if (keyEvent == Canvas.FIRE) {
                // The cursor sits at margin2 + k * delta and delta / 2 is smaller than delta, so
                // the division gives k. For 19 lines x = 228 gives (228 - 6) / 12 = 18, the last
                // column.
                p = (x - margin) / delta;
                q = (y - margin) / delta;
                if (gameMode == 1) {
                    if (p != -1 && q != -1) {
                        if (BoardMap[0][p][q] == 0) {
                            movable = true;
                            for (int i = 0; i < size; i++) {
                                for (int j = 0; j < size; j++) {
                                    // The trial runs on a copy so a refused move leaves the live
                                    // board untouched.
                                    tempBoardMap[i][j] = BoardMap[0][i][j];
                                }
                            }
                            tempBoardMap[p][q] = nextMove;
                            // A neighbour is an enemy only when it holds the opposite colour;
                            // off-board sides count as no enemy.
                            if (q == 0) {
                                Enemy[0] = false;
                            } else {
                                Enemy[0] = (tempBoardMap[p][q - 1] == nextMove * -1);
                            }
                            if (q == size - 1) {
                                Enemy[1] = false;
                            } else {
                                Enemy[1] = (tempBoardMap[p][q + 1] == nextMove * -1);
                            }
                            if (p == 0) {
                                Enemy[2] = false;
                            } else {
                                Enemy[2] = (tempBoardMap[p - 1][q] == nextMove * -1);
                            }
                            if (p == size - 1) {
                                Enemy[3] = false;
                            } else {
                                Enemy[3] = (tempBoardMap[p + 1][q] == nextMove * -1);
                            }

                            // rockEnemy treats a cell that already holds the walk's colour as
                            // visited, so marks left from an earlier move would cut the new walks
                            // short.
                            for (int c = 0; c < 4; c++) {
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        WorkMap[c][i][j] = 0;
                                    }
                                }
                            }
                            // Each enemy neighbour's group is walked into its own layer. Two
                            // neighbours in the same group fill two layers with the same cells.
                            if (Enemy[0]) {
                                rockEnemy(0, -1, p, q - 1, nextMove * -1);
                            }
                            if (Enemy[1]) {
                                rockEnemy(1, -1, p, q + 1, nextMove * -1);
                            }
                            if (Enemy[2]) {
                                rockEnemy(2, -1, p - 1, q, nextMove * -1);
                            }
                            if (Enemy[3]) {
                                rockEnemy(3, -1, p + 1, q, nextMove * -1);
                            }
                            // Liberties are judged with the new stone already in tempBoardMap, so
                            // the point just played no longer counts as one.
                            for (int c = 0; c < 4; c++) {
                                if (Enemy[c]) {
                                    EnemyDead[c] = checkEnemy(c);
                                } else {
                                    EnemyDead[c] = false;
                                }
                            }
                            existDeadEnemy = false;
                            for (int i = 0; i < 4; i++) {
                                existDeadEnemy |= EnemyDead[i];
                            }
                            // For example, a white group of three touching the new stone both from
                            // the left and from above fills layers 0 and 2 with the same three
                            // stones; the union makes hama 3, not 6.
                            if (existDeadEnemy) {
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        deadRock[i][j] = 0;
                                    }
                                }
                                for (int i = 0; i < 4; i++) {
                                    if (EnemyDead[i]) {
                                        for (int j = 0; j < size; j++) {
                                            for (int k = 0; k < size; k++) {
                                                if (deadRock[j][k] == 0 && WorkMap[i][j][k] != 0) {
                                                    deadRock[j][k] = WorkMap[i][j][k];
                                                }
                                            }
                                        }
                                    }
                                }
                                hama = 0;
                                for (int j = 0; j < size; j++) {
                                    for (int k = 0; k < size; k++) {
                                        if (deadRock[j][k] != 0) {
                                            tempBoardMap[j][k] = 0;
                                            hama++;
                                        }
                                    }
                                }
                                // Slot 1 holds the board from before the opponent's last move. If
                                // the capture would bring back exactly that position, the move is
                                // refused as ko. The test runs only when maxValidBoard is at least
                                // 1.
                                if (maxValidBoard >= 1) {
                                    koh = true;
                                    for (int i = 0; i < size; i++) {
                                        for (int j = 0; j < size; j++) {
                                            if (tempBoardMap[i][j] != BoardMap[1][i][j]) {
                                                koh = false;
                                                // This break leaves only the inner loop; the outer
                                                // loop keeps going, but koh cannot turn true again.
                                                break;
                                            }
                                        }
                                    }
                                    if (koh) {
                                        movable = false;
                                        strWarning = "コウ立てしてください。";
                                    }
                                }
                            } else {
                                // With no capture, the new stone's own group is walked into a
                                // zeroed tmp2BoardMap and refused if it has no liberty. A
                                // capturing move skips this, since the removed stones leave an
                                // empty point next to the new stone.
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        tmp2BoardMap[i][j] = 0;
                                    }
                                }
                                rockSelf(-1, p, q, nextMove);
                                suicideMove = checkSelf();
                                if (suicideMove) {
                                    movable = false;
                                    strWarning = "着手禁止点です。";
                                }
                            }
                            // The committed move pushes history one slot deeper: 2 goes to 3, then
                            // 1 to 2, then 0 to 1. Counting down copies each slot before it is
                            // overwritten. The prisoner copies sit in the cell loop and repeat the
                            // same assignment for every cell.
                            if (movable) {
                                for (int i = 2; i >= 0; i--) {
                                    for (int j = 0; j < size; j++) {
                                        for (int k = 0; k < size; k++) {
                                            BoardMap[i + 1][j][k] = BoardMap[i][j][k];
                                            hamaB[i + 1] = hamaB[i];
                                            hamaW[i + 1] = hamaW[i];
                                        }
                                    }
                                }
                                // maxValidBoard is one less than the number of earlier positions
                                // kept in slots 1 to 3. It is -1 before the first move and at most 2.
                                if (maxValidBoard < 2) {
                                    maxValidBoard = maxValidBoard + 1;
                                }
                                // Without a capture only the played point differs from the live
                                // board, so one write is enough.
                                if (!existDeadEnemy) {
                                    BoardMap[0][p][q] = nextMove;
                                } else {
                                    for (int i = 0; i < size; i++) {
                                        for (int j = 0; j < size; j++) {
                                            BoardMap[0][i][j] = tempBoardMap[i][j];
                                        }
                                    }
                                    // A black move captures white stones, so its count goes to
                                    // hamaW, and a white move's goes to hamaB.
                                    if (nextMove == 1) {
                                        hamaW[0] = hamaW[0] + hama;
                                    } else {
                                        hamaB[0] = hamaB[0] + hama;
                                    }
                                }
                                // Playing a stone clears the mover's pass flag, so two passes must
                                // follow each other to end play.
                                switch (nextMove) {
                                    case 1:
                                        passB = false;
                                        break;
                                    case -1:
                                        passW = false;
                                        break;
                                }
                                nextMove = nextMove * -1;
                                strWarning = "";
                                moveNth = moveNth + 1;
                            }
                        } else {
                            strWarning = "すでに石があります。";
                        }
                    }
                }
                // Counting tools use the p and q worked out above; endMode holds the tool picked
                // with keys 1, 3 or 7.
                if (gameMode == 2) {
                    switch (endMode) {
                        case 1:
                            // Dead-stone removal: the tapped stone's whole group is taken off at
                            // once.
                            if (BoardMap2[0][p][q] == 1 || BoardMap2[0][p][q] == -1) {
                                // Each counting step is pushed into the BoardMap2 history so the
                                // first soft command can step it back.
                                for (int i = 2; i >= 0; i--) {
                                    for (int j = 0; j < size; j++) {
                                        for (int k = 0; k < size; k++) {
                                            BoardMap2[i + 1][j][k] = BoardMap2[i][j][k];
                                            hamaB2[i + 1] = hamaB2[i];
                                            hamaW2[i + 1] = hamaW2[i];
                                            areaB2[i + 1] = areaB2[i];
                                            areaW2[i + 1] = areaW2[i];
                                        }
                                    }
                                }
                                if (maxValidBoard2 < 3) {
                                    maxValidBoard2 = maxValidBoard2 + 1;
                                }
                                color = BoardMap2[0][p][q];
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        tempBoardMap[i][j] = BoardMap2[0][i][j];
                                    }
                                }
                                // tmp2BoardMap is zeroed so the walk, coloured 1 or -1, marks
                                // exactly the tapped group.
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        tmp2BoardMap[i][j] = 0;
                                    }
                                }
                                rockSelf(-1, p, q, color);
                                hama = 0;
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        if (tmp2BoardMap[i][j] != 0) {
                                            BoardMap2[0][i][j] = 0;
                                            hama = hama + 1;
                                        }
                                    }
                                }
                                // Removed black stones add to hamaB2, the count that is charged
                                // against black in the result.
                                if (color == 1) {
                                    hamaB2[0] = hamaB2[0] + hama;
                                } else {
                                    hamaW2[0] = hamaW2[0] + hama;
                                }
                                break;
                            } else {
                                strWarning = "石がありません。";
                            }
                            break;
                        case 3:
                            // Black territory: the tapped empty point's connected empty region is
                            // marked 2.
                            if (BoardMap2[0][p][q] == 0) {
                                for (int i = 2; i >= 0; i--) {
                                    for (int j = 0; j < size; j++) {
                                        for (int k = 0; k < size; k++) {
                                            BoardMap2[i + 1][j][k] = BoardMap2[i][j][k];
                                            hamaB2[i + 1] = hamaB2[i];
                                            hamaW2[i + 1] = hamaW2[i];
                                            areaB2[i + 1] = areaB2[i];
                                            areaW2[i + 1] = areaW2[i];
                                        }
                                    }
                                }
                                if (maxValidBoard2 < 3) {
                                    maxValidBoard2 = maxValidBoard2 + 1;
                                }
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        tempBoardMap[i][j] = BoardMap2[0][i][j];
                                    }
                                }
                                // The walk's colour is 0 here, so the map is filled with 9; on a
                                // zeroed map every cell would already look visited and the walk
                                // would stop at its start.
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        tmp2BoardMap[i][j] = 9;
                                    }
                                }
                                // The walk spreads only through points that are 0 in tempBoardMap,
                                // so it is bounded by stones and by points already marked 2 or -2.
                                // For example, five empty points enclosed by black stones all
                                // become 2 and add 5 to areaB2.
                                rockSelf(-1, p, q, 0);
                                area = 0;
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        if (tmp2BoardMap[i][j] == 0) {
                                            BoardMap2[0][i][j] = 2;
                                            area = area + 1;
                                        }
                                    }
                                }
                                areaB2[0] = areaB2[0] + area;
                                break;
                            } else {
                                strWarning = "石があります。";
                            }
                            break;
                        case 7:
                            // White territory works like the black case above, with mark -2 and
                            // the total kept in areaW2.
                            if (BoardMap2[0][p][q] == 0) {
                                for (int i = 2; i >= 0; i--) {
                                    for (int j = 0; j < size; j++) {
                                        for (int k = 0; k < size; k++) {
                                            BoardMap2[i + 1][j][k] = BoardMap2[i][j][k];
                                            hamaB2[i + 1] = hamaB2[i];
                                            hamaW2[i + 1] = hamaW2[i];
                                            areaB2[i + 1] = areaB2[i];
                                            areaW2[i + 1] = areaW2[i];
                                        }
                                    }
                                }
                                if (maxValidBoard2 < 3) {
                                    maxValidBoard2 = maxValidBoard2 + 1;
                                }
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        tempBoardMap[i][j] = BoardMap2[0][i][j];
                                    }
                                }
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        tmp2BoardMap[i][j] = 9;
                                    }
                                }
                                rockSelf(-1, p, q, 0);
                                area = 0;
                                for (int i = 0; i < size; i++) {
                                    for (int j = 0; j < size; j++) {
                                        if (tmp2BoardMap[i][j] == 0) {
                                            BoardMap2[0][i][j] = -2;
                                            area = area + 1;
                                        }
                                    }
                                }
                                areaW2[0] = areaW2[0] + area;
                                break;
                            } else {
                                strWarning = "石があります。";
                            }
                            break;
                    }
                }
            }

            // Clearing the pending fire first means each press is acted on once.
            keyEvent = -999;
            keyState = getKeyStates();
            // Each held direction waits 100 ms, which limits the repeat speed, then moves one grid
            // step and wraps around at the edge. For 9 lines margin2 is 24 and the last line is 24
            // * 8 + 24 = 216, so up at y = 24 jumps to 216.
            if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                try { Thread.sleep(100); } catch (Exception e) {}
                if (y > margin2) {
                    y = y - delta;
                } else {
                    y = delta * (size - 1) + margin2;
                }
            }
            if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
                try { Thread.sleep(100); } catch (Exception e) {}
                if (y < delta * (size - 1) + margin2) {
                    y = y + delta;
                } else {
                    y = margin2;
                }
            }
            if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
                try { Thread.sleep(100); } catch (Exception e) {}
                if (x > margin2) {
                    x = x - delta;
                } else {
                    x = delta * (size - 1) + margin2;
                }
            }
            if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
                try { Thread.sleep(100); } catch (Exception e) {}
                if (x < delta * (size - 1) + margin2) {
                    x = x + delta;
                } else {
                    x = margin2;
                }
            }
            // Fire is only recorded here; the move or counting step happens at the top of the next
            // pass.
            if ((keyState & GameCanvas.FIRE_PRESSED) != 0) {
                try { Thread.sleep(100); } catch (Exception e) {}
                keyEvent = Canvas.FIRE;
            }
            // reDraw also runs from the key and command handlers; flushGraphics here is what shows
            // the buffer.
            reDraw();
            flushGraphics();
            try { Thread.sleep(50); } catch (Exception e) {}
        }
    }

    /**
     * Called for each key press, apart from the polling thread, and used for menu-style digit
     * choices and the reset key.
     */
    public void keyPressed(int keyCode) {
        // A key code of 0 is ignored.
        if (keyCode == 0) {
            return;
        }
        // Star wipes both the play and the counting state and returns to size selection. It keeps
        // the current size, layout and cursor position.
        if (keyCode == '*') {
            passB = false;
            passW = false;
            strWarning = "";
            strResult = "";
            BoardMap = null;
            BoardMap = new int[4][19][19];
            hamaB = null;
            hamaB = new int[4];
            hamaW = null;
            hamaW = new int[4];
            moveNth = color = nextMove = area = hama = intResult = 0;
            maxValidBoard = maxValidBoard2 = 0;
            BoardMap2 = null;
            BoardMap2 = new int[4][19][19];
            hamaB2 = null;
            hamaB2 = new int[4];
            hamaW2 = null;
            hamaW2 = new int[4];
            areaB2 = null;
            areaB2 = new int[4];
            areaW2 = null;
            areaW2 = new int[4];
            s = strWarning = strNextMove = "";
            gameMode = 0;
            changeCommand();
            // These overwrite the zeros set above with the values a new game starts from.
            nextMove = 1;
            maxValidBoard = -1;
            moveNth = 0;
            return;
        }
        // others marks a key that picks no layout, so the layout and cursor stay as they are.
        boolean others = false;
        switch (gameMode) {
            case 0:
                switch (keyCode) {
                    case '1':
                        size = 19;
                        delta = 12;
                        margin = 6;
                        break;
                    case '3':
                        size = 13;
                        delta = 16;
                        margin = 16;
                        break;
                    case '4':
                        size = 4;
                        delta = 50;
                        margin = 20;
                        break;
                    case '5':
                        size = 5;
                        delta = 40;
                        margin = 20;
                        break;
                    case '6':
                        size = 6;
                        delta = 36;
                        margin = 12;
                        break;
                    case '7':
                        size = 7;
                        delta = 32;
                        margin = 8;
                        break;
                    case '8':
                        size = 8;
                        delta = 28;
                        margin = 8;
                        break;
                    case '9':
                        size = 9;
                        delta = 24;
                        margin = 12;
                        break;
                    default:
                        others = true;
                        break;
                }
                if (!others) {
                    margin2 = margin + delta / 2;
                    x = sWidth / 2 - ((size + 1) % 2) * (delta / 2);
                    y = sWidth / 2 - ((size + 1) % 2) * (delta / 2);
                }
                break;
            case 1:
                // During play, 1 saves the game and 3 loads the saved one.
                switch (keyCode) {
                    case '1':
                        suspend();
                        break;
                    case '3':
                        resume();
                        break;
                }
                break;
            case 2:
                // In counting, the digit picks the tool that the fire handler applies; 9 instead
                // shows the result at once.
                switch (keyCode) {
                    case '1':
                        endMode = 1;
                        strNextMove = "死石除去";
                        changeCommand();
                        break;
                    case '3':
                        endMode = 3;
                        strNextMove = "黒地指定";
                        changeCommand();
                        break;
                    case '7':
                        endMode = 7;
                        strNextMove = "白地指定";
                        changeCommand();
                        break;
                    case '9':
                        endMode = 9;
                        strNextMove = "勝敗判定";
                        changeCommand();
                        // Each side scores its territory plus the opponent's lost stones, with no
                        // other term. For example, areaB2 30, hamaW2 4, areaW2 28 and hamaB2 5
                        // give 34 - 33 = 1, a one-point black win.
                        intResult = areaB2[0] - areaW2[0] - hamaB2[0] + hamaW2[0];
                        if (intResult > 0) {
                            strResult = new StringBuffer("黒の").append(intResult).append("目勝ちです。").toString();
                        } else if (intResult < 0) {
                            strResult = new StringBuffer("白の").append(-intResult).append("目勝ちです。").toString();
                        } else {
                            strResult = "持碁（引き分け）です。";
                        }
                        break;
                }
                break;
        }
        // This only draws into the buffer; the run loop's flush puts it on screen.
        reDraw();
    }

    /**
     * Soft-command handler. In size selection either command starts play; in play they are pass
     * and undo; in counting they are step-back and leave-counting.
     */
    public void commandAction(Command cmd, Displayable c) {
        if (gameMode == 0) {
            // A new game resets the turn and history counters and centres the cursor; it does not
            // touch the BoardMap contents.
            if (cmd == command[0]) {
                nextMove = 1;
                maxValidBoard = -1;
                moveNth = 0;
                passB = false;
                passW = false;
                x = sWidth / 2 - ((size + 1) % 2) * (delta / 2);
                y = sWidth / 2 - ((size + 1) % 2) * (delta / 2);
            }
            if (cmd == command[1]) {
                resume();
            }
            strWarning = "";
            strResult = "";
            gameMode = 1;
            // changeCommand has just replaced command[0] and command[1] with new objects, so in
            // the switch below cmd matches neither, and the same press is not also taken as a pass
            // or undo.
            changeCommand();
        }
        switch (gameMode) {
            case 1:
                if (cmd == command[0]) {
                    // A pass while the opponent's flag is set ends play. For example, if black has
                    // passed, nextMove is -1, and a white pass now enters counting.
                    if (passB && nextMove == -1 || passW && nextMove == 1) {
                        gameMode = 2;
                        endMode = 0;
                        strNextMove = "終局です。";
                        // Counting works on a copy, so leaving it returns to the live board as it
                        // was.
                        for (int j = 0; j < size; j++) {
                            for (int k = 0; k < size; k++) {
                                BoardMap2[0][j][k] = BoardMap[0][j][k];
                            }
                        }
                        hamaB2[0] = hamaB[0];
                        hamaW2[0] = hamaW[0];
                        areaB2[0] = 0;
                        areaW2[0] = 0;
                        maxValidBoard2 = 0;
                        changeCommand();
                    } else {
                        // A single pass sets the mover's flag, clears the other and hands over the
                        // turn. It pushes no history and leaves moveNth as it is.
                        switch (nextMove) {
                            case 1:
                                passB = true;
                                passW = false;
                                break;
                            case -1:
                                passW = true;
                                passB = false;
                                break;
                        }
                        nextMove = nextMove * -1;
                    }
                }
                if (cmd == command[1]) {
                    // Undo is refused when no earlier board remains (maxValidBoard below 0).
                    if (maxValidBoard < 0) {
                        strWarning = "待ったはできません。";
                    } else {
                        // Slots move up one: slot i takes slot i + 1, for at most moveNth slots.
                        // For example, after two moves (maxValidBoard 1, moveNth 2), slots 0 and 1
                        // take the old slots 1 and 2, and slot 3 keeps its contents.
                        for (int i = 0; i < 3 && i < moveNth; i++) {
                            for (int j = 0; j < size; j++) {
                                for (int k = 0; k < size; k++) {
                                    BoardMap[i][j][k] = BoardMap[i + 1][j][k];
                                    hamaB[i] = hamaB[i + 1];
                                    hamaW[i] = hamaW[i + 1];
                                }
                            }
                        }
                        // Undo hands the turn back and lowers both counters, so a second undo
                        // after two moves leaves maxValidBoard at -1 and later undos are refused.
                        maxValidBoard = maxValidBoard - 1;
                        nextMove = nextMove * -1;
                        moveNth = moveNth - 1;
                    }
                }
                break;
            case 2:
                if (cmd == command[0]) {
                    // Counting-phase undo needs one earlier level, and shifts slots 1 to 3 down.
                    if (maxValidBoard2 <= 0) {
                        strWarning = "戻せません。";
                    } else {
                        // All three moves run each time; slot 3 keeps its old contents.
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j < size; j++) {
                                for (int k = 0; k < size; k++) {
                                    BoardMap2[i][j][k] = BoardMap2[i + 1][j][k];
                                    hamaB2[i] = hamaB2[i + 1];
                                    hamaW2[i] = hamaW2[i + 1];
                                    areaB2[i] = areaB2[i + 1];
                                    areaW2[i] = areaW2[i + 1];
                                }
                            }
                        }
                        maxValidBoard2 = maxValidBoard2 - 1;
                    }
                }
                if (cmd == command[1]) {
                    // Back to play: the ending pass left nextMove on the side that passed, so
                    // flipping it gives the turn to the other side. The pass flags are left as
                    // they were.
                    if (endMode != 9) {
                        gameMode = 1;
                        nextMove *= -1;
                        changeCommand();
                    } else {
                        // After a result is shown, this command starts over: it clears the full
                        // 19-by-19 live board and the live counts and returns to size selection.
                        gameMode = 0;
                        nextMove = 1;
                        maxValidBoard = -1;
                        passB = false;
                        passW = false;
                        strWarning = "";
                        for (int i = 0; i < 19; i++) {
                            for (int j = 0; j < 19; j++) {
                                BoardMap[0][i][j] = 0;
                            }
                        }
                        hamaB[0] = 0;
                        hamaW[0] = 0;
                        areaB2[0] = 0;
                        areaW2[0] = 0;
                        strResult = "";
                        endMode = 0;
                        x = sWidth / 2;
                        y = sWidth / 2;
                        changeCommand();
                    }
                }
                break;
        }
        reDraw();
        repaint();
        // Asks the VM to collect garbage after the command.
        System.gc();
        return;
    }

    // layer is the WorkMap layer, the Enemy direction the walk started from. step is the direction
    // that reached this point (-1 at the start), so the walk never turns straight back.
    public void rockEnemy(int layer, int step, int px, int py, int color) {
        // Depth-first fill: marks this cell, then recurses into each in-board neighbour that holds
        // color in tempBoardMap and is not yet marked in the layer. The visited test alone ends
        // the walk; step only skips the cell it came from. Recursion depth can reach the group's
        // size.
        WorkMap[layer][px][py] = color;
        if (step != 1 && py != 0) {
            if (tempBoardMap[px][py - 1] == color && WorkMap[layer][px][py - 1] != color) {
                rockEnemy(layer, 0, px, py - 1, color);
            }
        }
        if (step != 0 && py != size - 1) {
            if (tempBoardMap[px][py + 1] == color && WorkMap[layer][px][py + 1] != color) {
                rockEnemy(layer, 1, px, py + 1, color);
            }
        }
        if (step != 3 && px != 0) {
            if (tempBoardMap[px - 1][py] == color && WorkMap[layer][px - 1][py] != color) {
                rockEnemy(layer, 2, px - 1, py, color);
            }
        }
        if (step != 2 && px != size - 1) {
            if (tempBoardMap[px + 1][py] == color && WorkMap[layer][px + 1][py] != color) {
                rockEnemy(layer, 3, px + 1, py, color);
            }
        }
        return;
    }

    /**
     * Reports whether the group marked in this layer has no liberty. Any marked cell with an empty
     * in-board neighbour in tempBoardMap returns false at once; only a full scan with none gives
     * true, meaning captured.
     */
    public boolean checkEnemy(int layer) {
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (WorkMap[layer][i][j] != 0) {
                    if (j > 0 && tempBoardMap[i][j - 1] == 0) {
                        return false;
                    }
                    if (j < size - 1 && tempBoardMap[i][j + 1] == 0) {
                        return false;
                    }
                    if (i > 0 && tempBoardMap[i - 1][j] == 0) {
                        return false;
                    }
                    if (i < size - 1 && tempBoardMap[i + 1][j] == 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // step is the direction that reached this point (-1 at the start), as in rockEnemy
    public void rockSelf(int step, int px, int py, int color) {
        // Same walk as rockEnemy, into tmp2BoardMap. Cells must differ from color before the walk:
        // zeroed for a stone group, 9 for an empty-region walk with color 0.
        tmp2BoardMap[px][py] = color;
        if (step != 1 && py != 0) {
            if (tempBoardMap[px][py - 1] == color && tmp2BoardMap[px][py - 1] != color) {
                rockSelf(0, px, py - 1, color);
            }
        }
        if (step != 0 && py != size - 1) {
            if (tempBoardMap[px][py + 1] == color && tmp2BoardMap[px][py + 1] != color) {
                rockSelf(1, px, py + 1, color);
            }
        }
        if (step != 3 && px != 0) {
            if (tempBoardMap[px - 1][py] == color && tmp2BoardMap[px - 1][py] != color) {
                rockSelf(2, px - 1, py, color);
            }
        }
        if (step != 2 && px != size - 1) {
            if (tempBoardMap[px + 1][py] == color && tmp2BoardMap[px + 1][py] != color) {
                rockSelf(3, px + 1, py, color);
            }
        }
        return;
    }

    /**
     * Same liberty test as checkEnemy, over the cells set non-zero in tmp2BoardMap. It only makes
     * sense after a walk with colour 1 or -1 on a zeroed map.
     */
    public boolean checkSelf() {
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (tmp2BoardMap[i][j] != 0) {
                    if (j > 0 && tempBoardMap[i][j - 1] == 0) {
                        return false;
                    }
                    if (j < size - 1 && tempBoardMap[i][j + 1] == 0) {
                        return false;
                    }
                    if (i > 0 && tempBoardMap[i - 1][j] == 0) {
                        return false;
                    }
                    if (i < size - 1 && tempBoardMap[i + 1][j] == 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Swaps both soft commands for new ones labelled for the current gameMode, and in counting
     * also for whether the result is shown. New objects keep commandAction's identity checks tied
     * to the current phase.
     */
    public void changeCommand() {
        removeCommand(command[0]);
        removeCommand(command[1]);
        switch (gameMode) {
            case 0:
                command[0] = new Command("新規", Command.SCREEN, 0);
                command[1] = new Command("再開", Command.SCREEN, 1);
                break;
            case 1:
                command[0] = new Command("パス", Command.SCREEN, 0);
                command[1] = new Command("待った", Command.SCREEN, 1);
                break;
            case 2:
                command[0] = new Command("戻す", Command.SCREEN, 0);
                if (endMode != 9) {
                    command[1] = new Command("戻:対局", Command.SCREEN, 1);
                } else {
                    command[1] = new Command("新対局", Command.SCREEN, 1);
                }
                break;
            case 3:
                command[0] = new Command("前頁", Command.SCREEN, 0);
                command[1] = new Command("次頁", Command.SCREEN, 1);
                break;
            case 4:
                command[0] = new Command("待った", Command.SCREEN, 0);
                command[1] = new Command("移:対局", Command.SCREEN, 1);
                break;
        }
        addCommand(command[0]);
        addCommand(command[1]);
        setCommandListener(this);
    }

    public void reDraw() {
        int p, q;
        // The local p and q here are pixels and hide the board-index fields.
        g.setFont(fontS);
        g.setColor(255, 255, 255);
        // Clears the top square before the board is painted over it.
        g.fillRect(0, 0, sWidth, sWidth);
        g.setColor(230, 205, 80);
        // With the size table this rectangle fills the square between the margins.
        g.fillRect(margin, margin, delta * size, delta * size);
        g.setColor(0, 0, 0);
        // Each line runs from margin2 to delta * (size - 1) + margin2, the same range the cursor
        // keys move in.
        for (int i = 0; i < size; i++) {
            g.drawLine(margin2, delta * i + margin2, delta * (size - 1) + margin2, delta * i + margin2);
            g.drawLine(delta * i + margin2, margin2, delta * i + margin2, delta * (size - 1) + margin2);
        }
        // Star points are drawn at grid indexes 3, 9 and 15 on each axis; for 19 lines these are
        // the pixels 48, 120 and 192.
        if (size >= 13) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    g.fillArc(delta * (3 + 6 * k) + margin2 - 2, delta * (3 + 6 * j) + margin2 - 2, 5, 5, 0, 360);
                }
            }
        }
        if (size <= 13 && size % 2 == 1) {
            g.fillArc(sWidth / 2 - 2, sWidth / 2 - 2, 5, 5, 0, 360);
        }
        for (int j = 0; j < size; j++) {
            for (int k = 0; k < size; k++) {
                // p and q here are local pixel positions, apart from the FIRE handler's board
                // indexes. Cells are read as [k][j], column first.
                p = k * delta + margin;
                q = j * delta + margin;
                if (gameMode == 1 || gameMode == 4) {
                    // Stones fill the delta-square cell around the intersection: white as a white
                    // disc with a black outline, black as a filled disc.
                    switch (BoardMap[0][k][j]) {
                        case -1:
                            g.setColor(255, 255, 255);
                            g.fillArc(p, q, delta, delta, 0, 360);
                            g.setColor(0, 0, 0);
                            g.drawArc(p, q, delta, delta, 0, 360);
                            break;
                        case 1:
                            g.setColor(0, 0, 0);
                            g.fillArc(p, q, delta, delta, 0, 360);
                            break;
                    }
                }
                if (gameMode == 2) {
                    switch (BoardMap2[0][k][j]) {
                        // Territory marks are 7-by-7 squares centred in the cell: white with a
                        // black outline for -2, solid black for 2.
                        case -2:
                            g.setColor(255, 255, 255);
                            g.fillRect(p + delta / 2 - 3, q + delta / 2 - 3, 7, 7);
                            g.setColor(0, 0, 0);
                            g.drawRect(p + delta / 2 - 3, q + delta / 2 - 3, 7, 7);
                            break;
                        case -1:
                            g.setColor(255, 255, 255);
                            g.fillArc(p, q, delta, delta, 0, 360);
                            g.setColor(0, 0, 0);
                            g.drawArc(p, q, delta, delta, 0, 360);
                            break;
                        case 1:
                            g.setColor(0, 0, 0);
                            g.fillArc(p, q, delta, delta, 0, 360);
                            break;
                        case 2:
                            g.setColor(0, 0, 0);
                            g.fillRect(p + delta / 2 - 3, q + delta / 2 - 3, 7, 7);
                            break;
                    }
                }
            }
        }
        // The cursor is a small green dot centred on x and y.
        if (gameMode > 0 && moveNth >= 0) {
            g.setColor(128, 255, 128);
            g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
        }
        g.setColor(255, 255, 255);
        // Clears the status area below the board.
        g.fillRect(0, sWidth, sWidth + 36, sWidth);
        g.setColor(0, 0, 0);
        // The first status row shows the lost-stone counts of the live board or of the counting
        // copy. In size selection s keeps its last text.
        if (gameMode == 1 || gameMode == 4) {
            s = new StringBuffer("黒石:").append(hamaB[0]).append(",白石:").append(hamaW[0]).toString();
        }
        if (gameMode == 2) {
            s = new StringBuffer("黒石:").append(hamaB2[0]).append(",白石:").append(hamaW2[0]).toString();
        }
        g.drawString(s, 0, sWidth + 12, Graphics.TOP | Graphics.LEFT);
        switch (gameMode) {
            case 0:
                g.setColor(0, 0, 255);
                g.drawString(strBoard, 0, sWidth + 24, Graphics.TOP | Graphics.LEFT);
                strNextMove = "";
                break;
            case 1:
            case 4:
                g.setColor(255, 0, 0);
                g.drawString(strWarning, 60, sWidth, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 128, 0);
                switch (nextMove) {
                    case -1:
                        strNextMove = "白番です。";
                        break;
                    case 1:
                        strNextMove = "黒番です。";
                        break;
                }
                // In play the third row shows the save and load keys and the move count.
                g.drawString(new StringBuffer(strSuspend).append(" ～第").append(moveNth).append("手").toString(), 0, sWidth + 24, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setColor(0, 0, 0);
                s = new StringBuffer("黒地:").append(areaB2[0]).append(",白地:").append(areaW2[0]).toString();
                g.drawString(s, sWidth / 2, sWidth + 12, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 0, 255);
                g.drawString(strCommand, 0, sWidth + 24, Graphics.TOP | Graphics.LEFT);
                // Once the result is asked for, the warning is hidden and the result takes the top
                // status row.
                if (endMode != 9) {
                    g.setColor(255, 0, 0);
                    g.drawString(strWarning, 60, sWidth, Graphics.TOP | Graphics.LEFT);
                } else {
                    strNextMove = strResult;
                }
                break;
        }
        g.setColor(0, 0, 0);
        // The top row is drawn last, over the warning that starts at x = 60 on the same row.
        g.drawString(strNextMove, 0, sWidth, Graphics.TOP | Graphics.LEFT);
        return;
    }

    /**
     * Saves the play state, one value per record store. Each store is deleted and created again so
     * the single record added gets id 1, the id resume reads. Any RecordStoreException is ignored
     * and the next value is still written.
     */
    public void suspend() {
        RecordStore rs = null;
        byte[] b;
        int n;
        String strName;
        strName = "size";

        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = new byte[4];
            // putInt always returns 4, used as the record length.
            n = putInt(size, b, 0);
            rs.addRecord(b, 0, n);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }
        strName = "pass";
        // Two characters, black's flag then white's, each T or F.
        String s = new StringBuffer().append(passB ? "T" : "F").append(passW ? "T" : "F").toString();

        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = s.getBytes();
            n = b.length;
            rs.addRecord(b, 0, n);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }

        // One character per cell for all four slots over the full 19-by-19 grid, whatever the
        // current size: 4 * 19 * 19 = 1444 characters, in slot, column, row order.
        strName = "BoardMap";
        s = "";
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 19; j++) {
                for (int k = 0; k < 19; k++) {
                    switch (BoardMap[i][j][k]) {
                        case -1:
                            s = new StringBuffer(s).append("W").toString();
                            break;
                        case 1:
                            s = new StringBuffer(s).append("B").toString();
                            break;
                        case 0:
                            s = new StringBuffer(s).append("N").toString();
                            break;
                        default:
                            s = new StringBuffer(s).append("X").toString();
                            break;
                    }
                }
            }

        }
        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = s.getBytes();
            n = b.length;
            rs.addRecord(b, 0, n);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }
        strName = "hamaB";
        // The four history slots go at byte offsets 0, 4, 8 and 12.
        b = new byte[16];

        for (int i = 0; i < 4; i++) {
            putInt(hamaB[i], b, i * 4);
        }
        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }
        strName = "hamaW";
        b = new byte[16];

        for (int i = 0; i < 4; i++) {
            n = putInt(hamaW[i], b, i * 4);
        }
        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }
        strName = "hama";
        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = new byte[4];
            n = putInt(hama, b, 0);
            rs.addRecord(b, 0, n);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }
        strName = "nextMove";

        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = new byte[4];
            // White to move is -1, stored as the four bytes FF FF FF FF.
            n = putInt(nextMove, b, 0);
            rs.addRecord(b, 0, n);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }
        strName = "moveNth";
        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = new byte[4];
            n = putInt(moveNth, b, 0);
            rs.addRecord(b, 0, n);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }
        strName = "maxValidBoard";
        try {
            RecordStore.deleteRecordStore(strName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException ee) {
        }
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = new byte[4];
            n = putInt(maxValidBoard, b, 0);
            rs.addRecord(b, 0, n);
            rs.closeRecordStore();
        } catch (RecordStoreException eee) {
        }
        return;
    }

    /**
     * Reads the stores that suspend writes, in the same order, into the play state. It sets
     * neither gameMode nor any counting field; commandAction sets play mode after it.
     */
    public void resume() {
        int i;
        RecordStore rs = null;
        byte[] b = null;
        String strName, s = null;

        strName = "size";
        try {
            // With create set, a missing store is created empty, so getRecord(1) throws and the
            // method returns at once.
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // Nothing saved: everything stays as it is.
            return;
        }
        size = getInt(b, 0);

        strName = "pass";
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        // The first character is black's pass flag, the second white's; any other character leaves
        // that flag as it was.
        s = new String(b);
        if (s.substring(0, 1).equals("T")) {
            passB = true;
        } else if (s.substring(0, 1).equals("F")) {
            passB = false;
        }
        if (s.substring(1, 2).equals("T")) {
            passW = true;
        } else if (s.substring(1, 2).equals("F")) {
            passW = false;
        }

        strName = "BoardMap";
        s = "";
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        s = new String(b);
        for (int k = 0; k < 4; k++) {
            for (int m = 0; m < 19; m++) {
                for (int n = 0; n < 19; n++) {
                    // For example, slot 1, column 2, row 3 is 361 + 38 + 3 = 402. Characters other
                    // than B and W load as empty.
                    i = k * 19 * 19 + m * 19 + n;
                    if (s.substring(i, i + 1).equals("B")) {
                        BoardMap[k][m][n] = 1;
                    } else if (s.substring(i, i + 1).equals("W")) {
                        BoardMap[k][m][n] = -1;
                    } else {
                        BoardMap[k][m][n] = 0;
                    }
                }
            }
        }

        strName = "hamaB";
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        // Four big-endian ints, one per history slot, as suspend wrote them.
        for (int k = 0; k < 4; k++) {
            hamaB[k] = getInt(b, k * 4);
        }

        strName = "hamaW";
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        for (int k = 0; k < 4; k++) {
            hamaW[k] = getInt(b, k * 4);
        }
        strName = "hama";
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        hama = getInt(b, 0);

        strName = "nextMove";
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        nextMove = getInt(b, 0);
        strName = "moveNth";
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        moveNth = getInt(b, 0);

        // The same layouts as the size keys in keyPressed; a size not listed keeps the current
        // delta and margin.
        switch (size) {
            case 4:
                delta = 50;
                margin = 20;
                break;
            case 5:
                delta = 40;
                margin = 20;
                break;
            case 6:
                delta = 36;
                margin = 12;
                break;
            case 7:
                delta = 32;
                margin = 8;
                break;
            case 8:
                delta = 28;
                margin = 8;
                break;
            case 9:
                delta = 24;
                margin = 12;
                break;
            case 13:
                delta = 16;
                margin = 16;
                break;
            case 19:
                delta = 12;
                margin = 6;
                break;
        }
        margin2 = margin + delta / 2;
        // Centres the cursor as the size keys do, so the saved cursor position is not needed.
        x = sWidth / 2 - ((size + 1) % 2) * (delta / 2);
        y = sWidth / 2 - ((size + 1) % 2) * (delta / 2);
        strName = "maxValidBoard";
        try {
            rs = RecordStore.openRecordStore(strName, true);
            b = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        maxValidBoard = getInt(b, 0);
        reDraw();
    }

  /**
   * Writes value big-endian into bs[ss] to bs[ss + 3] and returns 4, the byte count. For example,
   * 300 becomes 0, 0, 1, 44.
   */
  static     int putInt(int value, byte[] bs, int ss){
    bs[ss++] = (byte)((value >> 24) & 0xff);
    bs[ss++] = (byte)((value >> 16) & 0xff);
    bs[ss++] = (byte)((value >> 8) & 0xff);
    bs[ss++] = (byte)((value) & 0xff);
    return 4;
  }
	
  /**
   * Reads four big-endian bytes from bs[ss]. The & 0xff keeps a byte of 128 or more from
   * sign-extending into the higher bits, and four shifts fill all 32 bits, so FF FF FF FF reads
   * back as -1.
   */
  static      int getInt( byte[] bs, int ss) {
    int value = 0;
    value = (value << 8) | (bs[ss++] & 0xff);
    value = (value << 8) | (bs[ss++] & 0xff);
    value = (value << 8) | (bs[ss++] & 0xff);
    value = (value << 8) | (bs[ss++] & 0xff);
    return(value);
  }

}
