package com.galradex.nebualasdk.Data.Values

/**
 * Status response values from a Config File request.
 *
 * @property value Value of this enum.
 */
public enum class ConfigFileRequestStatus(val value: Int)
{
    /**
     * Only 1 is success; failures are negative and -4, -5 and -7 are not defined, so those codes
     * have no enum value.
     */
    ConfigFileSupplied(1),
    VehicleNotIdentified(-1),
    MultipleVehicleModelsIdentified(-2),
    ConfigFileNotAvailable(-3),
    ExceptionOccurred(-6),
    InvalidVINProvided(-8),
    DownloadQuotaExceeded(-9),
    VINBlank_IMEINotMapped(-10),
    DemoConfigurationFilesDepleted(-11),
    VehicleNotSupported(-12),
    BadRequest(-13),
    /**
     * Unlike its neighbours this one has no ConfigFile value in BaseError.
     */
    VehicleMustBeIdentified(-14),
    VehicleIdentificationInProgress(-15),
    VehicleIdentificationProcessing(-16)
}
