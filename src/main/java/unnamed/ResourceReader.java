/*
 * Reads a resource packed as a record count and that many sizes, as big-endian ints, then the
 * records back to back with each byte XORed with a key. open reads the header; readRecord then
 * returns records in order, and seekTo skips ahead without decoding. Both advance recordIndex.
 */
package unnamed;

import java.io.DataInputStream;

public final class ResourceReader
{
    public DataInputStream input;
    public int[] recordSizes;
    public byte xorKey = 0;
    public int recordIndex;

    public final void open(String path, byte key, Class clazz)
    {
        this.xorKey = key;
        this.recordIndex = 0;

        try
        {
            this.input = new DataInputStream(clazz.getResourceAsStream(path));
            this.recordSizes = new int[this.input.readInt()];

            for (int index = 0; index < this.recordSizes.length; ++index)
            {
                this.recordSizes[index] = this.input.readInt();
            }
        }
        catch (Exception e)
        {
            System.out.println("" + path + ":" + e);
        }

    }

    public final void close()
    {
        this.recordSizes = null;

        try
        {
            this.input.close();
        }
        catch (Exception e)
        {
            System.out.println("" + e);
        }

        this.input = null;
    }

    /**
     * A failed read is printed, yet the partly filled array is still returned and recordIndex
     * still advances.
     */
    public final byte[] readRecord()
    {
        byte[] bytes = new byte[this.recordSizes[this.recordIndex]];

        try
        {
            for (int index = 0; index < bytes.length; ++index)
            {
                bytes[index] = (byte)(this.input.readByte() ^ this.xorKey);
            }
        }
        catch (Exception e)
        {
            System.out.println("" + e);
        }

        ++this.recordIndex;
        return bytes;
    }

    public final void seekTo(int index)
    {
        try
        {
            // Skips the stored size of each record from the current one up to the target.
            for (int i = this.recordIndex; i < index; ++i)
            {
                this.input.skipBytes(this.recordSizes[i]);
            }
            
            this.recordIndex = index;
        }
        catch (Exception e)
        {
            System.out.println("" + e);
        }

    }
}
