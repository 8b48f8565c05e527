package com.galradex.nebualasdk.Data

import com.galradex.nebualasdk.Data.Values.CommandResponseCode
import com.galradex.nebualasdk.Data.Values.NAKCode

import app.ble.Logger
import app.ble.bytesToHex
import app.ble.joinHex
import app.ble.toHexString
import app.ble.toUnsigned

/// <summary>
/// Response from a device.
/// </summary>
class CommandResponse {

    /// <summary>
    /// Gets or sets a value indicating whether this instance is success (without errors).
    /// </summary>
    /// <value><c>true</c> if this instance is success; otherwise, <c>false</c>.</value>
    var IsSuccess: Boolean = false
        internal set;

    val isSuccess: Boolean get() = IsSuccess

    /// <summary>
    /// Gets or sets the data response.
    /// </summary>
    /// <value>The data.</value>
    var data : List<Byte>
        get() = _response
        /**
         * Setting the data runs validation at once, so IsSuccess, errorCode, NAK and message
         * always reflect the latest response assigned.
         */
        internal set(value) {
            _response = value
            validateResponse()
        }

    private var _response: List<Byte> = emptyList()

    private val _command : List<Byte>;

    /// <summary>
    /// Gets or sets the error code, if any.
    /// </summary>
    /// <value>The error code.</value>
    var errorCode : CommandResponseCode = CommandResponseCode.OK;

    var NAK : NAKCode = NAKCode.CMD_OK;

    /// <summary>
    /// Gets or sets the message, if any.
    /// </summary>
    /// <value>The message.</value>
    var message :String  = ""

    constructor(command :List<Byte>) {
        _command = command;
    }

    private fun validateACK() {
        Logger.debug(
            "ValidateAck",
            "Command: ${bytesToHex(_command).joinHex()}"
        )
        Logger.debug(
            "ValidateAck",
            "Response: ${bytesToHex(_response).joinHex()}"
        )
        val responseCode = _response[0].toUnsigned();

        Logger.debug(
            "ValidateAck",
            "ResponseCode: ${responseCode.toHexString()}"
        )
        // A positive reply echoes the command's first byte plus 0x80, e.g. command 0x22 expects 0x
        // A2 (0x22 + 0x80 = 0xA2).
        val positiveResponseCode = (_command[0].toUnsigned() + 0x80);
        Logger.debug(
            "ValidateAck",
            "Positive ResponseCode: ${positiveResponseCode.toHexString()}"
        )

        // Positive response code
        if( responseCode  ==  positiveResponseCode)  {
            Logger.debug("ValidateAck", "Success")
            IsSuccess = true;
        }
        else if(_command.size > 1)  {

            // Commands starting 0x40 0x0A or 0x40 0x0B count as successful even without the
            // positive response code.
            IsSuccess = (_command[0] == 0x40.toByte() && _command[1] == 0x0A.toByte()) ||
                        (_command[0] == 0x40.toByte() && _command[1] == 0x0B.toByte());
        }
        else {
            IsSuccess = false;
        }

        if (!IsSuccess) {
            message = "Error in response - ${bytesToHex(_response).joinHex()}";
        }
    }

    private fun validateNACK() {
        //get the NAK Code from the third byte
        NAK =
            NAKCode.values().firstOrNull{ it.code == _response.getOrNull(2)?.toUnsigned() } ?: NAKCode.NAK_WRONG_VERSION

        // Reset before the when, so only CMD_OK yields success.
        IsSuccess = false;

        when (NAK) {
            NAKCode.CMD_OK -> IsSuccess = true
            NAKCode.NAK_CRC_ERROR -> errorCode = CommandResponseCode.CRCError;
            NAKCode.NAK_CRC_FLASH_ERROR -> errorCode = CommandResponseCode.CRCError;
            NAKCode.CAN_RX_TIMEOUT,
            NAKCode.CAN_TX_TIMEOUT -> errorCode = CommandResponseCode.TimeoutExecutingCommand;
            NAKCode.NAK_DEVICE_IN_ERROR_MODE -> errorCode = CommandResponseCode.DeviceCrashed;
            NAKCode.NAK_CONFIG_FILE_MISSING -> errorCode = CommandResponseCode.MissingConfigFile;
            else -> errorCode = CommandResponseCode.CommandFailed;
        }

        if (!IsSuccess) {
            message = "Error in response ($NAK) - ${bytesToHex(_response).joinHex()}";
        }
    }

    private fun validateResponse() {
        //response code is first byte
        if (_response.count() > 1) {
            // A first byte of 0x7F marks a negative reply; anything else is checked as an
            // acknowledgement.
            if (_response[0] == 0x7F.toByte()) {
                // NACK
                validateNACK();
            }
            else {
                // ACK
                validateACK();
            }
        }
        else {
            // Replies of zero or one byte are treated as failures without reading any byte.
            IsSuccess = false;
            message = "Empty response from Device";
            errorCode = CommandResponseCode.CommandFailed;
        }
    }
}
