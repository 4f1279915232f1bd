/*
 * A request body that pairs the token with a device type string.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies

class DeviceTypeRequest(val token: String, val deviceType: String)
