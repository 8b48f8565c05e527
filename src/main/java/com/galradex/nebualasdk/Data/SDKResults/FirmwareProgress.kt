/*
 * Serializable count of firmware blocks flashed so far against the total to flash.
 */
package com.galradex.nebualasdk.Data.SDKResults

class FirmwareProgress : java.io.Serializable{

    var blocksFlashed:Int
    var blocksTotal:Int

    constructor(blocksFlashed:Int, blocksTotal:Int)
    {
        this.blocksFlashed = blocksFlashed
        this.blocksTotal = blocksTotal
    }
}
