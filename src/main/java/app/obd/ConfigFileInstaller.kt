/*
 * Installs a config file on a device in a fixed sequence: it reads the status, reads the VIN,
 * optionally runs the identify-vehicle script, generates a cloud key, downloads the file, installs
 * it, re-reads the status and uploads a verification. Each step after the first runs only while
 * the shared result still reports success. A failure replaces that result, so later steps are
 * skipped, and whatever result stands at the end is returned. Progress callbacks mark the start of
 * the identify, download, install and verify steps. Reset delegates straight to the device.
 */
package app.obd

import app.ble.HexUtils
import app.ble.Logger
import app.remote.ConfigFileRetriever
import com.galradex.nebualasdk.Data.ConfigFileData
import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileDownloadResult
import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileEraseResult
import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.ConfigFileDetails
import com.galradex.nebualasdk.Data.Values.ConfigFileRequestStatus
import com.galradex.nebualasdk.Data.Values.ConfigFileStatus
import com.galradex.nebualasdk.Data.Values.InstallConfigFileProgressEnum
import com.galradex.nebualasdk.Data.Values.VINStatus

internal class ConfigFileInstaller {

    /**
     * Cloud client used twice, first to download the file and then to upload the verification,
     * with the same generated key both times.
     */
    private val cloudService = ConfigFileRetriever()
    /**
     * Used only when performIdentify is true.
     */
    private val identifyRunner = ScriptRunner()

    /**
     * Run the full install flow.  Skips the already-installed check when skipStatus=true.
     */
    fun installConfigFile(
        device: DeviceManager,
        forceDownload: Boolean,
        deviceIdentifier: String,
        timeoutMs: Int,
        apiKey: String,
        accessToken: String,
        token: String,
        performIdentify: Boolean,
        skipStatus: Boolean,
        progressUpdate: (InstallConfigFileProgressEnum) -> Unit,
    ): ConfigurationFileDownloadResult {
        val logger = Logger.instance
        logger.info("InstallConfigFile", "START")
        logger.info("InstallConfigFile", "Reading ConfigFile status")

        // The default-constructed result is the one returned when no step replaces it, so every
        // later block is gated on result.success.
        var result = ConfigurationFileDownloadResult()
        val statusRead = device.readConfigFileStatus()

        // A failed status read ends the flow with a GenericFailure carrying the read's error type.
        if (!statusRead.success) {
            result = ConfigurationFileDownloadResult(
                "InstallConfigFile.GenericFailure",
                0,
                statusRead.errorType
            )
            logger.error("InstallConfigFile", statusRead.errorMessage)
        } else {
            // With skipStatus true, the flow continues even when a config file is already
            // installed or in an error state.
            if (!skipStatus) {
                when (statusRead.status) {
                    ConfigFileStatus.CURRENT_CONFIG_FILE_DOWNLOADED,
                    ConfigFileStatus.CURRENT_CONFIG_FILE_DOWNLOADED_AND_NFX -> {
                        logger.info("InstallConfigFile", "Config File already installed, please reset before trying again")
                        result = ConfigurationFileDownloadResult(
                            "InstallConfigFile.AlreadyInstalled",
                            0,
                            BaseError.ConfigFileBadRequest,
                        )
                    }
                    // Error and unknown statuses produce the same AlreadyInstalled result and log
                    // as an installed file. Any other status falls to the empty else and leaves
                    // result unchanged.
                    ConfigFileStatus.CURRENT_CONFIG_FILE_ERROR,
                    ConfigFileStatus.UNKNOWN_STATUS_CODE -> {
                        logger.info("InstallConfigFile", "Config File already installed, please reset before trying again")
                        result = ConfigurationFileDownloadResult(
                            "InstallConfigFile.AlreadyInstalled",
                            0,
                            BaseError.ConfigFileBadRequest,
                        )
                    }
                    else -> { }
                }
            }
            // Logged whenever the read itself succeeded, including when the status check above has
            // just set a failure.
            logger.info("InstallConfigFile", "ConfigFile status read - ${statusRead.status}")
        }

        // Read VIN
        var vin = ""
        // The VIN stays empty if this block is skipped, but every later step is then skipped too.
        if (result.success) {
            logger.debug("InstallConfigFile", "Reading VIN")
            val vinResult = device.readVin()
            if (!vinResult.success) {
                result = ConfigurationFileDownloadResult(
                    vinResult.errorMessage,
                    0,
                    vinResult.errorType,
                )
                logger.error("InstallConfigFile", result.errorMessage)
            } else if (vinResult.vinStatus == VINStatus.Okay) {
                vin = vinResult.vin!!
                logger.debug("InstallConfigFile", "VIN read - $vin")
            } else {
                result = ConfigurationFileDownloadResult(
                    vinResult.errorMessage,
                    0,
                    vinResult.errorType,
                )
                logger.debug("InstallConfigFile", result.errorMessage)
            }
        }

        // Identify Vehicle script
        if (result.success && performIdentify) {
            // Sent before the script runs, and only when performIdentify is true.
            progressUpdate.invoke(InstallConfigFileProgressEnum.START_IDENTIFY)
            logger.debug("InstallConfigFile", "Executing Identify Vehicle Script")
            val identifyResponse = identifyRunner.executeIdentifyVehicle(
                accessToken, token, device, timeoutMs, apiKey, vin, deviceIdentifier
            )
            logger.info("InstallConfigFile", "Identify Vehicle Script: ${identifyResponse.success}\t-\t${identifyResponse.message}")
            if (identifyResponse.success) {
                logger.info("InstallConfigFile", "Identify Vehicle Script executed correctly")
            } else {
                // Uses the script's message and error code through the two-argument constructor,
                // so no BaseError is supplied here.
                result = ConfigurationFileDownloadResult(identifyResponse.message, identifyResponse.errorCode)
                logger.error("InstallConfigFile", result.errorMessage)
            }
        }

        // Generate web request key
        var key = emptyList<Byte>()
        if (result.success) {
            logger.debug("InstallConfigFile", "Generating ConfigFile Cloud Authentication Key")
            // The key comes from the device using the API key, the VIN read above and the device
            // identifier. It is then sent with both the download and the verification upload.
            val keyResponse = device.generateConfigFileKey(timeoutMs, apiKey, vin, deviceIdentifier)
            // Any key failure is reported as CheckCredentials, and keyResponse.message is only
            // logged.
            if (!keyResponse.isSuccess) {
                logger.debug("InstallConfigFile", "Could not generate a web request key - ${keyResponse.message}")
                result = ConfigurationFileDownloadResult(
                    "InstallConfigFile.AuthKeyFailure",
                    0,
                    BaseError.CheckCredentials,
                )
            } else {
                key = keyResponse.data
                logger.debug("InstallConfigFile", "Cloud authentication key generated - ${HexUtils.toHexString(HexUtils.toByteArray(key))}")
            }
        }

        // Download config file
        var configFileData: ConfigFileData? = null
        if (result.success) {
            logger.debug("InstallConfigFile", "Downloading ConfigFile from cloud")
            progressUpdate.invoke(InstallConfigFileProgressEnum.START_DOWNLOAD)
            // forceDownload is passed through to the cloud request unchanged.
            val downloadResult: ConfigFileDetails = cloudService.getConfigFile(
                accessToken, token, key, deviceIdentifier, forceDownload
            )
            if (downloadResult.success) {
                configFileData = downloadResult.file
                logger.debug("InstallConfigFile", "ConfigFile downloaded from cloud")
            } else {
                val statusCode = downloadResult.status
                result = ConfigurationFileDownloadResult(
                    when (statusCode) {
                        ConfigFileRequestStatus.ConfigFileNotAvailable.value -> "ConfigFileRequestStatus.ConfigFileNotAvailable"
                        ConfigFileRequestStatus.ExceptionOccurred.value -> "ConfigFileRequestStatus.ExceptionOccurred"
                        ConfigFileRequestStatus.DownloadQuotaExceeded.value -> "ConfigFileRequestStatus.DownloadQuotaExceeded"
                        else -> "ConfigFileRequestStatus.GenericFailure"
                    },
                    downloadResult.errorCode,
                    BaseError.ConfigFileErrorOccurred
                )
                logger.debug("InstallConfigFile", result.errorMessage)
            }
        }

        // Install
        if (result.success) {
            logger.debug("InstallConfigFile", "Installing downloaded ConfigFile")
            progressUpdate.invoke(InstallConfigFileProgressEnum.START_INSTALL)
            // configFileData is set only when the download succeeded, and this block runs only on
            // that path, so it is non-null here.
            val installResult = device.installConfigFile(configFileData!!)
            if (installResult.success) {
                logger.debug("InstallConfigFile", "ConfigFile installed")
            } else {
                logger.error("InstallConfigFile", "Error installing ConfigFile - ${installResult.errorMessage}")
                result = ConfigurationFileDownloadResult(
                    "InstallConfigFile.GenericFailure",
                    0,
                    installResult.errorType
                )
            }
        }

        // Verify install
        if (result.success) {
            logger.info("InstallConfigFile", "Validating Config File was installed")
            progressUpdate.invoke(InstallConfigFileProgressEnum.START_VERIFY)
            val statusResult = device.readConfigFileStatus()
            logger.debug("InstallConfigFile", "Config File status is ${statusResult.status}")
            // Only unknown and error statuses count as a failed install. Every other status read
            // back here is treated as installed.
            if (statusResult.status == ConfigFileStatus.UNKNOWN_STATUS_CODE ||
                statusResult.status == ConfigFileStatus.CURRENT_CONFIG_FILE_ERROR
            ) {
                // The result takes the error type from this second status read, not from the
                // install call.
                logger.error("InstallConfigFile", "Error installing ConfigFile, status ${statusResult.status}. ${statusResult.errorMessage}")
                result = ConfigurationFileDownloadResult(
                    "InstallConfigFile.GenericFailure",
                    0,
                    statusResult.errorType
                )
            } else {
                logger.debug("InstallConfigFile", "Config file installed")
            }
        }

        // Config File Verification
        if (result.success) {
            logger.info("InstallConfigFile", "Reading Config File Verification from device")
            val verificationResponse = device.verifyConfigFile()
            // A failed verification read is only logged. The result is not changed, so the method
            // still reports success.
            if (!verificationResponse.isSuccess) {
                logger.error("InstallConfigFile", "Unable to Verify Config File")
            } else {
                logger.debug("InstallConfigFile", "Uploading Config File Verification")
                // The upload's return value is not checked and does not affect the result.
                cloudService.verify(accessToken, token, deviceIdentifier, key, verificationResponse.data)
            }
        }

        logger.debug("InstallConfigFile", "END")
        return result
    }

    /**
     * Performs no status check and adds no error mapping. The device's erase result is returned as
     * is, between START and END debug logs.
     */
    fun resetConfigFile(device: DeviceManager): ConfigurationFileEraseResult {
        Logger.instance.debug("nebsdkResetConfigFile", "START")
        val result = device.resetConfigFile()
        Logger.instance.debug("nebsdkResetConfigFile", "END")
        return result
    }
}
