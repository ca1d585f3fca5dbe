/*
 * Loads a sprite sheet from a stream and paints single frames from it. read takes an optional
 * table of frame sizes and atlas positions, followed by either a plain PNG or one PNG plus several
 * palettes. For palettes, setPalette rewrites the PNG's PLTE chunk through patchPng and caches one
 * Image per palette, dropping the palette bytes once all are cached. paint cuts a frame's
 * rectangle out of the current image with GameWorld.drawRegion. copyFrom lets a sheet without its
 * own tables borrow another sheet's tables and select a palette.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private boolean compressed;

    private short frameCount;

    /**
     * Width and height per frame, interleaved: frame n uses entries 2n and 2n+1.
     */
    private short[] frameSizes;

    /**
     * Top-left position of each frame inside the image, interleaved like frameSizes.
     */
    private short[] framePositions;

    private byte paletteCount;

    private short paletteSize;

    private byte[] paletteData;

    private byte[] imageData;

    /**
     * One cached Image per palette, built the first time that palette is selected.
     */
    private Image[] paletteImages;

    private Image[] frameImages;

    private Image currentImage;
    /**
     * Index of the palette shown by currentImage. read sets it to -1 first so that selecting
     * palette 0 is not skipped as unchanged.
     */
    private int currentPalette;

    /**
     * CRC-32 lookup table, built on the first patch and shared by all sheets.
     */
    private static int[] crcTable;

    private void setPalette(int palette) {
        if (palette == this.currentPalette) {
            return;
        }
        // The range check comes after the unchanged test, so reselecting the current palette never
        // throws.
        if (palette < 0 || palette >= this.paletteCount) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        if (palette != this.currentPalette) {
            this.currentPalette = palette;
            this.currentImage = null;
            if (this.paletteImages[this.currentPalette] != null) {
                this.currentImage = this.paletteImages[this.currentPalette];
                return;
            }

            // This rewrites imageData in place. It relies on imageData still being present, and
            // read() keeps it while more than one palette is stored.
            patchPng(this.imageData, this.paletteData, this.currentPalette, this.paletteSize);
            this.currentImage = this.paletteImages[this.currentPalette] = Image.createImage(this.imageData, 0, this.imageData.length);

            boolean allLoaded = true;
            for (int i = 0; i < this.paletteCount; i++) {
                if (this.paletteImages[i] == null) {
                    allLoaded = false;
                    break;
                }
            }
            // Once every palette has its own Image, the palette bytes are released. read then
            // drops imageData as well.
            if (allLoaded) {
                this.paletteData = null;
            }
        }
    }

    // Replaces the PLTE chunk of the PNG with the selected palette and recomputes its CRC.
    private static void patchPng(byte[] imageData, byte[] paletteData, int paletteIndex, int recordSize) {
        // Chunks start after the 8-byte PNG signature. Each is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC.
        int pos = 8;

        while (true) {
            int chunkLen = ((imageData[pos] & 0xFF) << 24) + ((imageData[pos + 1] & 0xFF) << 16)
                    + ((imageData[pos + 2] & 0xFF) << 8) + (imageData[pos + 3] & 0xFF);

            if (imageData[pos + 4] == 0x50 && imageData[pos + 5] == 0x4C && imageData[pos + 6] == 0x54
                    && imageData[pos + 7] == 0x45) {
                // Copies chunkLen bytes of the selected palette, so each stored palette record
                // must hold at least as many bytes as the PLTE chunk data.
                System.arraycopy(paletteData, paletteIndex * recordSize,
                        imageData, pos + 4 + 4, chunkLen);

                int crcSrc = pos + 4;
                int crcEnd = crcSrc + chunkLen + 4;

                // The CRC-32 that PNG uses: reflected polynomial 0xEDB88320, start value all ones
                // and a final complement, computed over the chunk type and data.
                int crcVal = -1;
                if (crcTable == null) {
                    crcTable = new int[256];
                    for (int i = 0; i < 256; i++) {
                        int v = i;
                        for (int j = 0; j < 8; j++) {
                            if ((v & 1) == 1) {
                                v = 0xEDB88320 ^ (v >>> 1);
                            } else {
                                v >>>= 1;
                            }
                        }
                        crcTable[i] = v;
                    }
                }

                for (int i = crcSrc; i < crcEnd; i++) {
                    crcVal = crcTable[(crcVal ^ imageData[i]) & 0xFF] ^ (crcVal >>> 8);
                }
                crcVal = ~crcVal;

                // Written big-endian right after the chunk data, where the PNG CRC field sits.
                imageData[crcEnd] = (byte) ((crcVal & 0xFF000000) >> 24);
                imageData[crcEnd + 1] = (byte) ((crcVal & 0x00FF0000) >> 16);
                imageData[crcEnd + 2] = (byte) ((crcVal & 0x0000FF00) >> 8);
                imageData[crcEnd + 3] = (byte) (crcVal & 0x000000FF);

                break;
            }

            // Skips length, type, data and CRC. For a 13-byte IHDR at offset 8, the next chunk
            // starts at 8 + 13 + 12 = 33.
            pos += chunkLen + 8 + 4;
        }
    }

    public final void copyFrom(SpriteSheet other, int paletteIndex) {
        // Only sheets read without their own frame tables borrow them, and the arrays are shared
        // by reference.
        if (!this.compressed) {
            this.frameSizes = other.frameSizes;
            this.framePositions = other.framePositions;
            setPalette(paletteIndex);
        }
    }

    /**
     * The anchor is always 20 (top left), whatever the anchor argument says.
     */
    public final void paint(Graphics g, int frame, int x, int y, int anchor, int transform) {
        short width = this.frameSizes[frame << 1];
        short height = this.frameSizes[(frame << 1) + 1];

        // Without a current image, the frame comes from frameImages, laid out as frameCount
        // entries per palette. Otherwise it is cut from the atlas at the frame's stored position.
        if (this.currentImage == null) {
            GameWorld.drawRegion(g, this.frameImages[frame + (this.frameCount * this.currentPalette)],
                    0, 0, width, height, x, y, 20, transform);
        } else {
            short imageX = this.framePositions[frame << 1];
            short imageY = this.framePositions[(frame << 1) + 1];
            GameWorld.drawRegion(g, this.currentImage, imageX, imageY, width, height, x, y, 20, transform);
        }
    }

    public final int getWidth(int frame) {
        return this.frameSizes[frame << 1];
    }

    public final int getHeight(int frame) {
        return this.frameSizes[(frame << 1) + 1];
    }

    public static SpriteSheet read(DataInputStream dis) {
        try {
            SpriteSheet sheet = new SpriteSheet();

            // A zero flag byte means frame sizes and positions follow in the stream.
            sheet.compressed = dis.readByte() == 0;

            sheet.frameCount = dis.readShort();

            if (sheet.compressed) {
                sheet.frameSizes = new short[sheet.frameCount << 1];
                for (int i = 0; i < sheet.frameCount; i++) {
                    sheet.frameSizes[i << 1] = dis.readShort();
                    sheet.frameSizes[(i << 1) + 1] = dis.readShort();
                }

                sheet.framePositions = new short[sheet.frameCount << 1];
                for (int i = 0; i < sheet.frameCount; i++) {
                    sheet.framePositions[i << 1] = dis.readShort();
                    sheet.framePositions[(i << 1) + 1] = dis.readShort();
                }
            }

            sheet.paletteCount = dis.readByte();
            sheet.paletteImages = new Image[sheet.paletteCount];

            sheet.paletteSize = dis.readShort();

            // A positive palette size selects the paletted layout. Otherwise the stream carries
            // one ready PNG.
            if (sheet.paletteSize > 0) {
                // Palettes are stored back to back, paletteCount records of paletteSize bytes each.
                sheet.paletteData = new byte[sheet.paletteCount * sheet.paletteSize];
                dis.readFully(sheet.paletteData);

                sheet.imageData = new byte[dis.readInt()];
                dis.readFully(sheet.imageData);

                sheet.frameImages = new Image[sheet.frameCount * sheet.paletteCount];
                sheet.currentPalette = -1;
                // Builds the Image for palette 0 from the patched PNG.
                sheet.setPalette(0);
                sheet.frameImages = new Image[sheet.frameCount * sheet.paletteCount];
                sheet.currentImage = fixImageSize(sheet.imageData, sheet.currentImage);
                // paletteData is null here only once every palette is cached, which after palette
                // 0 means a single-palette sheet. The PNG bytes are then dropped too; with more
                // palettes they stay for later patching.
                if (sheet.paletteData == null) {
                    sheet.imageData = null;
                }
            } else {
                byte[] buf = new byte[dis.readInt()];
                dis.readFully(buf);

                sheet.currentImage = Image.createImage(buf, 0, buf.length);
                sheet.currentImage = fixImageSize(buf, sheet.currentImage);
            }

            return sheet;
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException leave read unwrapped, although read declares
            // none.
            throw SpriteSheet.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Pads RGBA images to a multiple of 4 pixels in each direction.
    private static Image fixImageSize(byte[] imageData, Image src) {
        // Byte 25 is the IHDR colour-type byte, and 6 means truecolour with alpha. Sizes round up
        // to a multiple of 4, so 30x17 becomes 32x20.
        if (imageData[25] == 6) {
            int origW = src.getWidth();
            int origH = src.getHeight();
            int paddedW = (origW + 3) / 4 << 2;
            int paddedH = (origH + 3) / 4 << 2;

            if (paddedW != origW || paddedH != origH) {
                int[] pixels = new int[paddedW * paddedH];
                // Pixels land in the top-left corner. The padding stays 0, which with alpha
                // enabled is fully transparent.
                src.getRGB(pixels, 0, paddedW, 0, 0, origW, origH);
                return Image.createRGBImage(pixels, paddedW, paddedH, true);
            }
        }

        return src;
    }

    /**
     * Drops every table and image held by this sheet.
     */
    public final void release() {
        this.frameSizes = null;
        this.framePositions = null;
        this.paletteData = null;
        this.imageData = null;
        this.paletteImages = null;
        this.frameImages = null;
        this.paletteData = null;
        this.imageData = null;
        this.currentImage = null;
        this.frameImages = null;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
