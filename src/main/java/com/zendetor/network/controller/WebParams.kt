/*
 * Carries a web request's kind, optional login type, optional signing input and extra string
 * parameters between Android components through a Parcel. writeToParcel writes the fields in a
 * fixed order and puts a 0/1 presence flag before each nullable one. Creator.createFromParcel
 * reads them back in exactly that order, so the two methods must change together.
 */
package com.zendetor.network.controller

import android.os.Parcel
import android.os.Parcelable
import com.zendetor.base.model.LoginType
import com.zendetor.network.service.model.SignInput

data class WebParams(
    var webType: WebType,
    val loginType: LoginType?,
    var signInput: SignInput?,
    val extParams: MutableMap<String, String?>? = HashMap()
): Parcelable {

    override fun describeContents(): Int {
        return 0;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The enum is written by its name, so renaming a WebType constant makes valueOf throw when
        // the parcel is read.
        parcel.writeString(webType.name)

        if (loginType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(loginType.name)
        }

        if (signInput == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // SignInput writes its fields inline into the same parcel, so the reader calls
            // SignInput.CREATOR directly after the flag.
            signInput?.writeToParcel(parcel, flags)
        }

        if (extParams == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The size goes before the entries so the reader knows how many pairs to read; {a=1,
            // b=null} becomes 1, 2, "a", "1", "b", null.
            parcel.writeInt(extParams.size)
            for ((key, value) in extParams) {
                parcel.writeString(key)
                parcel.writeString(value)
            }
        }
    }

    class Creator : Parcelable.Creator<WebParams> {

        override fun createFromParcel(parcel: Parcel): WebParams {
            val webTypeName = parcel.readString()
            val webType = WebType.valueOf(webTypeName!!)

            val loginType = if (parcel.readInt() == 0) {
                null
            } else {
                val loginTypeStr = parcel.readString()
                LoginType.valueOf(loginTypeStr!!)
            }

            val signInput = if (parcel.readInt() == 0) {
                null
            } else {
                SignInput.CREATOR.createFromParcel(parcel)
            }

            val extParams = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                // LinkedHashMap keeps the written entry order, and null values are restored as
                // null.
                val map = LinkedHashMap<String, String?>(size)
                for (i in 0 until size) {
                    map[parcel.readString()!!] = parcel.readString()
                }
                map
            }

            return WebParams(webType, loginType, signInput, extParams)
        }

        override fun newArray(size: Int): Array<WebParams?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebParams> = Creator()
    }
}
