/*
 * An empty class with no fields or methods.
 */
package com.octo.mbcd.consumer.model

class VehicleMakeYearResponse {
}
