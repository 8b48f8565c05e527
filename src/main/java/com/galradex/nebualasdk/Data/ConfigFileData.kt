package com.galradex.nebualasdk.Data

class ConfigFileData {
    var HeaderConfig : List<Byte>
    var BodyConfig : List<Byte>

    constructor(configData: List<Byte>) {

        // The first 11 bytes form the header; shorter or exactly 11-byte data leaves both parts
        // empty. Both parts are views over configData.
        if (configData.size > 11) {
            HeaderConfig = configData.subList(0, 11)
            BodyConfig = configData.subList(11, configData.size)
        }
        else {
            HeaderConfig = emptyList()
            BodyConfig = emptyList()
        }

    }
}
