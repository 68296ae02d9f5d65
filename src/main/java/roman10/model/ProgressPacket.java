/*
 * Holds one snapshot of conversion progress in five public fields, with helpers that compare or
 * copy all five between packets.
 */
package roman10.model;

public class ProgressPacket
{
    public int msgType = 0;
    public int numOfFramesSoFar = 0;
    public long convertedFrame = 0;
    public long convertRate = 0;
    public int currentVideo = 0;

    /**
     * True only when every one of the five fields matches; a null argument throws
     * NullPointerException.
     */
    public boolean compare(ProgressPacket pOther)
    {
    	return msgType == pOther.msgType &&
    			convertedFrame == pOther.convertedFrame &&
    			convertRate == pOther.convertRate &&
    			numOfFramesSoFar == pOther.numOfFramesSoFar &&
    			currentVideo == pOther.currentVideo;
    }
    
    public void copyFromPP(ProgressPacket pSource)
    {
    	msgType = pSource.msgType;
    	convertRate = pSource.convertRate;
    	convertedFrame = pSource.convertedFrame;
    	numOfFramesSoFar = pSource.numOfFramesSoFar;
    	currentVideo = pSource.currentVideo;
    }
    
    /**
     * Same check as compare, but between its two arguments; the receiving object's own fields are
     * not read.
     */
    public boolean compareTwoPP(ProgressPacket pFirst, ProgressPacket pSecond)
    {
    	return pFirst.msgType == pSecond.msgType &&
    			pFirst.convertedFrame == pSecond.convertedFrame &&
    			pFirst.convertRate == pSecond.convertRate &&
    			pFirst.numOfFramesSoFar == pSecond.numOfFramesSoFar &&
    			pFirst.currentVideo == pSecond.currentVideo;
    }
    
    
    /**
     * Copies all five fields from src into dest and leaves the receiving object unchanged.
     */
    public void copyPP(ProgressPacket src, ProgressPacket dest)
    {
    	dest.msgType = src.msgType;
    	dest.convertRate = src.convertRate;
    	dest.convertedFrame = src.convertedFrame;
    	dest.numOfFramesSoFar = src.numOfFramesSoFar;
    	dest.currentVideo = src.currentVideo;
    }
}
