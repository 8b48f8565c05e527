/*
 * Splits configuration bytes into an 11-byte header and the rest as body.
 */
package com.galradex.nebualasdk.Data

class ConfigFileData {
    var headerConfig : List<Byte>
    var bodyConfig : List<Byte>

    constructor(configData: List<Byte>) {

        // Eleven bytes or fewer leave both header and body empty.
        if (configData.size > 11) {
            headerConfig = configData.subList(0, 11)
            bodyConfig = configData.subList(11, configData.size)
        }
        else {
            headerConfig = emptyList()
            bodyConfig = emptyList()
        }

    }
}
