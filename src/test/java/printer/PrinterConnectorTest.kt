package printer

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class PrinterConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connector = PrinterConnector(app)

    private fun install(pkg: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    /** Every bind is answered at once with [binder]. */
    private fun serve(binder: IBinder) {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("svc", "svc.Service"), binder)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    private fun attachUsbPrinter(interfaceClass: Int = UsbConstants.USB_CLASS_PRINTER): UsbDevice {
        val iface = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
        iface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "config", 0, 50)
        config.setInterfaces(arrayOf(iface))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0, "maker", "Receipt",
            "1.0", arrayOf(config), "serial", false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return device
    }

    private fun usbConnection(): UsbDeviceConnection =
        PrinterConnector::class.java.getDeclaredField("usbConnection").apply { isAccessible = true }
            .get(connector) as UsbDeviceConnection

    private fun bluetoothPrinter(address: String = "66:55:44:33:22:11", name: String = "InnerPrinter"): BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device
    }

    /** Reads [count] bytes on another thread, as the shadows' pipes hold only 1024 bytes. */
    private fun readAsync(stream: InputStream, count: Int): () -> ByteArray {
        var bytes = ByteArray(0)
        val reader = Thread { bytes = stream.readNBytes(count) }.apply { start() }
        return { reader.join(5000); bytes }
    }

    @Test
    fun listsOnlyInstalledServices() {
        install("woyou.aidlservice.jiuiv5")
        assertEquals(listOf("woyou.aidlservice.jiuiv5"), connector.listInstalledServices().map { it.packageName })
    }

    @Test
    fun printsThroughServiceAndReadsFirmwareVersion() {
        install("recieptservice.com.recieptservice")
        val stub = StubPrinterService("recieptservice.com.recieptservice.PrinterInterface", 2, 1, "RS-2.4")
        serve(stub)
        assertTrue(connector.connectRoute("service:recieptservice.com.recieptservice"))
        assertTrue(connector.write(byteArrayOf(0x1b, 0x40, 0x41, 0x0a)))
        assertArrayEquals(byteArrayOf(0x1b, 0x40, 0x41, 0x0a), stub.writes.single().first)
        assertEquals("RS-2.4", connector.getFirmwareVersion())
    }

    @Test
    fun printsOverUsb() {
        attachUsbPrinter()
        assertTrue(connector.connectRoute("usb"))
        val data = ByteArray(3000) { it.toByte() }
        val received = readAsync(shadowOf(usbConnection()).outgoingDataStream, data.size)
        assertTrue(connector.write(data))
        assertArrayEquals(data, received())
    }

    @Test
    fun printsOverBluetooth() {
        val device = bluetoothPrinter()
        assertTrue(connector.connectRoute("bluetooth"))
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(PrinterConnector.SPP_UUID)).outputStreamSink
        assertTrue(connector.write("hello\n".toByteArray()))
        assertEquals("hello\n", String(sink.readNBytes(6)))
    }

    @Test
    fun connectAnyTriesPreferredRouteFirst() {
        install("woyou.aidlservice.jiuiv5")
        serve(StubPrinterService("woyou.aidlservice.jiuiv5.IWoyouService", 11))
        attachUsbPrinter()
        app.getSharedPreferences("printer", Context.MODE_PRIVATE).edit().putString("preferred_route", "usb").commit()
        assertTrue(connector.connectAny())
        assertEquals("usb", connector.getRoute())
    }

    @Test
    fun reportsConnectionState() {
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
}
