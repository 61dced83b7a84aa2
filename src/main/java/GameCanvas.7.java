import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private int[] intData;
    public static Image logoImage2;
    private Image tempImage;
    public static Image mapBuffer;
    public static Image logoImage;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public byte[][] collisionMap;
    public byte[][] overlayMap;
    public Image backBuffer;
    public static int cameraX;
    public static int cameraY;
    public int mapColumns;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int speedX;
    public int speedY;
    public int jumpCount;
    public int gemCount;
    public boolean fullRedraw;

    // Shifts the tile buffer by one tile when the camera moves and redraws only the exposed row/column.
    public void updateScroll() {
        if (this.fullRedraw) {
            this.redrawAll();
            this.fullRedraw = false;
            return;
        }

        // Arithmetic shift floors toward negative infinity, so cameraX = -37 gives tile 2 and
        // cameraX = 5 gives tile -1. Tile indices can be negative, which is why every map access
        // below is bounds-checked.
        var cameraX = -GameCanvas.cameraX >> 4;
        var cameraY = -GameCanvas.cameraY >> 4;
        // The buffer spans speedX + 1 columns and speedY + 1 rows. i2 and i3 are the last column
        // and last row held in it, which are the cells exposed when the camera moves right or
        // down.
        var screenTileW = this.speedX + 1;
        var screenTileH = this.speedY + 1;

        // jumpCount and gemCount hold the tile column and row the buffer was last built for.
        // Movement within a tile changes nothing here; paintBuffer covers it with its pixel
        // offset.
        if (this.jumpCount != cameraX || gemCount != cameraY) {
            final var i2 = (cameraX + screenTileW) - 1;
            final var i3 = (cameraY + screenTileH) - 1;

            int spareA = 0;
            int spareB = 0;
            int spareC = 0;

            // Number of 16-pixel tiles per row in the tile sheet
            var backBufferTiles = (this.backBuffer.getWidth() >> 4);

            // Reset the clip to the whole buffer first, because the previous call may have left it
            // clipped to a single cell, which would hide the strip copies.
            GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.mapBuffer.getWidth(), GameCanvas.mapBuffer.getHeight());

            // Every branch shifts the buffer by exactly one tile. The buffer stays in step only if
            // the camera tile changes by at most one per call; bigger jumps need fullRedraw.
            if (this.jumpCount != cameraX && gemCount != cameraY) {
                // Black is what empty cells and cells outside the map show. The single-axis
                // branches below reuse whatever colour is current, and this method sets it only
                // here.
                screenGraphics.setColor(0x000000);
                backGraphics.setColor(0x000000);

                if (this.jumpCount > cameraX && gemCount > cameraY) {
                    // Each row moves down one tile, so rows are copied bottom-up. Each source row
                    // is then read before the row above lands on it; row speedY is dropped.
                    for (int i4 = this.speedY - 1; i4 >= 0; i4--) {
                        // Clear the strip first so any part that the offset copy leaves uncovered
                        // stays black instead of holding the previous row.
                        GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.logoImage.getWidth(), GameCanvas.logoImage.getHeight());
                        GameCanvas.backGraphics.drawImage(GameCanvas.mapBuffer, 0, (-i4) * this.tileHeight, 0);
                        // Positions here are in tileWidth/tileHeight, but cell positions elsewhere
                        // use << 4. The two only agree while both tile sizes are 16.
                        GameCanvas.screenGraphics.drawImage(GameCanvas.logoImage, this.tileWidth, (i4 + 1) * this.tileHeight, 0);
                    }
                    // Repaint the newly exposed left column over its full height, skipping cells
                    // outside the map.
                    if (cameraX >= 0 && cameraX < this.mapColumns) {
                        for (int i7 = cameraY; i7 < cameraY + screenTileH; i7++) {
                            if (i7 >= 0 && i7 < this.mapRows) {
                                int i8 = (i7 - cameraY) << 4;
                                // The clip confines the whole-sheet drawImage to one cell, and the
                                // fill erases stale content before the tile is drawn.
                                GameCanvas.screenGraphics.setClip(0, i8, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(0, i8, this.tileWidth, this.tileHeight);
                                // The sign of a map byte does not affect drawing: -n and n give
                                // the same tile, and 0 means nothing is drawn.
                                int abs = Math.abs(collisionMap[cameraX][i7]);
                                if (abs != 0) {
                                    // Value n selects sheet tile n-1, with column (n-1) %
                                    // tiles-per-row and row (n-1) / tiles-per-row. For example,
                                    // with a 128 px wide sheet (8 per row), n = 11 gives column 2,
                                    // row 1, so the sheet is drawn at (-32, i8 - 16). A sheet
                                    // narrower than 16 px makes tiles-per-row 0, and any nonzero
                                    // cell then throws ArithmeticException.
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, -(((abs - 1) % backBufferTiles) << 4), i8 - (((abs - 1) / backBufferTiles) << 4), 0);
                                }
                                // The overlay layer is drawn after the collision layer, so it
                                // appears on top in the same cell.
                                int abs2 = Math.abs(overlayMap[cameraX][i7]);
                                if (abs2 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, -(((abs2 - 1) % backBufferTiles) << 4), i8 - (((abs2 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    if (cameraY >= 0 && cameraY < this.mapRows) {
                        // Start one column in, because the corner cell (cameraX, cameraY) was
                        // already painted by the column loop above.
                        for (int i9 = cameraX + 1; i9 < cameraX + screenTileW; i9++) {
                            if (i9 >= 0 && i9 < this.mapColumns) {
                                int i10 = (i9 - cameraX) << 4;
                                GameCanvas.screenGraphics.setClip(i10, 0, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(i10, 0, this.tileWidth, this.tileHeight);
                                int abs3 = Math.abs(collisionMap[i9][cameraY]);
                                if (abs3 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i10 - (((abs3 - 1) % backBufferTiles) << 4), -(((abs3 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs4 = Math.abs(overlayMap[i9][cameraY]);
                                if (abs4 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i10 - (((abs4 - 1) % backBufferTiles) << 4), -(((abs4 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.jumpCount < cameraX && this.gemCount > cameraY) {
                    for (int i11 = this.speedY - 1; i11 >= 0; i11--) {
                        GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.logoImage.getWidth(), GameCanvas.logoImage.getHeight());
                        // The -tileWidth offset leaves the last tileWidth pixels of the strip
                        // uncovered. The fill above keeps that area black, and the new right
                        // column overwrites it.
                        GameCanvas.backGraphics.drawImage(GameCanvas.mapBuffer, -this.tileWidth, (-i11) * this.tileHeight, 0);
                        GameCanvas.screenGraphics.drawImage(GameCanvas.logoImage, 0, (i11 + 1) * this.tileHeight, 0);
                    }
                    // The exposed column is at the right edge, i2.
                    if (i2 >= 0 && i2 < this.mapColumns) {
                        // Start one row down, because the top row, including this column's cell,
                        // is painted by the next loop.
                        for (int i12 = cameraY + 1; i12 < cameraY + screenTileH; i12++) {
                            if (i12 >= 0 && i12 < this.mapRows) {
                                int i13 = (i2 - cameraX) << 4;
                                int i14 = (i12 - cameraY) << 4;
                                GameCanvas.screenGraphics.setClip(i13, i14, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(i13, i14, this.tileWidth, this.tileHeight);
                                int abs5 = Math.abs(collisionMap[i2][i12]);
                                if (abs5 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i13 - (((abs5 - 1) % backBufferTiles) << 4), i14 - (((abs5 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs6 = Math.abs(overlayMap[i2][i12]);
                                if (abs6 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i13 - (((abs6 - 1) % backBufferTiles) << 4), i14 - (((abs6 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    if (cameraY >= 0 && cameraY < this.mapRows) {
                        for (int i15 = cameraX; i15 < cameraX + screenTileW; i15++) {
                            if (i15 >= 0 && i15 < this.mapColumns) {
                                int i16 = (i15 - cameraX) << 4;
                                GameCanvas.screenGraphics.setClip(i16, 0, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(i16, 0, this.tileWidth, this.tileHeight);
                                int abs7 = Math.abs(collisionMap[i15][cameraY]);
                                if (abs7 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i16 - (((abs7 - 1) % backBufferTiles) << 4), -(((abs7 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs8 = Math.abs(overlayMap[i15][cameraY]);
                                if (abs8 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i16 - (((abs8 - 1) % backBufferTiles) << 4), -(((abs8 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.jumpCount > cameraX && this.gemCount < cameraY) {
                    GameCanvas.screenGraphics.drawImage(GameCanvas.mapBuffer, this.tileWidth, -this.tileHeight, 0);
                    if (cameraX >= 0 && cameraX < this.mapColumns) {
                        for (int i17 = cameraY; i17 < cameraY + screenTileH; i17++) {
                            if (i17 >= 0 && i17 < this.mapRows) {
                                int i18 = (i17 - cameraY) << 4;
                                GameCanvas.screenGraphics.setClip(0, i18, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(0, i18, this.tileWidth, this.tileHeight);
                                int abs9 = Math.abs(collisionMap[cameraX][i17]);
                                if (abs9 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, -(((abs9 - 1) % backBufferTiles) << 4), i18 - (((abs9 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs10 = Math.abs(overlayMap[cameraX][i17]);
                                if (abs10 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, -(((abs10 - 1) % backBufferTiles) << 4), i18 - (((abs10 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    if (i3 >= 0 && i3 < this.mapRows) {
                        // Skip column cameraX, because its cell in row i3 was painted by the
                        // column loop above.
                        for (int i19 = cameraX + 1; i19 < cameraX + screenTileW; i19++) {
                            if (i19 >= 0 && i19 < this.mapColumns) {
                                int i20 = (i19 - cameraX) << 4;
                                int i21 = (i3 - cameraY) << 4;
                                GameCanvas.screenGraphics.setClip(i20, i21, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(i20, i21, this.tileWidth, this.tileHeight);
                                int abs11 = Math.abs(collisionMap[i19][i3]);
                                if (abs11 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i20 - (((abs11 - 1) % backBufferTiles) << 4), i21 - (((abs11 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs12 = Math.abs(overlayMap[i19][i3]);
                                if (abs12 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i20 - (((abs12 - 1) % backBufferTiles) << 4), i21 - (((abs12 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.jumpCount < cameraX && this.gemCount < cameraY) {
                    GameCanvas.screenGraphics.drawImage(GameCanvas.mapBuffer, -this.tileWidth, -this.tileHeight, 0);
                    if (i2 >= 0 && i2 < this.mapColumns) {
                        for (int i22 = cameraY; i22 < cameraY + screenTileH; i22++) {
                            if (i22 >= 0 && i22 < this.mapRows) {
                                int i23 = (i2 - cameraX) << 4;
                                int i24 = (i22 - cameraY) << 4;
                                GameCanvas.screenGraphics.setClip(i23, i24, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(i23, i24, this.tileWidth, this.tileHeight);
                                int abs13 = Math.abs(collisionMap[i2][i22]);
                                if (abs13 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i23 - (((abs13 - 1) % backBufferTiles) << 4), i24 - (((abs13 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs14 = Math.abs(overlayMap[i2][i22]);
                                if (abs14 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i23 - (((abs14 - 1) % backBufferTiles) << 4), i24 - (((abs14 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    if (i3 >= 0 && i3 < this.mapRows) {
                        // Stop one short of i2, because the right column, including the bottom
                        // cell, was painted by the loop above.
                        for (int i25 = cameraX; i25 < (cameraX + screenTileW) - 1; i25++) {
                            if (i25 >= 0 && i25 < this.mapColumns) {
                                int i26 = (i25 - cameraX) << 4;
                                int i27 = (i3 - cameraY) << 4;
                                GameCanvas.screenGraphics.setClip(i26, i27, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(i26, i27, this.tileWidth, this.tileHeight);
                                int abs15 = Math.abs(collisionMap[i25][i3]);
                                if (abs15 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i26 - (((abs15 - 1) % backBufferTiles) << 4), i27 - (((abs15 - 1) / backBufferTiles) << 4), 0);
                                }
                                int abs16 = Math.abs(overlayMap[i25][i3]);
                                if (abs16 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, i26 - (((abs16 - 1) % backBufferTiles) << 4), i27 - (((abs16 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                }
                // Both axes changed, so both recorded tiles advance together.
                this.jumpCount = cameraX;
                this.gemCount = cameraY;
            } else {
                // Only one axis differs here. Each case shifts along its own axis and updates only
                // its own recorded tile.
                if (this.jumpCount < cameraX) {
                    // Rows keep their y and only move sideways, so all speedY + 1 rows are copied
                    // through the strip.
                    for (int i28 = this.speedY; i28 >= 0; i28--) {
                        int i29 = i28 * this.tileWidth;
                        GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.logoImage.getWidth(), GameCanvas.logoImage.getHeight());
                        GameCanvas.backGraphics.drawImage(GameCanvas.mapBuffer, -this.tileWidth, -i29, 0);
                        GameCanvas.screenGraphics.drawImage(GameCanvas.logoImage, 0, i29, 0);
                    }
                    if (i2 >= 0 && i2 < this.mapColumns) {
                        for (int i30 = cameraY; i30 < cameraY + screenTileH; i30++) {
                            if (i30 >= 0 && i30 < this.mapRows) {
                                final var flag_map = Math.abs(collisionMap[i2][i30]);
                                int i32 = (i30 - cameraY) << 4;

                                GameCanvas.screenGraphics.setClip((i2 - cameraX) << 4, i32, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect((i2 - cameraX) << 4, i32, this.tileWidth, this.tileHeight);

                                if (flag_map != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, ((i2 - cameraX) << 4) - (((flag_map - 1) % backBufferTiles) << 4), i32 - (((flag_map - 1) / backBufferTiles) << 4), 0);
                                }

                                int abs22 = Math.abs(overlayMap[i2][i30]);
                                if (abs22 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, ((i2 - cameraX) << 4) - (((abs22 - 1) % backBufferTiles) << 4), i32 - (((abs22 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    this.jumpCount = cameraX;
                } else if (this.jumpCount > cameraX) {
                    for (int i33 = this.speedY; i33 >= 0; i33--) {
                        int i34 = i33 << 4;
                        GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.logoImage.getWidth(), GameCanvas.logoImage.getHeight());
                        GameCanvas.backGraphics.drawImage(GameCanvas.mapBuffer, 0, -i34, 0);
                        GameCanvas.screenGraphics.drawImage(GameCanvas.logoImage, this.tileWidth, i34, 0);
                    }
                    if (cameraX >= 0 && cameraX < this.mapColumns) {
                        for (int i35 = cameraY; i35 < cameraY + screenTileH; i35++) {
                            if (i35 >= 0 && i35 < this.mapRows) {
                                int abs23 = Math.abs(collisionMap[cameraX][i35]);
                                int i36 = (i35 - cameraY) << 4;

                                GameCanvas.screenGraphics.setClip(0, i36, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect(0, i36, this.tileWidth, this.tileHeight);

                                if (abs23 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, -(((abs23 - 1) % backBufferTiles) << 4), i36 - (((abs23 - 1) / backBufferTiles) << 4), 0);
                                }

                                int abs24 = Math.abs(overlayMap[cameraX][i35]);
                                if (abs24 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, -(((abs24 - 1) % backBufferTiles) << 4), i36 - (((abs24 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    this.jumpCount = cameraX;
                } else if (this.gemCount < cameraY) {
                    // Rows move up one tile, so they are copied top-down from row 1. Each source
                    // row is read before the row below lands on it, and row 0 is discarded.
                    for (int i37 = 1; i37 <= this.speedY; i37++) {
                        int i38 = i37 * this.tileHeight;
                        GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.logoImage.getWidth(), GameCanvas.logoImage.getHeight());
                        GameCanvas.backGraphics.drawImage(GameCanvas.mapBuffer, 0, -i38, 0);
                        GameCanvas.screenGraphics.drawImage(GameCanvas.logoImage, 0, i38 - this.tileHeight, 0);
                    }
                    if (i3 >= 0 && i3 < this.mapRows) {
                        for (int i39 = cameraX; i39 < cameraX + screenTileW; i39++) {
                            if (i39 >= 0 && i39 < this.mapColumns) {
                                final var flag_map2 = Math.abs(collisionMap[i39][i3]);
                                int i41 = (i3 - cameraY) << 4;

                                GameCanvas.screenGraphics.setClip((i39 - cameraX) << 4, i41, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect((i39 - cameraX) << 4, i41, this.tileWidth, this.tileHeight);

                                if (flag_map2 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, ((i39 - cameraX) << 4) - (((flag_map2 - 1) % backBufferTiles) << 4), i41 - (((flag_map2 - 1) / backBufferTiles) << 4), 0);
                                }

                                int abs26 = Math.abs(overlayMap[i39][i3]);
                                if (abs26 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, ((i39 - cameraX) << 4) - (((abs26 - 1) % backBufferTiles) << 4), i41 - (((abs26 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    this.gemCount = cameraY;
                } else if (this.gemCount > cameraY) {
                    // Rows move down one tile, so they are copied bottom-up. Row speedY lands past
                    // the buffer's bottom edge.
                    for (int i42 = this.speedY; i42 >= 0; i42--) {
                        int i43 = i42 << 4;
                        GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.logoImage.getWidth(), GameCanvas.logoImage.getHeight());
                        GameCanvas.backGraphics.drawImage(GameCanvas.mapBuffer, 0, -i43, 0);
                        GameCanvas.screenGraphics.drawImage(GameCanvas.logoImage, 0, (i42 + 1) << 4, 0);
                    }
                    if (cameraY >= 0 && cameraY < this.mapRows) {
                        for (int i44 = cameraX; i44 < cameraX + screenTileW; i44++) {
                            if (i44 >= 0 && i44 < this.mapColumns) {
                                int abs27 = Math.abs(collisionMap[i44][cameraY]);

                                GameCanvas.screenGraphics.setClip((i44 - cameraX) << 4, 0, this.tileWidth, this.tileHeight);
                                GameCanvas.screenGraphics.fillRect((i44 - cameraX) << 4, 0, this.tileWidth, this.tileHeight);

                                if (abs27 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, ((i44 - cameraX) << 4) - (((abs27 - 1) % backBufferTiles) << 4), -(((abs27 - 1) / backBufferTiles) << 4), 0);
                                }

                                int abs28 = Math.abs(overlayMap[i44][cameraY]);
                                if (abs28 != 0) {
                                    GameCanvas.screenGraphics.drawImage(this.backBuffer, ((i44 - cameraX) << 4) - (((abs28 - 1) % backBufferTiles) << 4), -(((abs28 - 1) / backBufferTiles) << 4), 0);
                                }
                            }
                        }
                    }
                    this.gemCount = cameraY;
                    return;
                }
            }
        }
    }

    // Repaints every visible tile of both map layers into the tile buffer.
    public void redrawAll() {
        GameCanvas.screenGraphics.setColor(0x000000);
        // Clearing the whole buffer up front is why the loop below sets a clip but does no
        // per-cell fill. Cells off the map or with value 0 stay black.
        GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.mapBuffer.getWidth(), GameCanvas.mapBuffer.getHeight());

        int i = (-cameraX) >> 4;
        int i2 = (-cameraY) >> 4;
        final var i3 = i + this.speedX + 1;
        final var i4 = i2 + this.speedY + 1;

        int spareA = 0;
        int spareB = 0;
        int spareC = 0;

        var backBufferTiles = (this.backBuffer.getWidth() >> 4);

        for (int i7 = i2; i7 < i4; i7++) {
            final int i8 = (i7 - i2) << 4;

            if (i7 >= 0 && i7 < this.mapRows) {
                for (int i9 = i; i9 < i3; i9++) {
                    if (i9 >= 0 && i9 < this.mapColumns) {
                        int flag_map = Math.abs(collisionMap[i9][i7]);
                        final int i10 = (i9 - i) << 4;

                        // The clip is still needed so drawing the whole tile sheet touches only
                        // this cell.
                        GameCanvas.screenGraphics.setClip(i10, i8, this.tileWidth, this.tileHeight);

                        if (flag_map != 0) {
                            GameCanvas.screenGraphics.drawImage(this.backBuffer, i10 - (((flag_map - 1) % backBufferTiles) << 4), i8 - (((flag_map - 1) / backBufferTiles) << 4), 0);
                        }
                        int flag_map2 = Math.abs(overlayMap[i9][i7]);
                        if (flag_map2 != 0) {
                            GameCanvas.screenGraphics.drawImage(this.backBuffer, i10 - (((flag_map2 - 1) % backBufferTiles) << 4), i8 - (((flag_map2 - 1) / backBufferTiles) << 4), 0);
                        }
                    }
                }
            }
        }

        // Record the tiles the buffer now matches, so updateScroll shifts relative to this state.
        this.jumpCount = i;
        this.gemCount = i2;
        // Leave the clip at screen size, not at the last cell drawn.
        GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draws the tile buffer offset by the camera's sub-tile remainder.
    private void paintBuffer(Graphics graphics) {
        // This gives the sub-tile remainder, always in -15..0. For cameraX = -37: tile 2, 32 px,
        // so x = -5. For cameraX = 5: tile -1, -16 px, so x = -11.
        var xPos = GameCanvas.cameraX + (((-GameCanvas.cameraX) >> 4) << 4);
        var yPos = GameCanvas.cameraY + (((-GameCanvas.cameraY) >> 4) << 4);
        // Drawing the buffer at a negative offset relies on one spare tile column and row to cover
        // the right and bottom edges.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameCanvas.mapBuffer, xPos, yPos, 0);
    }

}
