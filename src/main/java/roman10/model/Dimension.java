/*
 * Holds a width and height in pixels and lets Android pass them through a Parcel: writeToParcel
 * writes width then height as two ints, and CREATOR reads them back in that order.
 */
package roman10.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A width and height in pixels, handed between the screens and services inside GifSettings.
 */
public class Dimension implements Parcelable
{
    public int width;
    public int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(width);
        parcel.writeInt(height);
    }

    public static final Parcelable.Creator<Dimension> CREATOR = new Parcelable.Creator<Dimension>()
    {
        public Dimension createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the first readInt becomes width and the
            // second height, matching the write order.
            return new Dimension(in.readInt(), in.readInt());
        }

        public Dimension[] newArray(int size)
        {
            return new Dimension[size];
        }
    };
}
