/*
 * Holds a signing request as a method string and a message, and parcels both as two strings
 * written and read in the same order.
 */
package com.zendetor.network.service.model

import android.os.Parcel
import android.os.Parcelable

data class SignInput(
    val method: String,
    val message: String
): Parcelable {

    /**
     * A constant's value can differ from its name; for example, personalSign holds
     * "personal_sign".
     */
    enum class Method(val value: String) {
        signTransaction("signTransaction"),
        signAndSendTransaction("signAndSendTransaction"),
        signMessage("signMessage"),
        signAllTransactions("signAllTransactions"),
        ethSendTransaction("eth_sendTransaction"),
        personalSign("personal_sign"),
        personalSignUnique("personal_sign_uniq"),
        signTypedData("eth_signTypedData"),
        signTypedDataV1("eth_signTypedData_v1"),
        signTypedDataV3("eth_signTypedData_v3"),
        signTypedDataV4("eth_signTypedData_v4"),
    }

    override fun describeContents(): Int {
        return 0;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(method)
        parcel.writeString(message)
    }

    class Creator : Parcelable.Creator<SignInput> {
        override fun createFromParcel(parcel: Parcel): SignInput {
            // Reads method and then message to match writeToParcel; a null string in the parcel
            // throws at !!.
            return SignInput(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<SignInput?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SignInput> = Creator()
    }

}
