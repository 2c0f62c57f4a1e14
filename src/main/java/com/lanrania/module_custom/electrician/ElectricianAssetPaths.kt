package com.lanrania.module_custom.electrician

object ElectricianAssetPaths {
    private const val ROOT = "electrician/"
    private const val PREFIX = "eh_"

    // Maps a logical asset path to its stored file name, rejecting paths outside ROOT or with empty/dot segments.
    fun physical(logicalPath: String): String {
        // The ROOT check also guarantees a '/' is present, so directory below is at least
        // "electrician".
        require(logicalPath.startsWith(ROOT) && !logicalPath.endsWith('/'))
        logicalPath.split('/').forEach { segment ->
            require(segment != ".." && segment != "." && segment.isNotEmpty())
        }
        val directory = logicalPath.substringBeforeLast('/')
        val name = logicalPath.substringAfterLast('/')
        // "electrician/img/a.png" becomes "electrician/img/eh_a.png"; an already prefixed name is
        // kept unchanged.
        return "$directory/${if (name.startsWith(PREFIX)) name else PREFIX + name}"
    }

    fun logicalName(physicalName: String): String = physicalName.removePrefix(PREFIX)

    fun url(logicalPath: String): String = "file:///android_asset/${physical(logicalPath)}"
}
