/*
 * Holds a float strength and a bit field of effect switches: bit 0 smoother, 1 stretch, 2 thin, 3
 * camera, 4 background. Setters and getters go through setBit and isBit, and equals compares both
 * the flags and the strength.
 */
package ai.evroza.videochat;

public class VideoEffect {

    private float strength = 0.0f;
    private long flags = 0;

    public VideoEffect(long flags){
        this.flags = flags;
    }

    /**
     * Starts with strength 0.0, whereas reset sets it to 1.0, so a new instance and a reset one
     * are not equal.
     */
    public VideoEffect(){
        this(0);
    }

    @Override
    public String toString(){
        return "VideoEffect: {" +
                "smoother:" + isSmoother() +
                ", stretch:" + isStretch() +
                ", thin:" + isThin() +
                ", camera:" + isCamera() +
                ", background:" + isBackground() +
                "}";
    }

    /**
     * Summarizes a raw flag value without the background bit, unlike toString.
     */
    public static String describe(long flags){
        VideoEffect effect = new VideoEffect(flags);
        return "effect: {" +
                "smoother:" + effect.isSmoother() +
                ", stretch:" + effect.isStretch() +
                ", thin:" + effect.isThin() +
                ", camera:" + effect.isCamera() +
                "}";
    }

    public void copyFrom(VideoEffect src){
        this.strength = src.strength;
        this.flags = src.flags;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof VideoEffect)){
            return false;
        }

        if(obj == this){
            return true;
        }

        VideoEffect e = (VideoEffect)obj;

        return (e.strength == this.strength) && (e.flags == this.flags);
    }

    public void reset(){
        flags = 0;
        strength = 1.0f;
    }

    public void setFlags(long flags){
        this.flags = flags;
    }

    public long getFlags(){
        return this.flags;
    }

    public void setBackground(boolean background){
        setBit(4, background);
    }

    public boolean isBackground(){
        return isBit(4);
    }

    public void setSmoother(boolean smoother){
        setBit(0, smoother);
    }

    public boolean isSmoother(){
        return isBit(0);
    }

    public boolean isStretch(){
        return isBit(1);
    }

    public void setThin(boolean thin){
        setBit(2, thin);
    }

    public boolean isThin(){
        return isBit(2);
    }

    public void setCamera(boolean camera){
        setBit(3, camera);
    }

    public boolean isCamera(){
        return isBit(3);
    }

    /**
     * Clearing ANDs flags with flags XOR the mask, which keeps every other bit: for flags 0b10110
     * and bit 2, 0b10110 & 0b10010 gives 0b10010; if the bit is already clear the value is
     * unchanged.
     */
    private void setBit(int bit, boolean v){
        if(v)
            this.flags |= (1 << bit);
        else
            this.flags &= (flags ^ (1 << bit));
    }

    private boolean isBit(int bit){
        return (this.flags & (1 << bit)) != 0;
    }

}
