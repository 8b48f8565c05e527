/*
 * Gives Gson the generic list type for serial-number JSON.
 */
package com.octo.mbcd.consumer.work_background

import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import com.google.gson.reflect.TypeToken

class SerialNumberListType : TypeToken<ArrayList<SerialNumberModel>>()
