/*
 * Builds a short-lived offline access code, broadcasts its digits in a Bluetooth LE advertisement,
 * and checks typed codes with no network. generateBreakGlassTicket passes a string made of the
 * first eight fingerprint characters and the current 30-second slot to
 * KeystoreCryptoService.deriveVaultKeyViaPrf. It turns the first four returned bytes into an
 * eight-digit code and records the event in DataAccessAuditLog. startBleEmergencyBeacon advertises
 * that code and posts stopBleEmergencyBeacon to the main looper. The object keeps the advertiser,
 * its callback, the pending stop task and a broadcasting flag as shared state, and
 * verifyTicketOffline repeats the derivation for neighbouring slots.
 */
package ua.com.bralania.id.companion

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object BreakGlassEmergencyChannelManager {
    private const val TAG = "BreakGlassBLE"
    val EMERGENCY_SERVICE_UUID: UUID = UUID.fromString("0000FE26-0000-1000-8000-00805F9B34FB")
    /**
     * Set only by the advertise callback on success and cleared on failure or by
     * stopBleEmergencyBeacon, whose getAndSet reads and clears it in one step.
     */
    private val isBeaconBroadcasting = AtomicBoolean(false)
    /**
     * Bound to the main looper, so the delayed auto-stop runs there whatever thread started the
     * beacon.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept with advertiseCallback because stopAdvertising must receive the same callback object
     * that startAdvertising got; stop clears both.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    private var advertiseCallback: AdvertiseCallback? = null
    /**
     * Pending auto-stop task, kept so a manual stop or a restart can cancel it before it fires
     * against a later beacon.
     */
    private var beaconShutdownRunnable: Runnable? = null
    /**
     * Shared by generation and verification; changing it changes every code and every expiry.
     */
    private const val TIME_SLOT_SECONDS = 30L

    data class BreakGlassTicket(
        val ticketId: String,
        val numericCode: String, // e.g. "8294-7721"
        val timeSlot: Long,
        val expiresAt: Long, // Deadline for the 30s time slot window
        val hardwareFingerprint: String,
        val rawPayload: String
    )

    // Generate a time-sliced offline trust ticket
    fun generateBreakGlassTicket(context: Context): BreakGlassTicket {
        val hwFingerprint = SecurityAttestationManager.getHardwareFingerprint()
        val shortHw = hwFingerprint.replace("-", "").take(8).uppercase()
        /**
         * Integer division floors to the slot index: 1,000,000,000,000 ms gives 1,000,000,000 s
         * and slot 33,333,333.
         */
        val timeSlot = System.currentTimeMillis() / 1000L / TIME_SLOT_SECONDS
        /**
         * Start of the next slot in milliseconds: slot 33,333,333 gives 1,000,000,020,000, so in
         * that example the ticket has 20 seconds left, not a full 30.
         */
        val expiresAt = (timeSlot + 1) * TIME_SLOT_SECONDS * 1000L

        // Token keyed by this device's PRF secret over the HW ID and Time Slot
        val rawString = "BRALANIA_BREAK_GLASS_OFFLINE_${shortHw}_${timeSlot}_AIRGAP"
        val hashBytes = KeystoreCryptoService.deriveVaultKeyViaPrf(rawString.toByteArray())
        /**
         * Each byte becomes two uppercase hex digits, negative bytes included, so hex is twice as
         * long as the derived bytes.
         */
        val hex = hashBytes.joinToString("") { "%02X".format(it) }

        // Generate a 8-digit numeric verification code
        val part1 = ((hashBytes[0].toInt() and 0xFF) shl 8) or (hashBytes[1].toInt() and 0xFF)
        /**
         * Two bytes give 0..65535, and modulo 9000 plus 1000 keeps each half at four digits,
         * 1000..9999. For example, 0xFF,0xFF gives 65535 % 9000 = 2535, so 3535. The derived array
         * needs at least four bytes.
         */
        val code1 = (part1 % 9000) + 1000
        val part2 = ((hashBytes[2].toInt() and 0xFF) shl 8) or (hashBytes[3].toInt() and 0xFF)
        val code2 = (part2 % 9000) + 1000
        val numericCode = "${code1}-${code2}"

        // The ID and the receipt show the last bytes, never the four that make the code
        val ticketId = "BG-${shortHw}-${timeSlot % 10000}-${hex.takeLast(6)}"
        val raw = "BRALANIA_OFFLINE_TICKET|$ticketId|$numericCode|$expiresAt|${shortHw}"

        DataAccessAuditLog.recordAccessEvent(
            "BREAK_GLASS_ENCLAVE",
            AppLocaleManager.tKey("companion.kt.BreakGlassEmergencyChannelManager.k07253c", "Генерація аварійного офлайн-квитка доступу"),
            "Ticket ID: $ticketId ($numericCode)",
            "SHA256:${hex.takeLast(16)}"
        )

        return BreakGlassTicket(ticketId, numericCode, timeSlot, expiresAt, shortHw, raw)
    }

    @SuppressLint("MissingPermission")
    fun startBleEmergencyBeacon(context: Context, ticket: BreakGlassTicket, onStatus: (Boolean, String) -> Unit) {
        // Any exception from getDefaultAdapter is treated like a device with no Bluetooth.
        val bluetoothAdapter = try {
            BluetoothAdapter.getDefaultAdapter()
        } catch (e: Exception) {
            null
        }

        if (bluetoothAdapter == null) {
            onStatus(false, AppLocaleManager.tKey("companion.kt.BreakGlassEmergencyChannelManager.k7b1912", "Bluetooth модуль відсутній на пристрої"))
            return
        }

        if (!bluetoothAdapter.isEnabled) {
            onStatus(false, AppLocaleManager.tKey("companion.kt.BreakGlassEmergencyChannelManager.kc35737", "Увімкніть Bluetooth для активації аварійного радіомаяка"))
            return
        }

        val bluetoothLeAdvertiser = bluetoothAdapter.bluetoothLeAdvertiser
        if (bluetoothLeAdvertiser == null) {
            onStatus(false, AppLocaleManager.tKey("companion.kt.BreakGlassEmergencyChannelManager.kba3dd5", "Bluetooth Low Energy (BLE Advertising) не підтримується цим чіпом"))
            return
        }

        // Clears any earlier beacon and its pending timer first, so only one callback and one
        // timer are tracked at a time.
        stopBleEmergencyBeacon()

        try {
            // The system timeout and the posted stop below are both 35000 ms, and only the posted
            // stop also clears the stored state.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(35000) // Advertising timeout of 35 seconds
                .build()

            // Embed the verification code digits into the service data payload
            val codePayloadBytes = ticket.numericCode.replace("-", "").toByteArray(Charsets.US_ASCII)

            // The main packet carries the service UUID plus the eight code digits as ASCII service
            // data, and the device name goes only in the scan response.
            val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(EMERGENCY_SERVICE_UUID))
                .addServiceData(ParcelUuid(EMERGENCY_SERVICE_UUID), codePayloadBytes)
                .setIncludeDeviceName(false)
                .build()

            val scanResponse = AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .build()

            // The callback reports asynchronously, so onStatus may run after
            // startBleEmergencyBeacon has returned.
            val callback = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                    isBeaconBroadcasting.set(true)
                    Log.i(TAG, "Break-Glass BLE Beacon broadcast started (UUID: $EMERGENCY_SERVICE_UUID, Code: ${ticket.numericCode})")
                    onStatus(true, AppLocaleManager.tKey("companion.kt.BreakGlassEmergencyChannelManager.k144d1f", "Аварійний маяк BLE активовано на 30 сек. Піднесіть смартфон до ПК."))
                }

                override fun onStartFailure(errorCode: Int) {
                    isBeaconBroadcasting.set(false)
                    Log.w(TAG, "Break-Glass BLE Beacon failed to start: code $errorCode")
                    onStatus(false, AppLocaleManager.tKey("companion.kt.BreakGlassEmergencyChannelManager.kc76f8b", "Помилка запуску маяка BLE (код {v0})", "v0" to errorCode))
                }
            }

            // Stored before startAdvertising, so a stop issued before onStartSuccess still has the
            // callback to cancel.
            advertiseCallback = callback
            advertiser = bluetoothLeAdvertiser
            bluetoothLeAdvertiser.startAdvertising(settings, data, scanResponse, callback)

            // Automatically stop advertisement after 35 seconds
            val stopRunnable = Runnable {
                stopBleEmergencyBeacon()
            }
            beaconShutdownRunnable = stopRunnable
            mainHandler.postDelayed(stopRunnable, 35000L)

        } catch (e: Exception) {
            onStatus(false, AppLocaleManager.tKey("companion.kt.BreakGlassEmergencyChannelManager.k07bd02", "Помилка ініціалізації маяка: {v0}", "v0" to e.localizedMessage))
        }
    }

    @SuppressLint("MissingPermission")
    fun stopBleEmergencyBeacon() {
        // Cancelling first keeps an old timer from stopping a beacon started after this call.
        beaconShutdownRunnable?.let { mainHandler.removeCallbacks(it) }
        beaconShutdownRunnable = null

        // A start whose success callback has not arrived yet is stopped too.
        if (isBeaconBroadcasting.getAndSet(false) || advertiseCallback != null) {
            try {
                // Does nothing when no advertiser is stored; errors are swallowed so the fields
                // below are still cleared.
                advertiser?.stopAdvertising(advertiseCallback)
            } catch (e: Exception) {
                // Ignore shutdown errors
            }
        }
        advertiser = null
        advertiseCallback = null
    }

    /**
     * Reports only confirmed starts, so it reads false while a start's callback is still pending.
     */
    fun isBroadcasting(): Boolean = isBeaconBroadcasting.get()

    // Independent offline verifier for the companion app to check tickets without network
    fun verifyTicketOffline(inputCode: String, hwFingerprint: String): Boolean {
        // Spaces and dashes are removed, so "8294-7721", "8294 7721" and "82947721" all match the
        // dash-free computed code.
        val cleanInput = inputCode.trim().replace(" ", "").replace("-", "")
        // Must shorten the fingerprint exactly as generateBreakGlassTicket does, or the derived
        // bytes differ.
        val shortHw = hwFingerprint.replace("-", "").take(8).uppercase()
        val currentTimeSlot = System.currentTimeMillis() / 1000L / TIME_SLOT_SECONDS

        // Check current time slot and adjacent slots (+/- 30 seconds) for clock drift compensation
        for (slotOffset in -1..1) {
            // Offsets -1..1 accept a code from slot S while the clock is in S-1, S or S+1. That is
            // until the end of S+1, 30 to 60 seconds after generation.
            val testSlot = currentTimeSlot + slotOffset
            val rawString = "BRALANIA_BREAK_GLASS_OFFLINE_${shortHw}_${testSlot}_AIRGAP"
            val hashBytes = KeystoreCryptoService.deriveVaultKeyViaPrf(rawString.toByteArray())

            val part1 = ((hashBytes[0].toInt() and 0xFF) shl 8) or (hashBytes[1].toInt() and 0xFF)
            val code1 = (part1 % 9000) + 1000
            val part2 = ((hashBytes[2].toInt() and 0xFF) shl 8) or (hashBytes[3].toInt() and 0xFF)
            val code2 = (part2 % 9000) + 1000
            val computedCode = "${code1}${code2}"

            if (cleanInput == computedCode) {
                return true
            }
        }
        // Also reached for empty or non-numeric input, which never equals an eight-digit code.
        return false
    }
}
