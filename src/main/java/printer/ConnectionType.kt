package printer

/** The transport a [PrinterConnector] is connected over. */
enum class ConnectionType { SERVICE, USB, BLUETOOTH }
