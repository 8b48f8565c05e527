package com.galradex.nebualasdk.Data.SDKResults

/**
 * Serializable so progress can be passed in serialized form. Both counts are stored as given, with
 * no range check.
 */
class FirmwareProgress : java.io.Serializable{

    var BlocksFlashed:Int
    var BlocksTotal:Int

    constructor(blocksFlashed:Int, blocksTotal:Int)
    {
        BlocksFlashed = blocksFlashed
        BlocksTotal = blocksTotal
    }
}
