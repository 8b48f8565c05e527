package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.octo.mbcd.consumer.model.LoginResponse

@Entity
class LoginEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null
    var sessionToken = ""
    var email = ""
    /**
     * The property name differs from the stored column, so SQL against this table must name the
     * column password.
     */
    @ColumnInfo(name = "password")
    var encryptedPassword = ""
    var biometricEncryption = ""
    var success = false
    var sessionTokenValidSeconds = 0.0
    var customerId = 0
    var consumerId = 0
    var selectedVehicleId = -1
    /**
     * The stored column names keep the is prefix while the Kotlin properties drop it.
     */
    @ColumnInfo(name = "isVehicleScanned")
    var vehicleScanned = false
    var termsOfUseCheck = false
    @ColumnInfo(name = "isEnabledDoInBackground")
    var enabledDoInBackground = false
    var dealerId = -1
    var enableDiagnosticsDebug = false

    constructor() {}
    /**
     * Every field is overwritten from the response, and id is the only one copied conditionally.
     */
    constructor(loginResponse: LoginResponse) {
        success = loginResponse.isSuccess
        sessionToken = loginResponse.token
        sessionTokenValidSeconds = loginResponse.tokenValidSeconds
        customerId = loginResponse.customerId
        consumerId = loginResponse.consumerId
        vehicleScanned = loginResponse.IsVehicleScanned
        email = loginResponse.email
        selectedVehicleId = loginResponse.selectedVehicleId
        dealerId = loginResponse.dealerId
        // A negative id, such as -1, leaves id null so Room assigns a new key on insert. An id of
        // 0 or more is kept as it is.
        if (loginResponse.id > -1) {
            id = loginResponse.id
        }
        termsOfUseCheck = loginResponse.termsOfUseCheck
        enabledDoInBackground = loginResponse.isEnabledDoInBackground
        biometricEncryption = loginResponse.biometricEncryption
        encryptedPassword = loginResponse.encryptedPassword
        enableDiagnosticsDebug = loginResponse.enableDiagnosticsDebug
    }

    fun toLoginResponse(): LoginResponse {
        // email is passed twice, filling two LoginResponse parameters from the one stored column.
        // The constructor has no parameter for the diagnostics-debug flag, so it is copied after.
        return LoginResponse(
            success,
            sessionToken,
            sessionTokenValidSeconds,
            customerId,
            consumerId,
            vehicleScanned,
            email,
            selectedVehicleId,
            dealerId,
            id,
            termsOfUseCheck,
            enabledDoInBackground,
            biometricEncryption,
            encryptedPassword,
            email
        ).also { it.enableDiagnosticsDebug = enableDiagnosticsDebug }
    }

    /**
     * The password is replaced by a fixed mask, so it never appears in the output. The session
     * token and biometric string are printed as they are.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("id: $id")
        builder.append("\tsuccess: $success")
        builder.append("\tsessionToken: $sessionToken")
        builder.append("\tsessionTokenValidSeconds: $sessionTokenValidSeconds")
        builder.append("\tcustomerId: $customerId")
        builder.append("\tconsumerId: $consumerId")
        builder.append("\tisVehicleScanned: $vehicleScanned")
        builder.append("\ttermsOfUseCheck: $termsOfUseCheck")
        builder.append("\tisEnabledDoInBackground: $enabledDoInBackground")
        builder.append("\temail: $email")
        builder.append("\tselectedVehicleId: $selectedVehicleId")
        builder.append("\tbiometricEncryption: $biometricEncryption")
        builder.append("\tpassword: *****")
        builder.append("\\enableDiagnosticsDebug: $enableDiagnosticsDebug\"")

        return builder.toString()
    }
}
