/*
 * Error kinds stored as errorType on results. VINReadResult maps Okay to OK and each other
 * VINStatus to its VINRead constant. Unknown is the default errorType of the message constructors
 * in ScriptDTCsResult, VINReadResult and InstallConfigFileResult.
 */
package com.galradex.nebualasdk.Data.Values

public enum class BaseError
{
    OK,
    Unknown,
    // Internet
    InternetConnection,
    CheckCredentials,
    InternalServerError,
    // Device
    DeviceTimeoutWritingData,
    DeviceInvalidMessageFormat,
    DeviceCRCError,
    DeviceNotConnected,
    DevicePreviousCommandInProgress,
    VINReadIgnitionOff,
    VINReadNotPresentOrInvalid,
    VINReadNoEcuReplied,
    ParameterDescriptionNotAvailable,

    // Configfile
    ConfigFileVehicleNotIdentified,
    ConfigFileMultipleVehicleModelsIdentified,
    ConfigFileNotAvailable,
    ConfigFileErrorOccurred,
    ConfigFileInvalidVINProvided,
    ConfigFileDownloadQuotaExceeded,
    ConfigFileVINBlankIMEINotMapped,
    ConfigFileDemoConfigFilesDepleted,
    ConfigFileVehicleNotSupported,
    ConfigFileBadRequest,
    ConfigFileVehicleIdentificationInProgress,
    ConfigFileVehicleResultsBeingProcessed
}
