/*
 * Models the request body that asks the crypto service to encrypt or decrypt keyed payloads for
 * one endpoint. SerializedName sets the wire strings of its enums, and the companion converts
 * message types between this API and the SDK's MessageType.
 */
package com.amazon.sidewalk.internal.api.crypto

import androidx.annotation.Keep
import app.error.InvalidServerResponseError
import app.error.InvalidTypeError
import com.amazon.sidewalk.message.MessageType
import com.google.gson.annotations.SerializedName

@Keep
internal data class PerformCryptoServerRequest(
    val operation: Operation,
    val endpointId: String,
    val data: Map<String, Data>
) {
    /**
     * One entry of the data map; seqNo and type are optional.
     */
    @Keep
    internal data class Data(val payload: String, val seqNo: Int?, val type: PerformCryptoMessageType?)

    @Keep
    internal enum class Operation {
        @SerializedName("ENCRYPT") Encrypt,
        @SerializedName("DECRYPT") Decrypt
    }

    @Keep
    internal enum class PerformCryptoMessageType {
        /**
         * These wire strings must stay equal to the literals matched in
         * convertToSidewalkMessageType, which reads the raw string rather than the enum.
         */
        @SerializedName("CUSTOM_GET_CMD") CustomGet,
        @SerializedName("CUSTOM_SET_CMD") CustomSet,
        @SerializedName("CUSTOM_NOTIFY_CMD") CustomNotify,
        @SerializedName("CUSTOM_RESPONSE_CMD") CustomResponse;

        companion object {
            /**
             * Convert between the PerformCrypto service API message type (a Data object field) with the SDK equivalent
             */
            fun convertToSidewalkMessageType(messageTypeString: String?): MessageType {
                // Null or any unlisted string, such as a lowercase name, throws
                // InvalidServerResponseError wrapping InvalidTypeError instead of returning a
                // default.
                return when (messageTypeString) {
                    "CUSTOM_GET_CMD" -> MessageType.Get
                    "CUSTOM_SET_CMD" -> MessageType.Set
                    "CUSTOM_NOTIFY_CMD" -> MessageType.Notify
                    "CUSTOM_RESPONSE_CMD" -> MessageType.Response
                    else -> throw InvalidServerResponseError { InvalidTypeError() }
                }
            }

            /**
             * Convert between the PerformCrypto service API message type (a Data object field) with the SDK equivalent
             */
            fun convertToPerformCryptoMessageType(sidewalkMessageType: MessageType): PerformCryptoMessageType {
                // The when has no else branch, so adding a MessageType constant stops this from
                // compiling until it is mapped.
                return when (sidewalkMessageType) {
                    MessageType.Get -> CustomGet
                    MessageType.Set -> CustomSet
                    MessageType.Notify -> CustomNotify
                    MessageType.Response -> CustomResponse
                }
            }
        }
    }
}
