/*
 * Decodes a whole GIF held in memory into a list of full-canvas frames. read() buffers the stream
 * and decode() walks the blocks in file order. The settings of the last graphics control extension
 * stay pending until the next image uses them and resets them. decodeLzw() turns each image's
 * sub-blocks into colour indexes, which are painted onto one shared ARGB canvas. Each frame is a
 * snapshot of that canvas, and the disposal method then decides what the canvas holds for the next
 * image.
 */
package com.pelvera.ui.gifsupport;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a/89a) into full-size frames, each one the logical screen as it looks after
 * that image is drawn (disposal methods and transparency applied), with its delay in ms and the
 * loop count of the NETSCAPE2.0 extension. read() answers STATUS_OK, STATUS_FORMAT_ERROR or
 * STATUS_OPEN_ERROR.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    /**
     * When read() returns STATUS_FORMAT_ERROR, the frames decoded before the fault stay in the
     * lists.
     */
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * 4096 is the number of 12-bit codes, the largest LZW code size GIF allows.
     */
    private static final int MAX_CODES = 4096;
    /**
     * Used when an image has no delay or a delay of 0, so no frame is shown for 0 ms.
     */
    private static final int DEFAULT_DELAY = 100;

    /**
     * The data is not a GIF that can be decoded.
     */
    public static class InvalidGifFile extends RuntimeException {
        public InvalidGifFile() {
            super("Invalid gif file");
        }

        public InvalidGifFile(String filePath) {
            super("Invalid gif file " + filePath);
        }
    }

    private final ArrayList<Bitmap> lstFrames = new ArrayList<>();
    private final ArrayList<Integer> lstDelays = new ArrayList<>();
    /**
     * Stays 1 unless the looping application extension sets it; a 0 read from the file is kept as
     * 0.
     */
    private int nLoopCount = 1;

    /**
     * Holds the bytes only while read() runs and is set to null afterwards, so the read helpers
     * are valid only inside decode().
     */
    private byte[] data;
    private int nPos;

    public int read(InputStream is) {
        if (is == null)
            return STATUS_OPEN_ERROR;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int nRead;
            // Reads to the end of the stream; the stream is not closed here.
            while ((nRead = is.read(buffer)) >= 0)
                bos.write(buffer, 0, nRead);
            data = bos.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
        try {
            decode();
        } catch (RuntimeException e) {
            // Any RuntimeException is reported as a format error, including index errors raised by
            // malformed data as well as InvalidGifFile.
            return STATUS_FORMAT_ERROR;
        } finally {
            data = null;
        }
        return lstFrames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    public int getFrameCount() {
        return lstFrames.size();
    }

    public Bitmap getFrame(int n) {
        return (n < 0 || n >= lstFrames.size()) ? null : lstFrames.get(n);
    }

    public void setFrame(int n, Bitmap bitmap) {
        // Lets a caller replace a decoded frame; an index outside the list is ignored.
        if (n >= 0 && n < lstFrames.size())
            lstFrames.set(n, bitmap);
    }

    public int getDelay(int n) {
        return (n < 0 || n >= lstDelays.size()) ? 0 : lstDelays.get(n);
    }

    public int getLoopCount() {
        return nLoopCount;
    }

    private int readByte() {
        if (nPos >= data.length)
            throw new InvalidGifFile();
        // Masking gives the unsigned value 0..255 of a signed Java byte.
        return data[nPos++] & 0xFF;
    }

    private int readShort() {
        // Java evaluates the left operand first, so the low byte is read first: the bytes 0x40
        // 0x01 give 0x0140 = 320.
        return readByte() | (readByte() << 8);
    }

    private int[] readColorTable(int nSize) {
        int[] table = new int[nSize];
        for (int i = 0; i < nSize; i++)
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        return table;
    }

    /**
     * Concatenated data sub-blocks up to the block terminator.
     */
    private byte[] readSubBlocks() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int nSize;
        // A size byte of 0 ends the list: the bytes 3 a b c 0 give "abc".
        while ((nSize = readByte()) > 0) {
            // Checks the block against the buffer before copying, so a truncated block fails as
            // InvalidGifFile.
            if (nPos + nSize > data.length)
                throw new InvalidGifFile();
            bos.write(data, nPos, nSize);
            nPos += nSize;
        }
        return bos.toByteArray();
    }

    private void decode() {
        // 13 bytes are the 6-byte header plus the 7-byte logical screen descriptor. Only the "GIF"
        // signature is checked, and nPos = 6 skips the version.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F')
            throw new InvalidGifFile();
        nPos = 6;
        final int nWidth = readShort();
        final int nHeight = readShort();
        int nPacked = readByte();
        readByte(); // background colour index: the background is drawn transparent
        readByte(); // pixel aspect ratio
        if (nWidth <= 0 || nHeight <= 0)
            throw new InvalidGifFile();
        // The low 3 bits give the size: 7 gives 2 << 7 = 256 entries, and 0 gives 2.
        int[] globalTable = (nPacked & 0x80) != 0 ? readColorTable(2 << (nPacked & 7)) : null;

        // The canvas starts as all 0, which is fully transparent, and it is shared by every image
        // of the file.
        int[] canvas = new int[nWidth * nHeight];
        int nDisposal = 0;
        int nDelay = 0;
        int nTransparent = -1;

        // A file that ends without a trailer still ends the loop normally.
        while (nPos < data.length) {
            int nBlock = readByte();
            if (nBlock == 0x3B)
                break;
            if (nBlock == 0x21) {
                int nLabel = readByte();
                byte[] ext = readSubBlocks();
                // Graphics control extension: bodies shorter than 4 bytes are ignored.
                if (nLabel == 0xF9 && ext.length >= 4) {
                    // Disposal is taken from bits 2-4, the transparency flag from bit 0, and the
                    // transparent index from the fourth byte.
                    nDisposal = (ext[0] >> 2) & 7;
                    nTransparent = (ext[0] & 1) != 0 ? (ext[3] & 0xFF) : -1;
                    // The delay is stored in hundredths of a second, so a value of 5 becomes 50
                    // ms.
                    nDelay = ((ext[1] & 0xFF) | ((ext[2] & 0xFF) << 8)) * 10;
                } else if (nLabel == 0xFF && ext.length >= 14 && new String(ext, 0, 11).equals("NETSCAPE2.0")) {
                    // After the 11-byte identifier, byte 11 is the sub-block id, and bytes 12-13
                    // hold the little-endian loop count.
                    nLoopCount = (ext[12] & 0xFF) | ((ext[13] & 0xFF) << 8);
                }
            } else if (nBlock == 0x2C) {
                // The image rectangle may extend past the canvas; rows and columns outside it are
                // skipped below.
                int nX = readShort(), nY = readShort(), nW = readShort(), nH = readShort();
                int nImagePacked = readByte();
                // A local colour table wins over the global one; an image with neither fails the
                // decode.
                int[] table = (nImagePacked & 0x80) != 0 ? readColorTable(2 << (nImagePacked & 7)) : globalTable;
                if (table == null)
                    throw new InvalidGifFile();
                int nMinCodeSize = readByte();
                byte[] pixels = decodeLzw(readSubBlocks(), nMinCodeSize, nW * nH);

                // For disposal 3, the canvas is copied before drawing so it can be restored after
                // the frame.
                int[] previous = nDisposal == 3 ? canvas.clone() : null;
                boolean bInterlaced = (nImagePacked & 0x40) != 0;
                for (int nRow = 0; nRow < nH; nRow++) {
                    // Pixels are stored in transmission order: nRow indexes the decoded data, and
                    // nLine is the image row it belongs to.
                    int nLine = bInterlaced ? interlacedLine(nRow, nH) : nRow;
                    int nCanvasY = nY + nLine;
                    if (nCanvasY >= nHeight)
                        continue;
                    for (int nCol = 0; nCol < nW; nCol++) {
                        int nCanvasX = nX + nCol;
                        int nIndex = pixels[nRow * nW + nCol] & 0xFF;
                        // Transparent indexes, indexes beyond the table and clipped columns leave
                        // the canvas pixel as it was.
                        if (nCanvasX >= nWidth || nIndex == nTransparent || nIndex >= table.length)
                            continue;
                        canvas[nCanvasY * nWidth + nCanvasX] = table[nIndex];
                    }
                }
                // createBitmap copies the colours, so the canvas can keep changing for the
                // following images.
                lstFrames.add(Bitmap.createBitmap(canvas, nWidth, nHeight, Bitmap.Config.ARGB_8888));
                lstDelays.add(nDelay > 0 ? nDelay : DEFAULT_DELAY);

                // What the next image is drawn over.
                if (nDisposal == 2) {
                    // Disposal 2 clears the image rectangle, clipped to the canvas, back to
                    // transparent.
                    for (int y = nY; y < Math.min(nY + nH, nHeight); y++)
                        for (int x = nX; x < Math.min(nX + nW, nWidth); x++)
                            canvas[y * nWidth + x] = 0;
                } else if (previous != null) {
                    // Disposal 3 restores the snapshot; disposal 0 and 1 leave the drawn image in
                    // place.
                    canvas = previous;
                }
                // The control settings apply to one image only.
                nDisposal = 0;
                nDelay = 0;
                nTransparent = -1;
            } else {
                // Any block byte other than extension, image or trailer fails the whole decode.
                throw new InvalidGifFile();
            }
        }
    }

    /**
     * Rows of an interlaced image come in four passes: every 8th from 0, every 8th from 4, every
     * 4th from 2, every 2nd from 1.
     */
    private static int interlacedLine(int nRow, int nHeight) {
        // Pass sizes for a height of 10: pass1 = 2 (rows 0 and 8), pass2 = 1 (row 4), pass3 = 2
        // (rows 2 and 6), and the remaining 5 rows are 1, 3, 5, 7 and 9.
        int nPass1 = (nHeight + 7) / 8;
        int nPass2 = (nHeight + 3) / 8;
        int nPass3 = (nHeight + 1) / 4;
        if (nRow < nPass1)
            return nRow * 8;
        nRow -= nPass1;
        if (nRow < nPass2)
            return 4 + nRow * 8;
        nRow -= nPass2;
        if (nRow < nPass3)
            return 2 + nRow * 4;
        nRow -= nPass3;
        return 1 + nRow * 2;
    }

    /**
     * Variable-length-code LZW as GIF uses it: codes read least significant bit first, clear and
     * end codes after the root codes, code size growing up to 12 bits.
     */
    private static byte[] decodeLzw(byte[] input, int nMinCodeSize, int nPixels) {
        // This range keeps the first code size, nMinCodeSize + 1, within the 12-bit limit.
        if (nMinCodeSize < 1 || nMinCodeSize > 11)
            throw new InvalidGifFile();
        byte[] output = new byte[nPixels];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        // The extra slot holds the first character pushed in the case of a code not yet in the
        // table.
        byte[] stack = new byte[MAX_CODES + 1];

        // With a minimum code size of 2, the clear code is 4, the end code is 5, new entries start
        // at 6, and codes start at 3 bits.
        final int nClear = 1 << nMinCodeSize;
        final int nEnd = nClear + 1;
        for (int i = 0; i < nClear; i++)
            suffix[i] = (byte) i;
        int nCodeSize = nMinCodeSize + 1;
        int nNext = nClear + 2;
        int nPrevious = -1;
        int nFirst = 0;
        int nOut = 0;
        int nBits = 0;
        int nBitCount = 0;
        int nIn = 0;

        while (nOut < nPixels) {
            while (nBitCount < nCodeSize) {
                // When the input runs out, the unfilled pixels stay at index 0.
                if (nIn >= input.length)
                    return output;
                // Bytes are packed least significant bit first above the bits still buffered.
                nBits |= (input[nIn++] & 0xFF) << nBitCount;
                nBitCount += 8;
            }
            int nCode = nBits & ((1 << nCodeSize) - 1);
            nBits >>>= nCodeSize;
            nBitCount -= nCodeSize;

            if (nCode == nClear) {
                nCodeSize = nMinCodeSize + 1;
                nNext = nClear + 2;
                nPrevious = -1;
                continue;
            }
            // The end code stops decoding even if fewer than nPixels were produced.
            if (nCode == nEnd)
                break;
            // The first code after a clear must be a root code, which is output as is.
            if (nPrevious == -1) {
                if (nCode >= nClear)
                    throw new InvalidGifFile();
                output[nOut++] = suffix[nCode];
                nPrevious = nFirst = nCode;
                continue;
            }

            int nInCode = nCode;
            int nTop = 0;
            // A code equal to nNext is not yet in the table: it stands for the previous string
            // plus that string's first character.
            if (nCode >= nNext) {
                if (nCode > nNext)
                    throw new InvalidGifFile();
                stack[nTop++] = (byte) nFirst;
                nCode = nPrevious;
            }
            // Walks the prefix chain back to a root code, pushing the suffixes in reverse order.
            while (nCode >= nClear) {
                stack[nTop++] = suffix[nCode];
                nCode = prefix[nCode];
            }
            nFirst = suffix[nCode] & 0xFF;
            stack[nTop++] = (byte) nFirst;
            // Output is cut at nPixels, so excess data cannot overflow the array.
            while (nTop > 0 && nOut < nPixels)
                output[nOut++] = stack[--nTop];

            // Once the table holds 4096 entries, nothing more is added and the code size stays at
            // 12 until a clear code arrives.
            if (nNext < MAX_CODES) {
                prefix[nNext] = (short) nPrevious;
                suffix[nNext] = (byte) nFirst;
                nNext++;
                // With codes of 3 bits, reaching nNext = 8 switches to 4-bit codes.
                if (nNext == (1 << nCodeSize) && nCodeSize < 12)
                    nCodeSize++;
            }
            // The code as it was read is kept, because nCode was overwritten while walking the
            // chain.
            nPrevious = nInCode;
        }
        return output;
    }
}
