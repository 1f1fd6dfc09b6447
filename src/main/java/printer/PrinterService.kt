package printer

/** A vendor printer service that [PrinterConnector] can bind, as listed in its PRINTER_SERVICES. */
data class PrinterService(
    val packageName: String,
    /** Bind action, tried before the explicit class names. */
    val action: String?,
    val serviceClass: String?,
    /** Interface descriptor of the service's binder. */
    val descriptor: String,
    /** Write method whose Stub TRANSACTION_ field gives the write code. */
    val methodName: String,
    /** The write takes a binder after the byte array. */
    val writesStub: Boolean,
    val defaultTx: Int,
    /** Version-getter code to the write code it implies, in the order they are tried. */
    val versionTxs: Map<Int, Int>,
    val versionCodes: List<Int>,
)
