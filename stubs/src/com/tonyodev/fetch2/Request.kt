// Stands in for tonyodev fetch2's Request, Download and their enums (not served).
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Extras

class Request(val url: String, val file: String) {
    var priority = Priority.NORMAL
    var networkType = NetworkType.ALL
    var extras = Extras(emptyMap())
}

class Download(val id: Int, val url: String, val file: String, val extras: Extras)

enum class Priority { NORMAL, HIGH }

enum class NetworkType { ALL }

enum class Error { UNKNOWN }
