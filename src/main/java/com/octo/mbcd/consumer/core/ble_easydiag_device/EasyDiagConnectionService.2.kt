package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileDownloadResult
import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult
import com.galradex.nebualasdk.Data.SDKResults.ParametersReadResult
import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.InstallConfigFileProgressEnum

class EasyDiagConnectionService {

    internal class ParametersReadHandler(
        private val first: Boolean,
        private val second: Boolean,
        private val service: EasyDiagConnectionService
    ) : (ParametersReadResult) -> Unit {

        override operator fun invoke(prr: ParametersReadResult) {
            // The motion status is read from the parameter whose pid is 0x05; if it is missing or
            // its value is not numeric, the mode falls back to 0.0 and counts as not moving.
            var motionParam = prr.parameters.firstOrNull { it.pid == 0x05 }
            val motionMode: Double = motionParam?.value?.toDoubleOrNull() ?: 0.0

            when {
                // Only an exact 0.0 starts the configuration download; any other value, negative
                // included, is reported as the vehicle being in motion.
                motionMode == 0.0 -> {
                    // vehicle is not moving: download and install the configuration file
                    nebulaSdk
                            ?.downloadConfigFile(
                                    true,
                                    targetSerialNumber,
                                    first, second,
                                    ConfigFileProgressHandler(service),
                                    ConfigFileSuccessHandler(service))
                }
                else -> {
                    // The error code from the read result is passed along so the in-motion error
                    // keeps the reason the device gave.
                    service.dispatchError("ReadMotionStatus.VehicleInMotion", BaseError.ParameterDescriptionNotAvailable, prr.errorCode)
                }
            }
        }

        /**
         * Forwards each install progress step to the service, so the service stays the single
         * place that handles progress.
         */
        internal class ConfigFileProgressHandler(private val service: EasyDiagConnectionService) : (InstallConfigFileProgressEnum) -> Unit {

            override operator fun invoke(ife: InstallConfigFileProgressEnum) {

                service.onDownloadConfigFileProgress(ife)
            }
        }

        /**
         * Forwards the download result to the service once the configuration file download
         * finishes.
         */
        internal class ConfigFileSuccessHandler(private val service: EasyDiagConnectionService) : (ConfigurationFileDownloadResult) -> Unit {

            override operator fun invoke(cfdr: ConfigurationFileDownloadResult) {

                service.onDownloadConfigFileSuccess(cfdr)
            }
        }
    }

    /**
     * Routes current DTC results to the service; it holds no state of its own.
     */
    internal class OBD2ReadDTCsHandler(private val receiver: EasyDiagConnectionService) : (OBD2ReadDTCsResult) -> Unit {
        override operator fun invoke(prr: OBD2ReadDTCsResult) {
            receiver.onOBD2ReadDTCsResult(prr)
        }
    }
    /**
     * Same result type as the current DTC handler, but routed to the historic DTC callback, so the
     * two must not be swapped.
     */
    internal class HistoricDTCsHandler(private val receiver: EasyDiagConnectionService) : (OBD2ReadDTCsResult) -> Unit {
        override operator fun invoke(prr: OBD2ReadDTCsResult) {
            receiver.onOBD2ReadHistoricDTCsResult(prr)
        }
    }

}
