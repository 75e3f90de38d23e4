/*
 * Holds one MediaStore image or video row as immutable fields and can be passed between Android
 * components as a Parcelable. writeToParcel writes the eight fields in a fixed order, and the
 * Parcel constructor used by CREATOR reads them back in that same order. Adding, removing or
 * reordering a field therefore has to change both sides together.
 */
package com.evmelio.photo.surgery.fragment

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class MediaStoreData(@JvmField val rowId: Long, @JvmField val uri: Uri, @JvmField val bucketName: String, @JvmField val mimeType: String?, val dateTaken: Long, @JvmField val dateModified: Long, @JvmField val orientation: Int, val type: MediaType) : Parcelable {

    enum class MediaType {
        VIDEO,
        IMAGE
    }

    /**
     * Copy constructor that passes every field of msd to the primary constructor.
     */
    constructor(msd: MediaStoreData) : this(msd.rowId, msd.uri, msd.bucketName, msd.mimeType, msd.dateTaken, msd.dateModified, msd.orientation, msd.type)

    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            Uri.parse(parcel.readString()),
            parcel.readString() ?: "media",
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readInt(),
            MediaType.valueOf(parcel.readString()!!)) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeLong(rowId)
        // The Uri is written as its string form and rebuilt with Uri.parse on reading.
        writeString(uri.toString())
        writeString(bucketName)
        writeString(mimeType)
        writeLong(dateTaken)
        writeLong(dateModified)
        writeInt(orientation)
        writeString(type.name)
    }

    override fun toString(): String {
        return "MediaStoreData{" +
                "rowId=" + rowId +
                ", uri=" + uri +
                ", bucketName=" + bucketName +
                ", mimeType='" + mimeType + '\''.toString() +
                ", dateModified=" + dateModified +
                ", orientation=" + orientation +
                ", type=" + type +
                ", dateTaken=" + dateTaken +
                '}'.toString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaStoreData> = object : Parcelable.Creator<MediaStoreData> {
            override fun createFromParcel(parcel: Parcel): MediaStoreData {
                return MediaStoreData(parcel)
            }

            // CREATOR uses this to build arrays of the requested size with every slot null.
            override fun newArray(size: Int): Array<MediaStoreData?> {
                return arrayOfNulls(size)
            }
        }
    }

}
