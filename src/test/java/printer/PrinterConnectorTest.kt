/*
 * Robolectric tests drive one PrinterConnector through its three transports: a bound vendor
 * service binder, a USB bulk OUT endpoint and a Bluetooth RFCOMM socket. Helpers set up each
 * transport before a test connects. They install packages into the shadow package manager, answer
 * every bind with a StubPrinterService, attach fake USB devices, set bonded Bluetooth devices and
 * store the route preference. Some state lives on the connector and lasts for the rest of a test:
 * packages marked failed, a USB permission already asked for, and a Bluetooth enable request
 * already started. Tests that need fresh state build a new PrinterConnector(app) instead. Shadow
 * pipes hold little, so large writes are read back on another thread while the write runs.
 */
package printer

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.IBinder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class PrinterConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own connector,
     * and per-connector state never leaks from one test into another.
     */
    private val connector = PrinterConnector(app)

    /**
     * flags defaults to 0, which installs an ordinary user app; passing
     * ApplicationInfo.FLAG_SYSTEM makes the package count as preinstalled, which the connector
     * checks before trusting a Stub class to name the write code.
     */
    private fun install(pkg: String, flags: Int = 0) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.flags = flags } })

    /** Every bind is answered at once with [binder]. */
    private fun serve(binder: IBinder) {
        // Calling serve again replaces the binder for later binds, which lets one test connect to
        // several stubs in turn.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("svc", "svc.Service"), binder)
        // onServiceConnected then runs inside bindService, so connectRoute already holds the
        // binder when it returns.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    /**
     * By default this builds a printer-class interface with a single bulk endpoint at address
     * 0x01, whose direction bit (0x80) is clear, so it is an OUT endpoint; passing 0x81 makes it
     * IN. The device path embeds the class and address, so two devices attached in one test get
     * distinct names.
     */
    private fun attachUsbPrinter(
        interfaceClass: Int = UsbConstants.USB_CLASS_PRINTER, endpointAddress: Int = 0x01,
        maxPacketSize: Int = 64, hasPermission: Boolean = true,
    ): UsbDevice {
        val iface = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
        iface.setEndpoints(arrayOf(UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0)))
        val config = UsbConfiguration(1, "config", 0, 50)
        config.setInterfaces(arrayOf(iface))
        val device = UsbDevice.Builder("/dev/bus/usb/$interfaceClass/$endpointAddress", 0x0483, 0x5720, 0, 0, 0, "maker", "Receipt",
            "1.0", arrayOf(config), "serial", false, false, false, false, false).build(IUsbSerialReader.Default())
        // With hasPermission false the device is still listed, but the connector must ask for
        // permission before opening it.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, hasPermission)
        return device
    }

    /**
     * Reads the connector's private usbConnection field by reflection, so that tests can reach the
     * shadow of the connection it opened; renaming that field breaks these tests.
     */
    private fun usbConnection(): UsbDeviceConnection =
        PrinterConnector::class.java.getDeclaredField("usbConnection").apply { isAccessible = true }
            .get(connector) as UsbDeviceConnection

    private fun adapter(): BluetoothAdapter {
        // Granting BLUETOOTH_CONNECT lets the connector's adapter and device calls pass the
        // permission check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        return app.getSystemService(BluetoothManager::class.java)!!.adapter
    }

    /**
     * Sets up an enabled adapter with one bonded device named InnerPrinter, which is the name the
     * connector looks for.
     */
    private fun bluetoothPrinter(): BluetoothDevice {
        val adapter = adapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("66:55:44:33:22:11")
        shadowOf(device).setName("InnerPrinter")
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device
    }

    /**
     * commit writes synchronously, so connectAny sees the new value at once; the value is a
     * ';'-separated list of routes, and spaces around each route are trimmed.
     */
    private fun prefer(routes: String) =
        app.getSharedPreferences("printer", Context.MODE_PRIVATE).edit().putString("preferred_route", routes).commit()

    /** Connects the woyou service on a code it refuses, so that a write marks the package failed. */
    private fun failWoyouWrite() {
        // The stub accepts only code 11, but the route pins code 12 with the "@12" suffix. The
        // binder refuses that code, so write throws IllegalStateException and the connector marks
        // WOYOU as failed.
        install(WOYOU)
        serve(StubPrinterService(WOYOU_DESCRIPTOR, 11))
        assertTrue(connector.connectRoute("service:$WOYOU@12"))
        assertThrows(IllegalStateException::class.java) { connector.write(byteArrayOf(1)) }
    }

    /** Reads [count] bytes on another thread, as the shadows' pipes hold only 1024 bytes. */
    private fun readAsync(stream: InputStream, count: Int): () -> ByteArray {
        // The reader must start before write, because a write larger than the pipe blocks until
        // the other side drains it. join waits at most 5000 ms, then returns whatever was read by
        // then.
        var bytes = ByteArray(0)
        val reader = Thread { bytes = stream.readNBytes(count) }.apply { start() }
        return { reader.join(5000); bytes }
    }

    @Test
    fun listsOnlyInstalledServices() {
        install(WOYOU)
        assertEquals(listOf(WOYOU), connector.listInstalledServices().map { it.packageName })
    }

    @Test
    fun printsThroughServiceAndReadsFirmwareVersion() {
        install(RECEIPT)
        // Write code 2 and version code 1: the connector must probe code 1 for the version and
        // take the write code from it, not guess.
        val stub = StubPrinterService(RECEIPT_DESCRIPTOR, 2, 1, "RS-2.4")
        serve(stub)
        assertTrue(connector.connectRoute("service:$RECEIPT"))
        assertTrue(connector.write(byteArrayOf(0x1b, 0x40, 0x41, 0x0a)))
        assertArrayEquals(byteArrayOf(0x1b, 0x40, 0x41, 0x0a), stub.writes.single().first)
        assertEquals("RS-2.4", connector.getFirmwareVersion())
    }

    @Test
    fun printsOverUsb() {
        attachUsbPrinter()
        assertTrue(connector.connectRoute("usb"))
        // 3000 bytes is more than the 1024-byte pipe holds, so readAsync is needed here.
        val data = ByteArray(3000) { it.toByte() }
        val received = readAsync(shadowOf(usbConnection()).outgoingDataStream, data.size)
        assertTrue(connector.write(data))
        assertArrayEquals(data, received())
    }

    @Test
    fun printsOverBluetooth() {
        val device = bluetoothPrinter()
        assertTrue(connector.connectRoute("bluetooth"))
        // The test relies on this call returning the socket the connector opened for the same
        // UUID, so its sink holds the bytes that write sent.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(PrinterConnector.SPP_UUID)).outputStreamSink
        assertTrue(connector.write("hello\n".toByteArray()))
        assertEquals("hello\n", String(sink.readNBytes(6)))
    }

    @Test
    fun connectAnyTriesPreferredRouteFirst() {
        install(WOYOU)
        serve(StubPrinterService(WOYOU_DESCRIPTOR, 11))
        attachUsbPrinter()
        // Both the service and USB could connect, so the preference alone decides that USB wins.
        prefer("usb")
        assertTrue(connector.connectAny())
        assertEquals("usb", connector.getRoute())
    }

    @Test
    fun reportsConnectionState() {
        // No device is attached yet, so the first attempt fails with the USB error.
        assertFalse(connector.connectRoute("usb"))
        assertEquals("pa gen enprimant USB", connector.getLastError())
        attachUsbPrinter()
        assertTrue(connector.connectRoute("usb"))
        assertTrue(connector.isConnected())
        assertEquals("usb", connector.getRoute())
        connector.disconnect()
        assertFalse(connector.isConnected())
        assertEquals("", connector.getRoute())
    }

    @Test
    fun describesRoutes() {
        assertEquals("Sèvis woyou (Sunmi), kòd 11", PrinterConnector.describeRoute("service:woyou.aidlservice.jiuiv5@11"))
        assertEquals("USB", PrinterConnector.describeRoute("usb"))
    }

    // ---- Printer service ----

    @Test
    fun serviceWriteCodeComesFromStubFieldThenVersionTableThenDefault() {
        install(RECEIPT)
        // An app that only reuses the package name is not trusted to name the write code.
        val viaStub = StubPrinterService("printer.FakeAidl", FakeAidl.Stub.TRANSACTION_printEpson)
        serve(viaStub)
        assertFalse(connector.connectRoute("service:$RECEIPT"))
        // A preinstalled service's Stub class of the binder's own descriptor names the write code.
        install(RECEIPT, ApplicationInfo.FLAG_SYSTEM)
        assertTrue(connector.connectRoute("service:$RECEIPT"))
        assertTrue(connector.write(byteArrayOf(1)))
        assertEquals(1, viaStub.writes.size)
        // Code 1 gives no version, so code 2 answers and picks write code 1.
        val viaVersion = StubPrinterService(RECEIPT_DESCRIPTOR, 1, 2, "v7")
        serve(viaVersion)
        assertTrue(connector.connectRoute("service:$RECEIPT"))
        assertEquals("v7", connector.getFirmwareVersion())
        assertTrue(connector.write(byteArrayOf(2)))
        // last() is used, not single(), because a version probe on code 1 lands in this stub's
        // write handler and can add an entry of its own.
        assertArrayEquals(byteArrayOf(2), viaVersion.writes.last().first)
        // An implausible version is passed over, and the default code 1 is used.
        val unreadable = StubPrinterService(RECEIPT_DESCRIPTOR, 1, 2, "\u0001bad")
        serve(unreadable)
        assertTrue(PrinterConnector(app).run { connectRoute("service:$RECEIPT") && getFirmwareVersion().isEmpty() })
    }

    @Test
    fun serviceWithUnknownDescriptorIsDroppedUnlessPinned() {
        install(RECEIPT)
        serve(StubPrinterService("other.Printer", 5))
        assertFalse(connector.connectRoute("service:$RECEIPT"))
        assertEquals("entèfas enkoni 'other.Printer'", connector.getLastError())
        // When the descriptor is rejected, the service connection is unbound again rather than
        // kept.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // Pinning code 5 with "@5" accepts the unknown descriptor, but an empty descriptor is
        // still refused even when pinned.
        assertTrue(connector.connectRoute("service:$RECEIPT@5"))
        serve(StubPrinterService("", 5))
        assertFalse(connector.connectRoute("service:$RECEIPT@5"))
        assertEquals("entèfas enkoni ''", connector.getLastError())
    }

    @Test
    fun serviceWritesSlicesWithTrailingBinderOnlyWhereFlagged() {
        install(WOYOU)
        val woyou = StubPrinterService(WOYOU_DESCRIPTOR, 11)
        serve(woyou)
        assertTrue(connector.connectRoute("service:$WOYOU"))
        val data = ByteArray(20000) { it.toByte() }
        assertTrue(connector.write(data))
        // 20000 bytes split into 8192-byte slices: 8192 + 8192 + 3616.
        assertEquals(listOf(8192, 8192, 3616), woyou.writes.map { it.first.size })
        assertArrayEquals(data, woyou.writes.fold(ByteArray(0)) { all, write -> all + write.first })
        // WOYOU writes carry a trailing binder on every slice, while RECEIPT writes carry none.
        assertTrue(woyou.writes.all { it.second != null })
        install(RECEIPT)
        val receipt = StubPrinterService(RECEIPT_DESCRIPTOR, 2, 1, "1.0")
        serve(receipt)
        assertTrue(connector.connectRoute("service:$RECEIPT"))
        assertTrue(connector.write(byteArrayOf(3)))
        assertEquals(null, receipt.writes.single().second)
    }

    @Test
    fun refusedServiceWriteThrowsAndSkipsPackageUntilForced() {
        failWoyouWrite()
        // A failed package drops out of the installed list and is refused by connectRoute until
        // force = true.
        assertEquals(emptyList<PrinterService>(), connector.listInstalledServices())
        assertFalse(connector.connectRoute("service:$WOYOU"))
        assertTrue(connector.connectRoute("service:$WOYOU", force = true))
    }

    @Test
    fun serviceConnectErrors() {
        // A package missing from PRINTER_SERVICES gives the same error as a known package that is
        // not installed.
        assertFalse(connector.connectRoute("service:com.example.unknown"))
        assertEquals("pa enstale", connector.getLastError())
        assertFalse(connector.connectRoute("service:$RECEIPT"))
        assertEquals("pa enstale", connector.getLastError())
        install(RECEIPT)
        // The bind by action is answered by the served stub, so making the explicit class
        // unbindable shows that its name appears in the error.
        shadowOf(app).declareComponentUnbindable(ComponentName(RECEIPT, "$RECEIPT.service.PrinterService"))
        assertFalse(connector.connectRoute("service:$RECEIPT"))
        assertEquals("bind $RECEIPT.service.PrinterService refize", connector.getLastError())
    }

    // ---- USB ----

    @Test
    fun usbDeviceNeedsPrinterInterfaceWithBulkOut() {
        // Neither device qualifies: one has a vendor-specific class, and the other has only an IN
        // endpoint.
        attachUsbPrinter(interfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC)
        attachUsbPrinter(endpointAddress = 0x81)
        assertEquals(null, connector.findUsbPrinter())
        assertFalse(connector.connectRoute("usb"))
        assertEquals("pa gen enprimant USB", connector.getLastError())
    }

    @Test
    @Config(shadows = [RecordingUsbManager::class])
    fun usbPermissionIsAskedOncePerConnector() {
        // Permission is asked once per connector: two attempts on this connector plus one on a new
        // connector make 2 requests.
        attachUsbPrinter(hasPermission = false)
        assertFalse(connector.connectRoute("usb"))
        assertEquals("pèmisyon USB poko bay", connector.getLastError())
        assertFalse(connector.connectRoute("usb"))
        PrinterConnector(app).connectRoute("usb")
        assertEquals(2, Shadow.extract<RecordingUsbManager>(app.getSystemService(UsbManager::class.java)).permissionRequests)
    }

    @Test
    @Config(shadows = [RecordingUsbConnection::class])
    fun usbWritesChunksAndFailsOnFailedTransfer() {
        // maxPacketSize is 16, yet the transfers are 4096 bytes, so the chunk size does not follow
        // the packet size: 9000 = 4096 + 4096 + 808.
        attachUsbPrinter(maxPacketSize = 16)
        assertTrue(connector.connectRoute("usb"))
        val shadow = Shadow.extract<RecordingUsbConnection>(usbConnection())
        val received = readAsync(shadow.outgoingDataStream, 9000)
        assertTrue(connector.write(ByteArray(9000)))
        assertEquals(9000, received().size)
        assertEquals(listOf(4096, 4096, 808), shadow.lengths)
        // Closing the stream makes the next bulk transfer fail, and write then reports false
        // instead of throwing.
        shadow.outgoingDataStream.close()
        assertFalse(connector.write(byteArrayOf(1)))
    }

    // ---- Bluetooth ----

    @Test
    fun findsBluetoothPrinterBondedThenFixedAddressThenBuild() {
        val adapter = adapter()
        // With no bonded devices and the default model, nothing is found.
        assertEquals(null, connector.findBluetoothPrinter())
        assertFalse(connector.connectRoute("bluetooth"))
        assertEquals("pa jwenn InnerPrinter Bluetooth", connector.getLastError())
        // On model H10 the fixed address is used; a device there with no name is reported as
        // InnerPrinter, and a named one reports its own name.
        ShadowBuild.setModel("H10")
        assertEquals(mapOf("name" to "InnerPrinter", "mac" to FIXED_MAC), connector.findBluetoothPrinter())
        shadowOf(adapter.getRemoteDevice(FIXED_MAC)).setName("Kitchen")
        assertEquals(mapOf("name" to "Kitchen", "mac" to FIXED_MAC), connector.findBluetoothPrinter())
        val headset = adapter.getRemoteDevice("10:20:30:40:50:60").also { shadowOf(it).setName("Headset") }
        val bonded = adapter.getRemoteDevice("66:55:44:33:22:11").also { shadowOf(it).setName("Inner Printer 2") }
        // A bonded printer-like name such as "Inner Printer 2" takes precedence over the fixed
        // address, and the bonded headset is passed over.
        shadowOf(adapter).setBondedDevices(setOf(headset, bonded))
        assertEquals(mapOf("name" to "Inner Printer 2", "mac" to "66:55:44:33:22:11"), connector.findBluetoothPrinter())
    }

    @Test
    fun bluetoothOffAsksToEnableOncePerConnector() {
        bluetoothPrinter()
        shadowOf(adapter()).setEnabled(false)
        assertFalse(connector.connectRoute("bluetooth"))
        assertEquals("Bluetooth etenn", connector.getLastError())
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity.action)
        // The enable request is started only once per connector, so the second failure starts no
        // activity.
        assertFalse(connector.connectRoute("bluetooth"))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun failedBluetoothSocketLeavesNothingConnected() {
        val device = bluetoothPrinter()
        // The connector gets this same socket for the UUID, so its connect exception surfaces as
        // "address: message".
        val socket = device.createRfcommSocketToServiceRecord(PrinterConnector.SPP_UUID)
        shadowOf(socket).setConnectException(IOException("refused"))
        socket.close()
        assertFalse(connector.connectRoute("bluetooth"))
        assertEquals("66:55:44:33:22:11: refused", connector.getLastError())
        assertFalse(connector.isConnected())
        assertEquals("", connector.getRoute())
    }

    // ---- Connect any ----

    @Test
    fun connectAnySplitsAndTrimsPreferenceAndKeepsLiveConnection() {
        attachUsbPrinter()
        bluetoothPrinter()
        prefer(" bluetooth ; usb")
        assertTrue(connector.connectAny())
        assertEquals("bluetooth", connector.getRoute())
        prefer("usb")
        // connectAny keeps a live connection even after the preference names another route.
        assertTrue(connector.connectAny())
        assertEquals("bluetooth", connector.getRoute())
    }

    @Test
    fun connectAnyForcesOnlyWholePreferenceAndNamesRoutesThatSetAnError() {
        failWoyouWrite()
        connector.disconnect()
        prefer("service:$WOYOU;usb")
        // A preference that only partly matches the failed service does not force it. The error
        // names only the routes that set an error, and bluetooth is tried after the listed routes.
        assertFalse(connector.connectAny())
        assertEquals("usb: pa gen enprimant USB; bluetooth: pa jwenn InnerPrinter Bluetooth", connector.getLastError())
        prefer("service:$WOYOU")
        // A preference made up of the failed service alone forces it and connects.
        assertTrue(connector.connectAny())
        assertEquals("service:$WOYOU", connector.getRoute())
    }

    private companion object {
        const val RECEIPT = "recieptservice.com.recieptservice"
        const val RECEIPT_DESCRIPTOR = "$RECEIPT.PrinterInterface"
        const val WOYOU = "woyou.aidlservice.jiuiv5"
        const val WOYOU_DESCRIPTOR = "$WOYOU.IWoyouService"
        const val FIXED_MAC = "00:11:22:33:44:55"
    }
}

/** Shaped like an AIDL interface whose generated Stub holds the write method's transaction code. */
class FakeAidl {
    class Stub {
        companion object {
            /**
             * The connector finds this constant through the binder's descriptor,
             * "printer.FakeAidl", and the Stub class nested in that class.
             */
            const val TRANSACTION_printEpson = 9
        }
    }
}

/** Robolectric's USB manager that also counts permission requests. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    var permissionRequests = 0

    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        // super is not called, so no permission is granted and no intent is sent; the device stays
        // without permission.
        permissionRequests++
    }
}

/** Robolectric's USB connection that also records the length of each bulk transfer. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    val lengths = mutableListOf<Int>()

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // Records each requested length, then lets the parent shadow write the bytes to its
        // outgoing stream.
        lengths.add(length)
        return super.bulkTransfer(endpoint, buffer, length, timeout)
    }
}
