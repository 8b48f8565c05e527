/*
 * Room row that caches one HealthItem, tagged with an email. The constructor copies a HealthItem
 * in, and toHealthItem copies it back marked as cached. consumerVehicleId is the primary key, so
 * at most one row per vehicle id can exist.
 */
package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.octo.mbcd.consumer.model.HealthItem

@Entity
class ConditionEntity {
    @PrimaryKey
    var consumerVehicleId:Int? = null
    var category:String? = ""
    var condition: Int? = 0
    var faultCodeType: Int? = 0
    var conditionDescription: String? = ""
    var dateRead: String? = ""
    var description: String? = ""
    var section: String? = ""
    var type: String? = ""
    var email:String? = null

    constructor() {}
    /**
     * A null item leaves every copied field null, including the key. email is set only when given
     * and otherwise stays null.
     */
    constructor(item: HealthItem?, email: String?) {
        consumerVehicleId = item?.consumerVehicleId
        category = item?.category
        condition = item?.condition
        faultCodeType = item?.faultCodeType
        conditionDescription = item?.conditionDescription
        dateRead = item?.dateRead
        description = item?.description
        section = item?.section
        type = item?.type
        if (email != null) {

            this.email = email
        }
    }

    /**
     * A null key, condition or fault-code type is skipped, so the HealthItem keeps its own default
     * for it. email is not copied back, and isCached marks the item as read from this table.
     */
    fun toHealthItem(): HealthItem {
        val item = HealthItem()
        consumerVehicleId?.let { item.consumerVehicleId = it }
        item.category = category
        condition?.let { item.condition = it }
        faultCodeType?.let { item.faultCodeType = it }
        item.conditionDescription = conditionDescription
        item.dateRead = dateRead
        item.description = description
        item.section = section
        item.type = type
        item.isCached = true
        return item
    }
}
