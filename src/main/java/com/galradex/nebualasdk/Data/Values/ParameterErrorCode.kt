package com.galradex.nebualasdk.Data.Values

public enum class ParameterErrorCode(val code: Int)
{
    /**
     * Declaration order differs from code order, because NotEvaluated (127) is listed last.
     */
    OK(0),
    UnknownError(1),                    //Undefined error
    ParamNotInConfigFile(2),            //"Parameter not in Config File"
    NetworkNotAvailable(10),            //"ECU network not available or no ECU responded on ECU's network(s)"
    ReplyTimeout(11),					//"No reply from HHT"
    RxCANMsgError(12),					//"Receive CAN Messsage error"
    InternalError(13),					//NC1701 device has an internal error
    IgnitionOff(14),
    VehicleNotStationary(15),

    /**
     * Each timeout code is its base code plus 128; ReplyTimeout 11 becomes 139, so bit 7 marks the
     * timeout variant.
     */
    TimeOutOK(128),
    TimeOutUnknownError(129),
    TimeOutParamNotInConfigFile(130),
    TimeOutNetworkNotAvailable(138),	    //"ECU network not available for time out parameter.
    TimeOutReplyTimeout(139),					//"No reply from module for time out parameter"
    TimeOutRxCANMsgError(140),                //"Received invalid CAN message from ECU"
    TimeOutInternalError(141),				//NC1701 device has encountered an internal error
    TimeOutIgnitionOff(142),
    TimeOutVehicleNotStationary(143),

    /**
     * 127 is the highest value without bit 7 set and is not a base code plus 128.
     */
    NotEvaluated(127)
}
