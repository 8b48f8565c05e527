package com.galradex.nebualasdk.Data

/// <summary>
/// Base class for status events.
/// </summary>
abstract class BaseStatus {
    /// <summary>
    /// Gets or sets the reason.
    /// </summary>
    /// <value>The reason.</value>
    var Reason = "";
}
