/*
 * Packs three counters into one int, the low eight bits of each going into bytes 0, 1 and 2, and
 * sets the top bit when the reference is flagged as 16-bit.
 */
package upm.virtualgateway.ims.sms;

public class PduInfoFlag
{
    private int[] counters;

    private static final int masks[] = { 0x000000FF, 0x0000FF00, 0x00FF0000 };
    private static final int shifts[] = { 0, 8, 16 };
    private static final int ref16bitMask = 0x80000000;

    private boolean isRef16bit = false;

    public PduInfoFlag(int refnr, int seqnr, int msgnr)
    {
        counters = new int[] { refnr, seqnr, msgnr };
    }

    public void setRef16bit(boolean isRef16bit)
    {
        this.isRef16bit = isRef16bit;
    }

    public int encode()
    {
        int ret = 0;
        for (int i = 0; i < 3; ++i)
        {
            // Example: 0x1234, 2, 3 encode to 0x00030234, and to 0x80030234 with the 16-bit flag;
            // bits 24 to 30 always stay zero.
            ret |= ((counters[i] << shifts[i]) & masks[i]);
        }

        if (isRef16bit)
        {
            ret |= ref16bitMask;
        }
        return ret;
    }
}
