/*
 * Holds the options for one GIF conversion (frame delay, repeat, size, frame count and color
 * setting) and lets them travel between components as a Parcelable. The Parcel constructor and
 * CREATOR rebuild an object by reading the fields in the order writeToParcel writes them.
 */
package roman10.gif;

import android.os.Parcel;
import android.os.Parcelable;

import roman10.model.Dimension;

public class GifSettings implements Parcelable
{

    public int mDelay;
    public int mRepeat;
    public Dimension mDim;
    public int mNumOfFrames;
    //-100 means grayscale, other values of 0 or less skip color reduction
    public int mColors;

    /**
     * Defaults are a delay of 100, repeat 0, a 320x240 size, a frame count of 0 and 256 colors.
     */
    public GifSettings()
    {
        mDelay = 100;
        mRepeat = 0;
        mDim = new Dimension(320, 240);
        mNumOfFrames = 0;
        mColors = 256;
    }

    public static GifSettings newCopy(GifSettings pSettings)
    {
        GifSettings newSettings = new GifSettings();
        newSettings.mDelay = pSettings.mDelay;
        newSettings.mRepeat = pSettings.mRepeat;
        // A new Dimension is built so that the copy and its source do not share one size object; a
        // null source throws NullPointerException.
        newSettings.mDim = new Dimension(pSettings.mDim.width, pSettings.mDim.height);
        newSettings.mNumOfFrames = pSettings.mNumOfFrames;
        newSettings.mColors = pSettings.mColors;
        return newSettings;
    }

    public GifSettings(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(mDelay);
        parcel.writeInt(mRepeat);
        // Fields are written in a fixed order that readFromParcel must mirror exactly, and mDim
        // must be a Parcelable Dimension for writeParcelable to accept it.
        parcel.writeParcelable(mDim, flags);
        parcel.writeInt(mNumOfFrames);
        parcel.writeInt(mColors);
    }

    private void readFromParcel(Parcel parcel)
    {
        mDelay = parcel.readInt();
        mRepeat = parcel.readInt();
        mDim = parcel.readParcelable(Dimension.class.getClassLoader());
        mNumOfFrames = parcel.readInt();
        mColors = parcel.readInt();
    }

    public static final Parcelable.Creator<GifSettings> CREATOR = new Parcelable.Creator<GifSettings>()
    {

        public GifSettings createFromParcel(Parcel in)
        {
            return new GifSettings(in);
        }

        public GifSettings[] newArray(int size)
        {
            return new GifSettings[size];
        }
    };
}
