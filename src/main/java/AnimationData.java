/*
 * Holds a character's animation tables read from a binary stream and draws them through the shared
 * static SpriteSheet array. load fills every table in one fixed order. drawFrame resolves a
 * sequence entry to a frame, the frame to a run of packed draw ops, and each op to a piece whose
 * suit id selects a sheet slot. Callers keep their own two-element seq array (entry index, tick
 * within entry), which advanceFrame and isSequenceEnd read and update. drawWithSuits can swap a
 * slot's sheet before drawing; release nulls most tables, after which drawFrame and the pose
 * queries cannot be used.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationData
{
    private short suitCount;
    private short[] suitIds;
    /**
     * Per slot, the sheet index actually drawn; it starts equal to suitIds and is changed by
     * drawWithSuits.
     */
    private short[] currentSuits;
    private short[][] suitFrames;
    private short[][] altSuits;
    private short pieceCount;
    /**
     * Per piece: the high 16 bits are the suit id and the low 16 bits the image index within that
     * sheet.
     */
    private int[] pieceRefs;
    private short frameCount;
    /**
     * Two bytes per frame: the anchor record index into anchorsA, then the one into anchorsB.
     */
    private byte[] frameTable;
    private byte[] frameSizes;
    /**
     * First draw op of each frame; frameSizes gives how many ops follow it.
     */
    private short[] frameOffsets;
    private short drawCount;
    /**
     * Packed op: transform in bits 28-30, piece id in bits 18-27, x offset in bits 9-17, y offset
     * in bits 0-8.
     */
    private int[] drawOps;
    public short poseCount;          
    private byte[] poseIndex;        
    public byte[] poseLengths;         
    /**
     * Start in seqData of each action's entries; entry i occupies seqData[poseOffsets[a] + 2i] and
     * the short after it.
     */
    public short[] poseOffsets;      
    private short seqCount;
    /**
     * First short of an entry: frame index in bits 0-9, duration in ticks in bits 10-14. Second
     * short: pose A in bits 8-11, pose B in bits 12-15.
     */
    public short[] seqData;          

    private short anchorCountA; 
    private short anchorCountB; 
    private short[] anchorsA; 
    private short[] anchorsB; 

    private short actionCount;      
    /**
     * Five bytes per record, chosen through poseIndex.
     */
    private byte[] actionData;      
    private short[] defaultSuits;    

    /**
     * Shared by all instances and indexed by suit id; drawFrame skips pieces whose sheet is null.
     */
    public static SpriteSheet[] suits = null;

    /**
     * Draws entry seq[0] unmirrored, then advances seq by one tick, so calling it once per tick
     * plays the action in a loop.
     */
    public final void drawSequence(Graphics g, int actionID, short[] seq, int locx, int locy, boolean flip)
    {
        this.drawFrame(g, actionID, seq[0], locx, locy, false);
        this.advanceFrame((short)actionID, seq);
    }

    /**
     * Each positive suit[i] packs a variant in its high byte and a sub index in its low byte; zero
     * and negative values leave slot i as it is. Example: 0x0203 picks altSuits[i][1] and copies
     * sub 3 from the base sheet suitIds[i] into it. suit must hold at least suitCount entries.
     */
    public final void drawWithSuits(Graphics g, int action, int index, int locx, int locy, boolean flip, short[] suit)
    {
        int i;
        if (suit != null)
        {
            for (i = 0; i < this.suitCount; i++)
            {
                if (suit[i] > 0)
                {
                    int type = (suit[i] >> 8) & 0xff;
                    int sub = suit[i] & 0xff;
                    this.currentSuits[i] = (type == 0) ? this.suitIds[i] : this.altSuits[i][type - 1];
                    suits[this.currentSuits[i]].copyFrom(suits[this.suitIds[i]], sub);
                }
            }
        }
        this.drawFrame(g, action, index, locx, locy, flip);
    }

    /**
     * Resolves the entry to a frame index, then draws that frame's frameSizes ops in order, each
     * at locx, locy plus its signed offset.
     */
    public final void drawFrame(Graphics g, int actionID, int frameID, int locx, int locy, boolean flip)
    {
        int frameIndex = this.seqData[this.poseOffsets[actionID] + (frameID << 1)] & 1023;
        for (int i = 0; i < this.frameSizes[frameIndex]; i++)
        {
            int drawIndex = this.frameOffsets[frameIndex] + i;
            int moduleID = (this.drawOps[drawIndex] >> 18) & 1023;
            int px = (this.drawOps[drawIndex] >> 9) & 511;
            int py = this.drawOps[drawIndex] & 511;
            int trans = (this.drawOps[drawIndex] >> 28) & 7;
            // px and py are 9-bit two's-complement values; setting the upper bits sign-extends
            // them, so a raw 510 becomes -2.
            if ((px & 256) != 0)
            {
                px |= 0xFFFFFE00;
            }
            if ((py & 256) != 0)
            {
                py |= 0xFFFFFE00;
            }
            int suitId = (this.pieceRefs[moduleID] >> 16) & 0xFFFF;
            int imageIndex = this.pieceRefs[moduleID] & 0xFFFF;
            int index = getSuitIndex(suitId);
            SpriteSheet sheet = this.suits[this.currentSuits[index]];
            if (sheet == null)
            {
                System.out.println("drawFrameWithNoSuit(), mlg = null, MLGID = " + suitId + ", moudleID = " + moduleID);
                continue;
            }
            // Mirrors horizontally by mapping each transform to its flipped counterpart. The x
            // offset is then negated, less the piece width. Transforms 1, 3, 6 and 7 swap axes, so
            // their width is the sheet's y extent.
            if (flip)
            {
                if (trans == 0)
                {
                    trans = 4;
                }
                else if (trans == 4)
                {
                    trans = 0;
                }
                else if (trans == 2)
                {
                    trans = 5;
                }
                else if (trans == 5)
                {
                    trans = 2;
                }
                else if (trans == 1)
                {
                    trans = 6;
                }
                else if (trans == 3)
                {
                    trans = 7;
                }
                else if (trans == 6)
                {
                    trans = 1;
                }
                else if (trans == 7)
                {
                    trans = 3;
                }
                if ((trans == 1) || (trans == 3) || (trans == 6) || (trans == 7))
                {
                    px = -px - sheet.getHeight(imageIndex);
                }
                else
                {
                    px = -px - sheet.getWidth(imageIndex);
                }
            }
            // Every piece is anchored at its top-left corner, and the transform code goes to
            // SpriteSheet.paint unchanged.
            sheet.paint(g, imageIndex, locx + px, locy + py, (Graphics.TOP | Graphics.LEFT), trans);
        }
    }

    /**
     * Fills the caller's anchor array with one four-short record: index 1 reads anchorsA through
     * the frame's first frameTable byte, index 2 reads anchorsB through the second. Example: a
     * byte of 3 copies anchorsA[12..15]. Any other index returns null and leaves anchor untouched.
     */
    public final short[] getAnchors(byte index, int actionID, int frameID, short[] anchor)
    {
        int frameIndex = this.seqData[this.poseOffsets[actionID] + (frameID << 1)] & 1023;
        switch (index)
        {
            case 1:
                int a0 = (this.frameTable[frameIndex << 1] & 255) << 2;
                System.arraycopy(this.anchorsA, a0, anchor, 0, 4);
                return anchor;
            case 2:
                int b0 = (this.frameTable[(frameIndex << 1) + 1] & 255) << 2;
                System.arraycopy(this.anchorsB, b0, anchor, 0, 4);
                return anchor;
            default:
                return null;
        }
    }

    /**
     * Both pose values come from the entry's second short and lie in 0 to 15.
     */
    public final int getPoseA(int actionID, int frameID)
    {
        short pose = this.seqData[this.poseOffsets[actionID] + ((frameID << 1) + 1)];
        return (pose & 0xF00) >> 8;
    }

    public final int getPoseB(int actionID, int frameID)
    {
        short pose = this.seqData[this.poseOffsets[actionID] + ((frameID << 1) + 1)];
        return (pose & 0xF000) >> 12;
    }

    /**
     * True only on the last tick of the action, when the elapsed ticks (durations of the entries
     * before seq[0] plus seq[1]) equal the summed durations minus one. Example: durations 3 and 2
     * total 5; seq {1, 1} gives 3 + 1 = 4, so it returns true.
     */
    public final boolean isSequenceEnd(int actionID, short[] seq)
    {
        int totalFrames = 0;
        for (int i = 0; i < this.poseLengths[actionID]; i++)
        {
            int duration = this.seqData[this.poseOffsets[actionID] + (i << 1)];
            totalFrames += (duration >> 10) & 31;
        }
        int currentFrames = 0;
        for (int i = 0; i < seq[0]; i++)
        {
            int duration = this.seqData[this.poseOffsets[actionID] + (i << 1)];
            currentFrames += (duration >> 10) & 31;
        }
        currentFrames += seq[1];
        return currentFrames == totalFrames - 1;
    }

    /**
     * Advances one tick. Once an entry's duration is used up it moves to the next entry, and wraps
     * to 0 after poseLengths[oper] entries.
     */
    public final void advanceFrame(short oper, short[] seq)
    {
        int start;
        int duration;
        seq[1]++;
        duration = this.seqData[this.poseOffsets[oper] + (seq[0] << 1)];
        start = (duration >> 10) & 31;
        // Example with a duration of 3: seq[1] goes 1, then 2 and stays; on 3 it resets to 0 and
        // seq[0] moves on. A duration of 0 or 1 moves on after a single tick.
        if (seq[1] < start)
        {
            return;
        }
        seq[1] = 0;
        seq[0]++;
        if (seq[0] >= this.poseLengths[oper])
        {
            seq[0] = 0;
            return;
        }
    }

    /**
     * Reads the tables in the order the stream must follow; counts are big-endian shorts except
     * each slot's alt suit count, which is a single signed byte. Offset tables have one extra
     * trailing entry, seqData holds two shorts per entry and each anchor record four. defaultSuits
     * is null on a fresh instance, so it is always allocated here as zeros.
     */
    public static AnimationData load(DataInputStream ds)
            throws IOException
    {
        AnimationData data = new AnimationData();

        data.suitCount = ds.readShort();
        data.suitIds = new short[data.suitCount];
        data.currentSuits = new short[data.suitCount];
        data.suitFrames = new short[data.suitCount][];
        data.altSuits = new short[data.suitCount][];

        for (int i = 0; i < data.suitCount; i++)
        {
            data.suitIds[i] =  ds.readShort();
            data.currentSuits[i] = data.suitIds[i];
        }

        for (int i = 0; i < data.suitCount; i++)
        {
            int size = ds.readShort();
            data.suitFrames[i] = new short[size];
            for (int j = 0; j < size; j++)
            {
                data.suitFrames[i][j] = ds.readShort();
            }
        }

        for (int i = 0; i < data.suitCount; i++)
        {
            int size = ds.readByte();
            data.altSuits[i] = new short[size];
            for (int j = 0; j < size; j++)
            {
                data.altSuits[i][j] = ds.readShort();
            }
        }

        data.pieceCount =  ds.readShort();
        data.pieceRefs = new int[data.pieceCount];
        for (int i = 0; i < data.pieceCount; i++)
        {
            data.pieceRefs[i] = ds.readInt();
        }

        data.frameCount =  ds.readShort();
        data.frameTable = new byte[data.frameCount << 1];
        ds.readFully(data.frameTable);
        data.frameSizes = new byte[data.frameCount];
        ds.readFully(data.frameSizes);
        data.frameOffsets = new short[data.frameCount + 1];
        for (int i = 0; i < data.frameOffsets.length; i++)
        {
            data.frameOffsets[i] =  ds.readShort();
        }

        data.drawCount =  ds.readShort();
        data.drawOps = new int[data.drawCount];
        for (int i = 0; i < data.drawCount; i++)
        {
            data.drawOps[i] = ds.readInt();
        }

        data.poseCount =  ds.readShort();
        data.poseIndex = new byte[data.poseCount];
        ds.readFully(data.poseIndex);
        data.poseLengths = new byte[data.poseCount];
        ds.readFully(data.poseLengths);
        data.poseOffsets = new short[data.poseCount + 1];
        for (int i = 0; i < data.poseOffsets.length; i++)
        {
            data.poseOffsets[i] =  ds.readShort();
        }

        data.seqCount =  ds.readShort();
        data.seqData = new short[data.seqCount << 1];
        for (int i = 0; i < data.seqData.length; i++)
        {
            data.seqData[i] =  ds.readShort();
        }

        data.anchorCountA =  ds.readShort();
        data.anchorCountB =  ds.readShort();
        data.anchorsA = new short[data.anchorCountA << 2];
        data.anchorsB = new short[data.anchorCountB << 2];
        for (int i = 0; i < data.anchorsA.length; i++)
        {
            data.anchorsA[i] =  ds.readShort();
        }
        for (int i = 0; i < data.anchorsB.length; i++)
        {
            data.anchorsB[i] =  ds.readShort();
        }

        data.actionCount =  ds.readShort();
        data.actionData = new byte[(data.actionCount * 5)];
        ds.readFully(data.actionData);

        if (data.defaultSuits == null)
            data.defaultSuits = new short[data.suitCount];
        return data;
    }

    // Returns the slot whose suit id matches, or suitCount if none does.
    private int getSuitIndex(int id)
    {
        int i;
        for (i = 0; i < this.suitCount && this.suitIds[i] != id; i++)
        {
        }
        return i;
    }

    /**
     * Sets one bit for every suit id used by any slot, base or alternative, in a bitmask of 64 ids
     * per long; id 70 sets bit 6 of suitmark[1]. suitmark must be long enough for the largest id.
     */
    public final void markSuits(long[] suitmark)
    {
        for (int i = 0; i < this.suitIds.length; i++)
        {
            suitmark[this.suitIds[i] / 64] |= (1L << (this.suitIds[i] % 64));
            for (int j = 0; j < this.altSuits[i].length; j++)
            {
                suitmark[this.altSuits[i][j] / 64] |= (1L << (this.altSuits[i][j] % 64));
            }
        }

    }

    /**
     * suitIds, currentSuits, altSuits and the offset tables are kept, so markSuits still works
     * afterwards.
     */
    public final void release()
    {
        this.pieceRefs = null;
        this.frameTable = null;
        this.frameSizes = null;
        this.drawOps = null;
        this.poseIndex = null;
        this.poseLengths = null;
        this.seqData = null;
        this.anchorsA = null;
        this.anchorsB = null;
        this.actionData = null;
    }

    /**
     * poseIndex maps an action to a five-byte record in actionData; byte 0 is the type and byte 1
     * the parameter, both sign-extended from a byte.
     */
    public final short getActionType(short actionCode)
    {
        return this.actionData[(this.poseIndex[actionCode] * 5)];
    }

    public final int getActionParam(int actionCode)
    {
        return this.actionData[(this.poseIndex[actionCode] * 5 + 1)];
    }
}
