// Stand-in for a vendor printer service: the service app lives on the device and can't be had here.
// Tests bind this Binder in its place through Robolectric.
package printer

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

/**
 * Answers [descriptor], takes writes on [writeCode] (a byte array, then a binder when one follows)
 * and, where [versionCode] is given, answers [version] to it. Codes it does not know are refused.
 */
class StubPrinterService(
    private val descriptor: String,
    private val writeCode: Int,
    private val versionCode: Int? = null,
    private val version: String? = null,
) : Binder() {
    /** Byte arrays received, one per write transaction, with the binder that followed each. */
    val writes = mutableListOf<Pair<ByteArray, IBinder?>>()

    override fun getInterfaceDescriptor(): String = descriptor

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            versionCode -> {
                data.enforceInterface(descriptor)
                reply?.writeNoException()
                reply?.writeString(version)
            }
            writeCode -> {
                data.enforceInterface(descriptor)
                val bytes = data.createByteArray() ?: ByteArray(0)
                writes.add(bytes to if (data.dataAvail() > 0) data.readStrongBinder() else null)
                reply?.writeNoException()
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }
}
