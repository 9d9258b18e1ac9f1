/*
 * Pairs the read device info with the touch options in force.
 */
package response

import device.DeviceInfo
import device.TouchOptions

class ServerResponse(val deviceInfo: DeviceInfo, val touchOptions: TouchOptions)
