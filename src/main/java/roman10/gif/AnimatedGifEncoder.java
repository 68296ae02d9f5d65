package roman10.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import roman10.utils.Logger;

/**
 * Writes frames as an animated GIF89a. Each frame gets its own palette of at most 256 colours
 * (median cut) and LZW-compressed pixels. All frames take the size of the first one.
 */
public class AnimatedGifEncoder
{
    private OutputStream mOut;
    private String mWaterMark;
    private int mDelay;
    private int mRepeat = -1;
    private int mWidth, mHeight;

    public void setWaterMarkString(String pText)
    {
        mWaterMark = pText;
    }

    /** Delay between frames in milliseconds; the file stores hundredths of a second. */
    public void setDelay(int pMs)
    {
        mDelay = pMs / 10;
    }

    /** 0 loops forever, n > 0 loops n times, -1 plays once. Must be set before the first frame. */
    public void setRepeat(int pRepeat)
    {
        mRepeat = pRepeat;
    }

    public boolean start(OutputStream pOut)
    {
        mOut = pOut;
        return true;
    }

    public boolean addFrame(Bitmap pBmp)
    {
        try
        {
            if (mWidth == 0)
            {
                mWidth = pBmp.getWidth();
                mHeight = pBmp.getHeight();
                mOut.write("GIF89a".getBytes());
                writeShort(mWidth);
                writeShort(mHeight);
                mOut.write(new byte[]{0, 0, 0});  // no global colour table
                if (mRepeat >= 0)
                {
                    mOut.write(new byte[]{0x21, (byte) 0xff, 11});
                    mOut.write("NETSCAPE2.0".getBytes());
                    mOut.write(new byte[]{3, 1});
                    writeShort(mRepeat);
                    mOut.write(0);
                }
            }
            int[] px = new int[mWidth * mHeight];
            Bitmap frame = frameBitmap(pBmp);
            frame.getPixels(px, 0, mWidth, 0, 0, mWidth, mHeight);
            frame.recycle();
            byte[] idx = new byte[px.length];
            int[] pal = quantize(px, idx);
            int bits = 1;
            while ((1 << bits) < pal.length)
                bits++;
            // graphic control extension: no disposal, no transparency
            mOut.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
            writeShort(mDelay);
            mOut.write(new byte[]{0, 0, 0x2c});
            writeShort(0);
            writeShort(0);
            writeShort(mWidth);
            writeShort(mHeight);
            mOut.write(0x80 | (bits - 1));  // local colour table
            for (int i = 0; i < 3 << bits; i++)
                mOut.write(i / 3 < pal.length ? pal[i / 3] >> (16 - i % 3 * 8) : 0);
            writeLzw(idx, Math.max(2, bits));
            return true;
        }
        catch (IOException e)
        {
            Logger.e(this, "addFrame failed: " + e);
            return false;
        }
    }

    public boolean finish()
    {
        try
        {
            mOut.write(0x3b);
            mOut.close();
            return true;
        }
        catch (IOException e)
        {
            Logger.e(this, "finish failed: " + e);
            return false;
        }
    }

    /** A mutable ARGB copy at the GIF's size with the watermark in the bottom right corner. */
    private Bitmap frameBitmap(Bitmap pBmp)
    {
        Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawBitmap(pBmp, null, new Rect(0, 0, mWidth, mHeight), null);
        if (mWaterMark != null)
        {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(Math.max(9, mHeight / 20));
            p.setTextAlign(Paint.Align.RIGHT);
            float x = mWidth - 3, y = mHeight - p.descent() - 2;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2);
            p.setColor(Color.BLACK);
            c.drawText(mWaterMark, x, y, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            c.drawText(mWaterMark, x, y, p);
        }
        return bmp;
    }

    /**
     * Median cut: keeps splitting the box of pixels with the widest channel range at its median
     * until there are 256 boxes or none can be split, so up to 256 distinct colours stay exact.
     * Each box's mean is its palette colour and its pixels get its index.
     */
    private static int[] quantize(int[] pPx, byte[] pIdx)
    {
        long[] a = new long[pPx.length];
        for (int i = 0; i < a.length; i++)
            a[i] = i;
        ArrayList<int[]> boxes = new ArrayList<int[]>();
        boxes.add(box(pPx, a, 0, a.length));
        while (boxes.size() < 256)
        {
            int[] b = boxes.get(0);
            for (int[] o : boxes)
                if (o[2] > b[2])
                    b = o;
            if (b[2] == 0)
                break;
            for (int i = b[0]; i < b[1]; i++)
            {
                int pos = (int) a[i];
                a[i] = ((long) ((pPx[pos] >> b[3]) & 0xff) << 32) | pos;
            }
            Arrays.sort(a, b[0], b[1]);
            // cut at the median, moved to a change of value so that no channel value is split
            int mid = (b[0] + b[1]) / 2;
            long v = a[mid] >>> 32;
            while (mid > b[0] && a[mid - 1] >>> 32 == v)
                mid--;
            if (mid == b[0])
                while (a[mid] >>> 32 == v)
                    mid++;
            boxes.remove(b);
            boxes.add(box(pPx, a, b[0], mid));
            boxes.add(box(pPx, a, mid, b[1]));
        }
        int[] pal = new int[boxes.size()];
        for (int k = 0; k < pal.length; k++)
        {
            int[] b = boxes.get(k);
            long r = 0, g = 0, bl = 0;
            for (int i = b[0]; i < b[1]; i++)
            {
                int c = pPx[(int) a[i]];
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                bl += c & 0xff;
                pIdx[(int) a[i]] = (byte) k;
            }
            int n = b[1] - b[0];
            pal[k] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
        }
        return pal;
    }

    /** {from, to, widest channel range, shift of that channel}. */
    private static int[] box(int[] pPx, long[] pA, int pFrom, int pTo)
    {
        int[] b = {pFrom, pTo, 0, 0};
        for (int s = 0; s <= 16; s += 8)
        {
            int min = 255, max = 0;
            for (int i = pFrom; i < pTo; i++)
            {
                int v = (pPx[(int) pA[i]] >> s) & 0xff;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > b[2])
            {
                b[2] = max - min;
                b[3] = s;
            }
        }
        return b;
    }

    /** Variable-length LZW codes (up to 12 bits), packed LSB first into sub-blocks. */
    private void writeLzw(byte[] pIdx, int pMinBits) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        HashMap<Integer, Integer> dict = new HashMap<Integer, Integer>();
        int clear = 1 << pMinBits, next = clear + 2, size = pMinBits + 1;
        long acc = clear;
        int nbits = size, prefix = pIdx[0] & 0xff;
        for (int i = 1; i <= pIdx.length; i++)
        {
            int c = i < pIdx.length ? pIdx[i] & 0xff : -1;
            Integer v = dict.get(prefix << 8 | c);
            if (c >= 0 && v != null)
            {
                prefix = v;
                continue;
            }
            acc |= (long) prefix << nbits;
            nbits += size;
            // the last code adds an entry too, as a decoder does, so the end code gets the same size
            if (next < 4096)
                dict.put(prefix << 8 | c, next++);
            prefix = c;
            if (next == 4096)
            {
                acc |= (long) clear << nbits;
                nbits += size;
                dict.clear();
                next = clear + 2;
                size = pMinBits + 1;
            }
            else if (next > 1 << size)
            {
                size++;
            }
            for (; nbits >= 8; nbits -= 8, acc >>>= 8)
                buf.write((int) acc);
        }
        acc |= (long) (clear + 1) << nbits;  // end of information
        nbits += size;
        for (; nbits > 0; nbits -= 8, acc >>>= 8)
            buf.write((int) acc);
        mOut.write(pMinBits);
        byte[] data = buf.toByteArray();
        for (int off = 0, len; off < data.length; off += len)
        {
            mOut.write(len = Math.min(255, data.length - off));
            mOut.write(data, off, len);
        }
        mOut.write(0);
    }

    private void writeShort(int pV) throws IOException
    {
        mOut.write(pV & 0xff);
        mOut.write((pV >> 8) & 0xff);
    }
}
