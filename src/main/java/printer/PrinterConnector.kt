/*
 * Connects to a built-in receipt printer over one of three transports and then sends raw bytes to
 * it. connectAny builds an ordered list of route keys ("service:<package>[@code]", "usb",
 * "bluetooth") and passes each one to connectRoute, which calls disconnect first, so only one
 * transport's state is ever filled in. A successful connect sets connectionType, and isConnected
 * and write branch on that value; for the binder route, tryCandidate also stores the binder, the
 * PrinterService entry, the interface descriptor and the transaction code picked by
 * resolveTransaction. When a service refuses a write, its package goes into failedPackages, and
 * later connectAny passes skip that package unless it is the stored preference. The connect calls
 * block (a 4-second bind wait, Bluetooth polling and the socket connect), so they belong on a
 * worker thread.
 */
package printer

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.util.Log
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Connects to the InnerPrinter integrated printer.
 *
 * Three transports, tried in one "connect any" pass:
 *  1. Printer service binder (AIDL printer services).
 *  2. USB printer class device.
 *  3. Bluetooth SPP serial stream (devices with a paired Bluetooth printer).
 */
class PrinterConnector(private val context: Context) {

    /**
     * Chooses the branch that isConnected and write take. Null means nothing is connected; it is
     * set only after a transport's handshake succeeds.
     */
    private var connectionType: ConnectionType? = null

    // Bluetooth state
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Stream of bluetoothSocket, assigned only after socket.connect returns, so a non-null value
     * means the socket connected.
     */
    private var outputStream: OutputStream? = null

    // USB state
    private var usbConnection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    /**
     * Bulk OUT endpoint of usbInterface. Every USB chunk in write goes through it, and isConnected
     * treats null here as not connected.
     */
    private var usbEndpoint: UsbEndpoint? = null
    /**
     * Set on the first USB permission request and never cleared, so the system permission dialog
     * is requested at most once per PrinterConnector. Later attempts only report the missing
     * permission.
     */
    private var permissionRequested = false
    /**
     * The same one-shot rule, applied to the Bluetooth enable request on Android 13 and later.
     */
    private var bluetoothEnableRequested = false

    // Printer-service state
    private var binder: IBinder? = null
    /**
     * Kept so disconnect can unbind the service that tryCandidate left bound.
     */
    private var serviceConnection: ServiceConnection? = null
    private var service: PrinterService? = null
    /**
     * Code passed to transact for every write chunk. It comes from the pinned value or from
     * resolveTransaction.
     */
    private var transactionCode = 0
    /**
     * Label for where transactionCode came from ("stub", the version check, "default" or the
     * pinned value); here it only appears in the connect log.
     */
    private var transactionSource = ""

    /** Which route is currently connected ("service:<pkg>", "usb", "bluetooth"). */
    private var route: String = ""
    /**
     * Message from the last failed step. connectRoute clears it on each attempt, and connectAny
     * replaces it with the joined list of per-route failures.
     */
    private var lastError: String = ""
    /**
     * Lazy, so the preferences file is opened only when connectAny first reads "preferred_route".
     */
    private val prefs by lazy { context.getSharedPreferences("printer", Context.MODE_PRIVATE) }

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads; nothing in this
     * class writes it.
     */
    @Volatile
    var statusText: String = ""

    /** Binder written after the byte array for services that take a callback. */
    private val stubBinder = object : Binder() {
        // Returning null offers no local interface for any descriptor. write puts this object into
        // the parcel only for entries that have writesStub set.
        override fun queryLocalInterface(descriptor: String): IInterface? = null
    }

    /**
     * Keeps the order of PRINTER_SERVICES. It drops packages that have failed a write and packages
     * that getPackageInfo cannot find, because the throw for an unknown name becomes false.
     */
    fun listInstalledServices(): ArrayList<PrinterService> {
        val pm = context.packageManager
        return PRINTER_SERVICES.filterTo(ArrayList()) { svc ->
            svc.packageName !in failedPackages &&
                try { pm.getPackageInfo(svc.packageName, 0); true } catch (e: Exception) { false }
        }
    }

    /**
     * Packages whose transaction was refused during write. The set lives only as long as this
     * instance, and disconnect does not clear it.
     */
    private val failedPackages = mutableSetOf<String>()

    // ========================================================================
    // Lifecycle
    // ========================================================================

    fun disconnect() {
        // Each close is wrapped on its own, so a failing stream cannot stop the socket, the
        // binding or the USB handles from being released.
        try { outputStream?.close() } catch (_: Exception) {}
        try { bluetoothSocket?.close() } catch (_: Exception) {}
        outputStream = null
        bluetoothSocket = null

        // An unbind that throws is ignored. binder and service are dropped either way, so
        // isConnected then reads false.
        serviceConnection?.let { try { context.unbindService(it) } catch (_: Exception) {} }
        serviceConnection = null
        binder = null
        service = null
        // Reset so a later service connect cannot reuse the code or descriptor of an earlier
        // package.
        transactionCode = 0
        transactionSource = ""
        interfaceDescriptor = ""

        releaseUsb()

        // Cleared only after every handle is closed. route is emptied so getRoute reports nothing
        // until the next success.
        connectionType = null
        route = ""
    }

    /**
     * Releases the claimed interface before closing the connection, and each step tolerates
     * failure. connectUsb also calls it to undo a half-opened device.
     */
    private fun releaseUsb() {
        usbInterface?.let { iface -> try { usbConnection?.releaseInterface(iface) } catch (_: Exception) {} }
        try { usbConnection?.close() } catch (_: Exception) {}
        usbConnection = null
        usbInterface = null
        usbEndpoint = null
    }

    /** Connect via the stored preferred route, then every installed service, then USB, then Bluetooth. */
    fun connectAny(): Boolean {
        // Returns early without touching the current route, so a repeat call never tears down a
        // live connection.
        if (isConnected()) return true
        // A blank stored value counts as no preference.
        val preferred = prefs.getString("preferred_route", null)?.takeIf { it.isNotBlank() }
        // Preferred first, then installed services, then USB and Bluetooth
        val preferredFirst = preferred?.let { splitRoutes(it) } ?: emptyList()
        // Example: preference "usb" with one installed service gives ["usb", "service:<pkg>",
        // "usb", "bluetooth"], and distinct reduces that to three routes. A pinned preference such
        // as "service:<pkg>@5" is not a duplicate of "service:<pkg>", so that package is tried
        // twice, pinned first.
        val candidates = preferredFirst + listInstalledServices().map { "service:${it.packageName}" } +
            listOf("usb", "bluetooth")
        val attempted = mutableListOf<String>()
        for (routeKey in candidates.distinct()) {
            // force is true only when the stored preference is a single route equal to this key; a
            // multi-route value such as "usb;bluetooth" never equals one of its parts. Force lets
            // a preferred service be tried even after a write failure has put its package in
            // failedPackages.
            if (connectRoute(routeKey, force = routeKey == preferred)) return true
            // A route that fails without setting lastError, such as a skipped failed package, is
            // left out of the summary.
            if (lastError.isNotEmpty()) attempted.add("$routeKey: $lastError")
        }
        // Gives for example "usb: <error>; bluetooth: <error>". The result is empty when every
        // failure was silent.
        lastError = attempted.joinToString("; ")
        return false
    }

    /** Connect a single route; it is remembered as the current route on success. */
    fun connectRoute(routeKey: String, force: Boolean = false): Boolean {
        // Every attempt starts from a clean state, so handles left by the previous transport
        // cannot make isConnected or write use the wrong connection.
        disconnect()
        lastError = ""
        // Unknown keys fall to false with no error text. That includes the empty piece a trailing
        // ";" leaves in a preference.
        val ok = when {
            routeKey.startsWith("service:") -> connectService(routeKey, force)
            routeKey == "usb" -> connectUsb()
            routeKey == "bluetooth" -> connectBluetooth()
            else -> false
        }
        // route keeps the key exactly as given, so a pinned key keeps its "@code" suffix.
        if (ok) {
            route = routeKey
        }
        return ok
    }

    fun getRoute(): String = route
    fun getLastError(): String = lastError

    /**
     * Example: "service:a@5; usb" becomes ["service:a@5", "usb"]. "usb;" also yields an empty
     * string, which connectRoute rejects.
     */
    private fun splitRoutes(routeKey: String): List<String> =
        routeKey.split(";").map { it.trim() }

    // ========================================================================
    // Printer service (binder) transport
    // ========================================================================

    private fun isInstalled(packageName: String): Boolean =
        try { context.packageManager.getPackageInfo(packageName, 0); true } catch (e: Exception) { false }

    /**
     * Builds every bind intent for the package and stops at the first one that tryCandidate
     * connects. If none connects, lastError keeps the last candidate's failure.
     */
    private fun connectService(routeKey: String, force: Boolean): Boolean {
        // Example: "service:woyou.aidlservice.jiuiv5@11" gives the package
        // "woyou.aidlservice.jiuiv5" and pinned code 11. Without "@", substringAfter returns its
        // "" default and the pinned code is null; a non-numeric suffix also gives null.
        val pinnedPkg = routeKey.substring("service:".length).substringBefore('@')
        val pinnedTx = routeKey.substringAfter('@', "").toIntOrNull()
        val svc = PRINTER_SERVICES.firstOrNull { it.packageName == pinnedPkg }
        // Only packages that are listed in PRINTER_SERVICES and installed get past this check.
        if (svc == null || !isInstalled(pinnedPkg)) { lastError = "pa enstale"; return false }
        // Without force, a package that already refused a write is skipped and lastError stays
        // empty.
        if (!force && svc.packageName in failedPackages) {
            return false
        }

        // Build bind intents: the documented action first, then explicit class names of
        // every exported service in the package whose name mentions "print" or "woyou".
        val intents = mutableListOf<Intent>()
        // The action intent goes first, and setPackage limits resolution to this package.
        svc.action?.let { intents.add(Intent(it).setPackage(svc.packageName)) }
        // A set, so a declared serviceClass that the scan also finds is bound only once.
        val exportedClasses = mutableSetOf<String>()
        svc.serviceClass?.let { exportedClasses.add(it) }
        try {
            val pkgInfo = context.packageManager.getPackageInfo(
                svc.packageName, PackageManager.GET_SERVICES,
            )
            pkgInfo.services?.forEach { info ->
                val lower = info.name.lowercase(Locale.ROOT)
                // Services that are not exported are skipped because another app cannot bind them.
                // Matching is case-insensitive because it uses the lowercased name.
                if (info.exported && (lower.contains("print") || lower.contains("woyou"))) {
                    exportedClasses.add(info.name)
                }
            }
        } catch (e: Exception) {
            // If the scan fails, the action intent and the declared serviceClass are still tried.
            Log.w("InnerPrinter", "list services ${svc.packageName} failed", e)
        }
        exportedClasses.forEach { className ->
            intents.add(Intent().setClassName(svc.packageName, className))
        }

        for (intent in intents) {
            if (tryCandidate(intent, pinnedTx, svc.packageName, svc)) {
                return true
            }
        }
        // Set only when no candidate left a message, for example when the entry has no action and
        // no class was found.
        if (lastError.isEmpty()) lastError = "okenn s\u00e8vis pou bind"
        return false
    }

    /** Bind one intent and pick its transaction code; the binding is kept on success. */
    private fun tryCandidate(intent: Intent, pinnedTx: Int?, pkgName: String, svc: PrinterService): Boolean {
        // Any of the three callbacks counts it down, so a null binding or a disconnect also ends
        // the wait, with bound still null.
        val latch = CountDownLatch(1)
        var bound: IBinder? = null

        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
                bound = iBinder
                latch.countDown()
            }
            override fun onServiceDisconnected(name: ComponentName?) { latch.countDown() }
            override fun onNullBinding(name: ComponentName?) { latch.countDown() }
        }

        // Names the candidate in error text: the class for explicit intents, the action otherwise.
        val callName = intent.component?.className ?: intent.action

        val bind = try {
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            lastError = "bind $callName: ${e.message}"
            false
        }
        // unbindService is still called for a refused bind, and a throw from it is swallowed.
        if (!bind) {
            lastError = if (lastError.isEmpty()) "bind $callName refize" else lastError
            try { context.unbindService(conn) } catch (_: Exception) {}
            return false
        }
        // Waits at most 4 seconds, and a timeout leaves bound null. ServiceConnection callbacks
        // arrive on the main thread, so this wait can only complete when the method runs on
        // another thread.
        latch.await(4, TimeUnit.SECONDS)
        val localBinder = bound
        if (localBinder == null) {
            lastError = "bind $callName: pa reponn"
            try { context.unbindService(conn) } catch (_: Exception) {}
            return false
        }

        // Reading interfaceDescriptor is itself a call into the service process. Any failure
        // counts as an empty descriptor, which fails the candidate below.
        val descriptor = try { localBinder.interfaceDescriptor ?: "" } catch (_: Exception) { "" }
        val txCode: Int
        val txSource: String
        // A pinned code skips resolveTransaction entirely, but the candidate is still rejected
        // when the descriptor could not be read.
        if (pinnedTx != null && descriptor.isNotEmpty()) {
            txCode = pinnedTx
            txSource = "chwazi"
        } else {
            // resolveTransaction returns null for a descriptor other than the entry's own when no
            // stub field is found. The binding is then released and the next intent is tried.
            val resolved = (if (descriptor.isEmpty()) null else resolveTransaction(svc, pkgName, descriptor, localBinder))
                ?: run {
                    lastError = "ent\u00e8fas enkoni '$descriptor'"
                    Log.w("InnerPrinter", "$pkgName: $lastError")
                    try { context.unbindService(conn) } catch (_: Exception) {}
                    return false
                }
            txCode = resolved.first
            txSource = resolved.second
        }

        // State is stored only once a code is settled, so a half-resolved candidate never becomes
        // the current connection. The service stays bound until disconnect unbinds it.
        serviceConnection = conn
        binder = localBinder
        service = svc
        transactionCode = txCode
        transactionSource = txSource
        interfaceDescriptor = descriptor
        connectionType = ConnectionType.SERVICE
        printerName = "InnerPrinter"
        address = "00:11:22:33:44:55"
        lastError = ""
        Log.i("InnerPrinter", "connected $pkgName tx $txCode ($txSource)")
        return true
    }

    private var interfaceDescriptor = ""

    /**
     * Holds the string from the version check in resolveTransaction and stays empty until a check
     * succeeds.
     */
    fun getFirmwareVersion(): String = firmwareVersion
    private var firmwareVersion = ""

    /**
     * Resolve the transaction code to use on a descriptor.
     * 1) stub TRANSACTION_<method> field,
     * 2) version table: the first version getter that answers with a readable string,
     * 3) the spec-table default.
     */
    private fun resolveTransaction(
        svc: PrinterService, pkgName: String, descriptor: String, localBinder: IBinder,
    ): Pair<Int, String>? {
        // Becomes the suffix of the TRANSACTION_ field name read in step 1.
        val methodName = svc.methodName
        // 1) stub field
        val stubCode = try {
            // Loads the service package's own code so that the constant TRANSACTION_<method> can
            // be read from its generated Stub class; only a preinstalled (system) package's code is
            // run, not that of an app that merely reuses the package name.
            if (context.packageManager.getApplicationInfo(pkgName, 0).flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                throw SecurityException("$pkgName is not a system package")
            }
            // CONTEXT_INCLUDE_CODE gives a class loader over the package's code. The throw above
            // sends non-system packages to the catch before this point.
            val ctx = context.createPackageContext(pkgName, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
            // initialize=false loads the Stub class without running its static initializers, and
            // getInt(null) then reads the constant as a static int. Example: descriptor "a.b.I"
            // and method "m" read a.b.I$Stub.TRANSACTION_m.
            val stubClass = Class.forName("$descriptor\$Stub", false, ctx.classLoader)
            stubClass.getDeclaredField("TRANSACTION_$methodName").apply { isAccessible = true }.getInt(null)
        } catch (e: Throwable) {
            // The catch takes Throwable, so class-loading errors also fall through to the next
            // step.
            Log.d("InnerPrinter", "stub tx $descriptor.$methodName unavailable: $e")
            null
        }
        if (stubCode != null) return Pair(stubCode, "stub")

        // 2) version table, only for the service's own descriptor
        if (descriptor != svc.descriptor) {
            return null  // unknown descriptor, cannot safely pick a tx code
        }
        // Entries are tried in map order. For the first PRINTER_SERVICES entry, version code 1 is
        // probed first and a readable answer selects tx 2; otherwise code 2 is probed and a
        // readable answer selects tx 1.
        for ((versionCode, txCode) in svc.versionTxs) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                // The request carries only the interface token. A false result from transact moves
                // on to the next entry, and finally still recycles both parcels.
                data.writeInterfaceToken(descriptor)
                if (!localBinder.transact(versionCode, data, reply, 0)) continue
                // Rethrows an exception the service wrote. The catch logs it, and the next code is
                // tried.
                reply.readException()
                if (reply.dataAvail() > 0) {
                    val version = reply.readString()
                    // Accept only a short, printable ASCII answer
                    val plausible = !version.isNullOrBlank() && version.length <= 64 &&
                            version.all { it.code in 0x20..0x7e }
                    // Example: "1.0.5" passes. A 65-character string, a blank reply, or one
                    // containing a newline or a non-ASCII letter is rejected, and the next code is
                    // tried.
                    if (plausible) {
                        // The only assignment of firmwareVersion; getFirmwareVersion returns it.
                        firmwareVersion = version!!
                        return Pair(txCode, "v\u00e8syon")
                    }
                }
            } catch (e: Exception) {
                Log.d("InnerPrinter", "$pkgName version tx $versionCode: $e")
            } finally {
                data.recycle()
                reply.recycle()
            }
        }

        // 3) default
        return Pair(svc.defaultTx, "default")
    }

    // ========================================================================
    // USB transport
    // ========================================================================

    private fun connectUsb(): Boolean {
        // If there is no USB service, this returns false with lastError still empty.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        // Destructures the device and its printer-class interface. The return statements inside
        // the block leave connectUsb itself.
        findUsbPrinter()?.let { (device, iface) ->
            val hasPermission = usbManager.hasPermission(device)
            if (!hasPermission) {
                lastError = "p\u00e8misyon USB poko bay"
                // The error text is set on every attempt, but the dialog request is sent only once
                // per instance.
                if (!permissionRequested) {
                    permissionRequested = true
                    try {
                        // The result broadcast is limited to this app's package. On Android 12 and
                        // later a PendingIntent needs an explicit mutability flag, and the mutable
                        // one lets the system add the permission result extras.
                        usbManager.requestPermission(
                            device,
                            PendingIntent.getBroadcast(
                                context,
                                0,
                                Intent("com.nenelplus.pos.USB_PRINTER_PERMISSION")
                                    .setPackage(context.packageName),
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    PendingIntent.FLAG_MUTABLE
                                } else {
                                    0
                                },
                            ),
                        )
                    } catch (e: Exception) {
                        Log.w("InnerPrinter", "usb permission request failed", e)
                    }
                }
                return false
            }
            try {
                // A null from openDevice fails without an error message.
                val connection = usbManager.openDevice(device) ?: return false
                // force=true lets claimInterface detach a kernel driver that is bound to the
                // interface.
                if (connection.claimInterface(iface, true)) {
                    usbConnection = connection
                    usbInterface = iface
                    // Non-null here, because findUsbPrinter returns only interfaces that have a
                    // bulk OUT endpoint.
                    usbEndpoint = findBulkOutEndpoint(iface)
                    connectionType = ConnectionType.USB
                    printerName = "USB ${device.productName?.takeIf { it.isNotBlank() } ?: "Printer"}"
                    address = "USB"
                    return true
                } else {
                    // Closed at once, so a connection without a claimed interface is not kept
                    // open.
                    connection.close()
                    return false
                }
            } catch (e: Exception) {
                Log.w("InnerPrinter", "usb connect failed", e)
                // Releases whatever was stored before the failure.
                releaseUsb()
                return false
            }
        }
        // Reached only when findUsbPrinter found nothing.
        lastError = "pa gen enprimant USB"
        return false
    }

    private fun connectBluetooth(): Boolean {
        val btManager = context.getSystemService(BluetoothManager::class.java)
        // With no Bluetooth service or adapter, this fails with lastError empty.
        val adapter = btManager?.adapter ?: return false
        val printer = findBluetoothPrinter() ?: run {
            lastError = "pa jwenn InnerPrinter Bluetooth"
            return false
        }
        // findBluetoothPrinter puts a "mac" entry in every map it returns.
        val mac: String = printer["mac"] ?: return false
        val name: String = printer["name"] ?: "InnerPrinter"
        // If reading isEnabled throws, the value is null and the readiness check below fails.
        val enabled: Boolean? = try {
            adapter.isEnabled
        } catch (_: Exception) {
            null
        }
        // Before Android 13, enable() is called directly and isEnabled is polled up to 16 times
        // with 250 ms sleeps in between, about 4 seconds in all. From Android 13 the user is asked
        // once through the system enable screen and this attempt fails. The final isEnabled read
        // catches an adapter that turned on in the meantime.
        val enableReady = enabled != null && (enabled || if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            try {
                adapter.enable()
                (1..16).any { if (!adapter.isEnabled) { Thread.sleep(250); false } else true }
            } catch (e: Exception) {
                Log.w("InnerPrinter", "bluetooth enable failed", e)
                false
            }
        } else {
            if (!bluetoothEnableRequested) {
                bluetoothEnableRequested = true
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may
                // not be an Activity.
                try {
                    context.startActivity(
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (e: Exception) {
                    Log.w("InnerPrinter", "bluetooth enable request failed", e)
                }
            }
            false
        } || try { adapter.isEnabled } catch (_: Exception) { false })
        if (!enableReady) {
            lastError = "Bluetooth etenn"
            return false
        }
        return try {
            // getRemoteDevice throws for a malformed address, and the catch reports that address.
            val device = adapter.getRemoteDevice(mac)
            val socket = createSocket(device)
            // Stored before connect so that the failure path's disconnect closes the socket.
            bluetoothSocket = socket
            socket.connect()
            outputStream = socket.outputStream
            connectionType = ConnectionType.BLUETOOTH
            printerName = name
            address = mac
            true
        } catch (e: Exception) {
            Log.w("InnerPrinter", "connect failed", e)
            // disconnect leaves lastError alone, so the message set next survives.
            disconnect()
            lastError = "$mac: ${e.message}"
            false
        }
    }

    // ========================================================================
    // Status + write
    // ========================================================================

    private var printerName: String = "InnerPrinter"
    /**
     * Reported details of the connected printer. The service route sets fixed values, USB sets
     * "USB", and Bluetooth sets the device address.
     */
    private var address: String = "00:11:22:33:44:55"

    /**
     * Scans attached devices in deviceList order and returns the first printer-class interface
     * that has a bulk OUT endpoint, paired with its device. A scan error gives null.
     */
    fun findUsbPrinter(): Pair<UsbDevice, UsbInterface>? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        return try {
            usbManager.deviceList.values.firstNotNullOfOrNull { device ->
                (0 until device.interfaceCount)
                    .map { device.getInterface(it) }
                    .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER && findBulkOutEndpoint(it) != null }
                    ?.let { device to it }
            }
        } catch (e: Exception) {
            Log.w("InnerPrinter", "usb scan failed", e)
            null
        }
    }

    /** Find an InnerPrinter-like Bluetooth printer. Returns name/mac or null. */
    fun findBluetoothPrinter(): Map<String, String>? {
        val btManager = context.getSystemService(BluetoothManager::class.java)
        val adapter = btManager?.adapter ?: return null

        // Matches on the fixed address, or on a name that contains one of three spellings,
        // ignoring case. Missing names or addresses become empty strings.
        fun isInnerPrinterDevice(device: BluetoothDevice): Boolean {
            val mac = device.address?.uppercase(Locale.ROOT).orEmpty()
            val name = device.name?.lowercase(Locale.ROOT).orEmpty()
            return mac == "00:11:22:33:44:55" ||
                "innerprinter" in name ||
                "inner printer" in name ||
                "inner_printer" in name
        }

        // Three stages, each reached only when the previous one yields null: bonded devices, then
        // a direct lookup of the fixed address, then a keyword check on the device's own build
        // identity.
        return try {
            // The first matching bonded device wins, and a missing name becomes "InnerPrinter".
            adapter.bondedDevices?.firstNotNullOfOrNull { device ->
                if (isInnerPrinterDevice(device)) {
                    mapOf("name" to (device.name?.takeIf { it.isNotBlank() } ?: "InnerPrinter"),
                        "mac" to (device.address ?: "00:11:22:33:44:55"))
                } else null
            }
        } catch (e: Exception) {
            Log.w("InnerPrinter", "detect bonded failed", e)
            null
        } ?: try {
            val mac = "00:11:22:33:44:55"
            val device = adapter.getRemoteDevice(mac)
            // The looked-up device carries the fixed address, so the match test always passes
            // here. The device is accepted only if it reports a name or is bonded.
            if ((device.bondState == BluetoothDevice.BOND_BONDED) || isInnerPrinterDevice(device)) {
                val name = device.name?.takeIf { it.isNotBlank() }
                if (name != null || device.bondState == BluetoothDevice.BOND_BONDED) {
                    // This return exits findBluetoothPrinter directly.
                    return mapOf("name" to (name ?: "InnerPrinter"), "mac" to mac)
                }
            }
            null
        } catch (e: Exception) {
            Log.w("InnerPrinter", "detect virtual MAC failed", e)
            null
        } ?: run {
            // Joins the build fields, lowercases them and looks for keyword substrings. A match
            // returns the fixed name and address without checking that such a device exists.
            val id = listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT)
                .joinToString(" ").lowercase(Locale.ROOT)
            if ("h10" in id || "imin" in id || "innerprinter" in id || "sunmi" in id ||
                "newland" in id || "telpo" in id || "morefun" in id) {
                mapOf("name" to "InnerPrinter", "mac" to "00:11:22:33:44:55")
            } else null
        }
    }

    /** Check if currently connected. */
    fun isConnected(): Boolean = try {
        // An exception from any transport check counts as not connected.
        when (connectionType) {
            // The binder route counts as live only while the service process is alive. The USB
            // route checks only the stored handles.
            ConnectionType.SERVICE -> binder?.isBinderAlive == true
            ConnectionType.USB -> usbConnection != null && usbEndpoint != null
            ConnectionType.BLUETOOTH -> bluetoothSocket?.isConnected == true && outputStream != null
            null -> false
        }
    } catch (e: Exception) {
        false
    }

    /** Write raw bytes to the printer. */
    fun write(data: ByteArray): Boolean = when (connectionType) {
        // Sends the data in pieces of 8192 bytes, each as its own transaction. Example: 20000
        // bytes go as 8192, 8192 and 3616. Empty data sends nothing and returns true.
        ConnectionType.SERVICE -> {
            val serviceBinder = binder ?: return false
            val svc = service ?: return false
            val pkgName = svc.packageName
            Log.i("InnerPrinter", "write ${data.size} bytes -> $pkgName tx $transactionCode")
            var offset = 0
            while (offset < data.size) {
                val end = minOf(offset + 8192, data.size)
                val parcel = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    // Each parcel repeats the interface token from the connect step, then carries
                    // the chunk, then the optional callback binder.
                    parcel.writeInterfaceToken(interfaceDescriptor)
                    parcel.writeByteArray(data.copyOfRange(offset, end))
                    if (svc.writesStub) {
                        parcel.writeStrongBinder(stubBinder)
                    }
                    // A false result marks the package as failed, so connectAny skips it next
                    // time, and the exception propagates out of write.
                    if (!serviceBinder.transact(transactionCode, parcel, reply, 0)) {
                        failedPackages.add(pkgName)
                        throw IllegalStateException("$pkgName: tranzaksyon $transactionCode refize")
                    }
                    // Rethrows an exception the service wrote to the reply; it also propagates out
                    // of write.
                    reply.readException()
                } finally {
                    parcel.recycle()
                    reply.recycle()
                }
                offset = end
            }
            true
        }
        ConnectionType.USB -> {
            val connection = usbConnection ?: return false
            val endpoint = usbEndpoint ?: return false
            // A chunk is 64 packets of at least 64 bytes each: a 512-byte max packet gives
            // 32768-byte chunks, and a 64-byte one gives 4096.
            val chunkSize = maxOf(endpoint.maxPacketSize, 64) * 64
            var offset = 0
            while (offset < data.size) {
                val length = minOf(chunkSize, data.size - offset)
                // Waits up to 5000 ms per chunk. A short transfer advances offset only by the
                // bytes sent, so the rest goes out in the next chunk.
                val sent = connection.bulkTransfer(endpoint, data.copyOfRange(offset, offset + length), length, 5000)
                // A negative result stops the loop, and the check below then returns false.
                if (sent < 0) {
                    break
                }
                offset += sent
            }
            // True only when every byte was accepted; empty data returns true.
            offset >= data.size
        }
        ConnectionType.BLUETOOTH -> {
            val stream = outputStream ?: return false
            // Errors from write or flush are thrown to the caller, not caught here.
            stream.write(data)
            stream.flush()
            true
        }
        null -> false
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    private fun findBulkOutEndpoint(iface: UsbInterface): UsbEndpoint? {
        // Returns the first bulk endpoint that points from host to device, or null if the
        // interface has none.
        for (index in 0 until iface.endpointCount) {
            val endpoint = iface.getEndpoint(index)
            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                return endpoint
            }
        }
        return null
    }

    companion object {
        /**
         * The standard Serial Port Profile UUID, used for the RFCOMM socket.
         */
        val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Known printer services, in the order they are tried. */
        val PRINTER_SERVICES = listOf(
            PrinterService(
                packageName = "recieptservice.com.recieptservice",
                action = null,
                serviceClass = "recieptservice.com.recieptservice.service.PrinterService",
                descriptor = "recieptservice.com.recieptservice.PrinterInterface",
                methodName = "printEpson",
                writesStub = false,
                defaultTx = 1,
                versionTxs = mapOf(1 to 2, 2 to 1),
                versionCodes = listOf(1, 2, 3),
            ),
            PrinterService(
                packageName = "woyou.aidlservice.jiuiv5",
                action = "woyou.aidlservice.jiuiv5.IWoyouService",
                serviceClass = null,
                descriptor = "woyou.aidlservice.jiuiv5.IWoyouService",
                methodName = "sendRAWData",
                writesStub = true,
                defaultTx = 11,
                versionTxs = emptyMap(),
                versionCodes = emptyList(),
            ),
        )

        /**
         * Create a Bluetooth socket, preferring the documented SPP UUID.
         * If that fails, fall back to channel 1 via the hidden createRfcommSocket API.
         */
        private fun createSocket(device: BluetoothDevice): BluetoothSocket =
            try {
                // Only a thrown exception triggers the fallback; connect errors come later, in
                // connectBluetooth.
                device.createRfcommSocketToServiceRecord(SPP_UUID)
            } catch (e: Exception) {
                Log.w("InnerPrinter", "SPP uuid socket failed, trying channel 1", e)
                // Finds the hidden method by reflection and opens RFCOMM channel 1. Failures from
                // this call propagate.
                device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 1) as BluetoothSocket
            }

        val KNOWN_PACKAGES = listOf(
            "woyou.aidlservice.jiuiv5",
            "com.iposprinter.iposprinterservice",
            "recieptservice.com.recieptservice",
            "com.sunmi.extprinterservice",
        )

        /**
         * Example: "service:woyou.aidlservice.jiuiv5@11" gives the woyou label followed by ", kòd
         * 11". Unknown keys are shown whole.
         */
        fun describeRoute(routeKey: String): String {
            // Empty when the key has no "@", so no code is appended.
            val code = routeKey.substringAfter('@', "")
            val base = when (routeKey.substringBefore('@')) {
                "service:woyou.aidlservice.jiuiv5" -> "Sèvis woyou (Sunmi)"
                "service:recieptservice.com.recieptservice" -> "Sèvis recieptservice (Senraise)"
                "usb" -> "USB"
                "bluetooth" -> "Bluetooth InnerPrinter"
                else -> routeKey
            }
            return if (code.isEmpty()) base else "$base, kòd $code"
        }
    }
}
