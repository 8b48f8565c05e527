package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.octo.mbcd.consumer.model.GetVehicleServicesResponseItem

@Entity
class ServiceEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long?=null

    /**
     * No uniqueness is enforced on the vehicle id or the element type id; only id is the key.
     */
    var consumerVehicleId:Int? = null
    var serviceElementTypeId:Int? = null
    var email:String? = null
    var daysSinceLastService:Int? = 0
    var intervalDescription:String? = ""
    var lastService:String? = ""
    var milesInterval:Int? = 0
    var milesPercentToNextService:Int? = 0
    var milesToNextService:Int? = 0
    var serviceElementDescription:String? = ""
    var milesSinceLastServiceForDisplay:String? = ""
    var nextConsumerAppointment:String? = ""
    var milesToNextServiceForDisplay:String? = ""
    var milesIntervalForDisplay:String? = ""

    constructor() {}

    /**
     * A null item leaves all copied fields null. id stays null so Room assigns one on insert, and
     * email is set only when given.
     */
    constructor(item: GetVehicleServicesResponseItem?,email:String?) {
        consumerVehicleId = item?.consumerVehicleId
        serviceElementTypeId = item?.serviceElementTypeId
        daysSinceLastService = item?.daysSinceLastService
        intervalDescription = item?.intervalDescription
        lastService = item?.lastService
        milesInterval = item?.milesInterval
        milesPercentToNextService = item?.milesPercentToNextService
        milesToNextService = item?.milesToNextService
        serviceElementDescription = item?.serviceElementDescription
        milesSinceLastServiceForDisplay = item?.milesSinceLastServiceForDisplay
        nextConsumerAppointment = item?.nextConsumerAppointment
        milesToNextServiceForDisplay = item?.milesToNextServiceForDisplay
        milesIntervalForDisplay = item?.milesIntervalForDisplay
        if (email != null) {
            this.email = email
        }
    }

    /**
     * A null vehicle id or null mileage value is skipped, so the item keeps its own default for
     * it. The other nullable fields are copied as they are, nulls included.
     */
    fun toGetVehicleServicesResponseItem(): GetVehicleServicesResponseItem {
        val item = GetVehicleServicesResponseItem()
        consumerVehicleId?.let { item.consumerVehicleId = it }
        item.serviceElementTypeId = serviceElementTypeId
        item.daysSinceLastService = daysSinceLastService
        item.intervalDescription = intervalDescription
        item.lastService = lastService
        milesInterval?.let { item.milesInterval = it }
        milesPercentToNextService?.let { item.milesPercentToNextService = it }
        milesToNextService?.let { item.milesToNextService = it }
        item.serviceElementDescription = serviceElementDescription
        item.milesSinceLastServiceForDisplay = milesSinceLastServiceForDisplay
        item.nextConsumerAppointment = nextConsumerAppointment
        item.milesToNextServiceForDisplay = milesToNextServiceForDisplay
        item.milesIntervalForDisplay = milesIntervalForDisplay
        // isCached marks the item as read from this table.
        item.isCached = true
        return item
    }

    /**
     * id and email appear here even though the conversion to a response item drops them.
     */
    override fun toString(): String {
        return "ServiceEntity(id=$id, consumerVehicleId=$consumerVehicleId, " +
                "serviceElementTypeId=$serviceElementTypeId, email=$email, " +
                "daysSinceLastService=$daysSinceLastService, intervalDescription=$intervalDescription, " +
                "lastService=$lastService, milesInterval=$milesInterval, " +
                "milesPercentToNextService=$milesPercentToNextService, " +
                "milesToNextService=$milesToNextService, " +
                "serviceElementDescription=$serviceElementDescription, " +
                "milesSinceLastServiceForDisplay=$milesSinceLastServiceForDisplay, " +
                "nextConsumerAppointment=$nextConsumerAppointment), " +
                "milesToNextServiceForDisplay=$milesToNextServiceForDisplay), " +
                "milesIntervalForDisplay=$milesIntervalForDisplay)"
    }

}
