/*
 * Collects the segments of one concatenated SMS in an array sized by the expected part count, slot
 * i holding part i+1, and reports when every slot is filled.
 */
package upm.virtualgateway.ims.sms;

public class IncomingSmsConcatenationHolder
{
    private int totalParts;

    private IncomingSms[] parts;

    /**
     * A part count of zero gives an empty array, so isAllCollected is true at once and
     * getFirstPart throws ArrayIndexOutOfBoundsException.
     */
    public IncomingSmsConcatenationHolder(int totalParts)
    {
        this.totalParts = totalParts;
        this.parts = new IncomingSms[totalParts];
    }

    public void add(IncomingSms sms)
    {
        // Part numbers outside 1..totalParts are dropped silently; a repeated part number replaces
        // the earlier segment.
        if(sms.getConcatenationPartNumber() > 0 && sms.getConcatenationPartNumber() <= totalParts)
        {
            this.parts[sms.getConcatenationPartNumber() - 1] = sms;
        }
    }

    public boolean isAllCollected()
    {
        for(IncomingSms sms : parts)
        {
            if(sms == null)
            {
                return false;
            }
        }
        return true;
    }

    public IncomingSms[] getParts()
    {
        return parts;
    }

    public IncomingSms getFirstPart()
    {
        return this.parts[0];
    }
}
