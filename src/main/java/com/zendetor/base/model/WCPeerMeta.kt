/*
 * Carries a project id plus a peer's display metadata and makes it Parcelable. writeToParcel
 * writes the seven strings in declaration order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.zendetor.base.model

import android.os.Parcel
import android.os.Parcelable

data class WCPeerMeta(
    val walletConnectProjectId: String,
    val name: String,
    val icon: String,
    val url: String,
    val description: String,
    val redirect: String? = null,
    val verifyUrl: String? = null
) : Parcelable {
    /**
     * The first five reads use !!, so a parcel whose leading strings are null throws here;
     * redirect and verifyUrl may stay null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The write order must match the constructor's read order, or every later field is shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(walletConnectProjectId)
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeString(url)
        parcel.writeString(description)
        parcel.writeString(redirect)
        parcel.writeString(verifyUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WCPeerMeta> {
        override fun createFromParcel(parcel: Parcel): WCPeerMeta {
            return WCPeerMeta(parcel)
        }

        override fun newArray(size: Int): Array<WCPeerMeta?> {
            return arrayOfNulls(size)
        }
    }
}
