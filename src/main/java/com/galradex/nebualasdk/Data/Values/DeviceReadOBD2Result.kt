/*
 * Declares DeviceReadOBD2Result as a class with no body or members.
 */
package com.galradex.nebualasdk.Data.Values

public class DeviceReadOBD2Result
