package com.galradex.nebualasdk.Data

import java.util.UUID

/// <summary>
/// Device Descriptor class
/// </summary>
data class DeviceDescriptor(val ServiceUUID: UUID, val TxCharacteristicUuid: UUID, val RxCharacteristicUuid: UUID)
