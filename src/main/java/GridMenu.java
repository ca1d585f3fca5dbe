/**
 * Keeps a grid of int cells, each -1 until filled by fillSequential (row-major 0, 1, 2...) or by
 * append, plus a cursor that handleInput moves on KeyInput presses. Mode 0 clamps rows and carries
 * column moves across row ends. Mode 1 wraps columns within a row and sets GameWorld.inputMode to
 * 3, then 4. Mode 2 wraps rows. A move returns -3, and masks 20608 and 40960 override the result
 * with -1 and -2. getIndex is column-major: with 3 rows, row 1, column 2 gives 2*3+1 = 7. A
 * non-positive init size makes getIndex, getCurrent and getCell return -1.
 */
public final class GridMenu {
    private int[][] cells;

    private int rows;
    private int cols;
    private int curRow;
    private int curCol;
    private byte appendRow = 0;
    /**
     * appendCol starts at -1 so that the first append lands at (0,0).
     */
    private byte appendCol = -1;

    private boolean empty;

    public final void init(int rowCount, int colCount) {
        if (rowCount <= 0 || colCount <= 0) {
            this.empty = true;
            return;
        }

        this.cells = new int[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                this.cells[i][j] = -1;
            }
        }

        this.empty = false;
        this.rows = rowCount;
        this.cols = colCount;
        this.curRow = 0;
        this.curCol = 0;
        this.appendRow = 0;
        this.appendCol = -1;
    }

    public final void fillSequential() {
        if (this.empty) {
            return;
        }
        int val = 0;
        for (int i = 0; i < this.rows; i++) {
            for (int j = 0; j < this.cols; j++) {
                this.cells[i][j] = val;
                val++;
            }
        }
    }

    public final int handleInput(int mode) {
        int result = 0;
        switch (mode) {
            case 0: {
                if (KeyInput.isPressed(1 << 0)) {
                    KeyInput.reset();
                    this.curRow--;

                    if (this.curRow < 0) {
                        this.curRow = 0;
                    }
                    result = -3;
                } else if (KeyInput.isPressed(1 << 1)) {
                    KeyInput.reset();
                    this.curRow++;

                    if (this.curRow >= this.rows) {
                        this.curRow = (this.rows - 1);
                    }

                    result = -3;
                } else if (!KeyInput.isPressed(1 << 2)) {
                    if(!KeyInput.isPressed(1 << 3)) {
                        break;
                    }
                    KeyInput.reset();
                    this.curCol++;
                    if(this.curCol >= this.cols) {
                        this.curRow++;
                        if(this.curRow >= this.rows) {
                            this.curRow = (this.rows - 1);
                        }
                        this.curCol = 0;
                    }
                    result = -3;
                } else {
                    KeyInput.reset();
                    this.curCol--;
                    if (this.curCol < 0) {
                        this.curRow--;
                        if (this.curRow < 0) {
                            this.curRow = 0;
                        }
                        this.curCol = (this.cols - 1);
                    }
                    result = -3;
                }
                break;
            }
            case 1: {
                GameWorld.inputMode = 3;
                if(KeyInput.isPressed(1 << 2)) {
                    KeyInput.reset();

                    this.curCol--;
                    if (this.curCol < 0) {
                        this.curCol = (this.cols - 1);
                    }
                    result = -3;
                } else {
                    if(KeyInput.isPressed(1 << 3)) {
                        KeyInput.reset();
                        this.curCol++;
                        if(this.curCol >= this.cols) {
                            this.curCol = 0;
                        }
                        result = -3;
                    }
                }
                GameWorld.inputMode = 4;
                break;
            }
            case 2: {
                if(KeyInput.isPressed(1 << 0)) {
                    KeyInput.reset();
                    this.curRow--;
                    if(this.curRow < 0) {
                        this.curRow = (this.rows-1);
                    }
                    result = -3;
                } else {
                    if(KeyInput.isPressed(1 << 1)) {
                        KeyInput.reset();
                        this.curRow++;
                        if(this.curRow >= this.rows) {
                            this.curRow = 0;
                        }
                        result = -3;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if(KeyInput.isPressed(20608)) {
            KeyInput.reset();
            result = -1;
        }

        if(KeyInput.isPressed(40960)) {
            KeyInput.reset();
            result = -2;
        }

        return result;
    }

    public final int getIndex() {
        if(this.empty) {
            return -1;
        } else {
            return this.curCol * this.rows + this.curRow;
        }
    }

    public final int getCurrent() {
        if (this.empty) {
            return -1;
        } else {
            return this.cells[this.curRow][this.curCol];
        }
    }

    public final int getCell(int row, int col) {
        if (this.empty) {
            return -1;
        } else {
            return this.cells[row][col];
        }
    }

    public final boolean append(int value) {
        this.appendCol++;

        if(this.appendCol >= this.cols) {
            this.appendCol = 0;

            this.appendRow++;
            // When the grid is full, append returns false and keeps appendRow on the last row.
            // appendCol is already 0 at that point, so the next call writes to (last row, 1).
            if(this.appendRow >= this.rows) {
                this.appendRow = ((byte)(this.rows - 1));
                return false;
            }
        }

        this.cells[this.appendRow][this.appendCol] = value;
        return true;
    }

    public final int getRow() {
        return this.curRow;
    }

    public final int getCol() {
        return this.curCol;
    }
}
