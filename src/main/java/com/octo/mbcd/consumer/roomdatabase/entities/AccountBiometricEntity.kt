package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class AccountBiometricEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null
    var email = ""
    var password = ""

    var biometricEncryption = ""

    constructor() {}
    /**
     * Room uses the empty constructor; this one only fills the three stored fields, so the id is
     * left for Room to generate.
     */
    constructor(email: String, password: String, biometricEncryption: String) {
        this.email = email
        this.password = password
        this.biometricEncryption = biometricEncryption
    }
}
