/*
 * Gson target for a JSON array of vehicle service items.
 */
package com.octo.mbcd.consumer.model

class GetVehicleServicesResponse : ArrayList<GetVehicleServicesResponseItem>()
