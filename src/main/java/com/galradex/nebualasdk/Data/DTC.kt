package com.galradex.nebualasdk.Data

//All the pre-defined properties of DTC
class DTC constructor (pCode: Int, DTCCode: String) {

    /**
     * Both values are fixed at construction and never change.
     */
    val pCode:Int
    ///DTC name
    val DTCCode:String

    init {
        this.pCode = pCode;
        this.DTCCode = DTCCode;
    }

}
