/*
 * Opens electrician assets from the app's assets by logical path and serves them to a WebView.
 * Paths go through ElectricianAssetPaths.physical before opening, and listed names go back through
 * logicalName, so callers never see the stored file prefix. webResponse checks the request URL,
 * picks a MIME type and encoding from the extension, then streams the asset.
 */
package com.lanrania.module_custom.electrician

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object ElectricianAssetAccess {
    const val WEB_ORIGIN = "https://appassets.androidplatform.net/assets/"

    fun open(context: Context, logicalPath: String): InputStream {
        return context.assets.open(ElectricianAssetPaths.physical(logicalPath))
    }

    fun list(context: Context, folder: String): Array<String> {
        // A null listing becomes an empty array, so callers never get null.
        return (context.assets.list(folder) ?: emptyArray()).map { 
            ElectricianAssetPaths.logicalName(it) 
        }.toTypedArray()
    }

    // Serves only electrician assets under the app-assets origin; anything else is left to the WebView.
    fun webResponse(context: Context, uri: Uri): WebResourceResponse? {
        if (uri.scheme != "https" || uri.authority != "appassets.androidplatform.net") return null
        val path = uri.path ?: return null
        if (!path.startsWith("/assets/electrician/")) return null
        // Removes only the assets/ prefix and keeps the electrician/ root that physical requires,
        // so /assets/electrician/a.svg becomes electrician/a.svg.
        val logicalPath = path.removePrefix("/assets/")
        val extension = logicalPath.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mimeType = when (extension) {
            "css" -> "text/css"
            "js" -> "application/javascript"
            "htm", "html" -> "text/html"
            "svg" -> "image/svg+xml"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: "application/octet-stream"
        }
        // Text types, js, json and svg get UTF-8; every other type passes a null encoding.
        val encoding = if (mimeType.startsWith("text/") || extension in setOf("js", "json", "svg")) {
            "UTF-8"
        } else null
        return try {
            // An IOException from open, such as a missing asset, is turned into an empty 404
            // response.
            WebResourceResponse(mimeType, encoding, open(context, logicalPath))
        } catch (e: IOException) {
            WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        } catch (e: IllegalArgumentException) {
            // Rejected by path validation in ElectricianAssetPaths.physical
            WebResourceResponse("text/plain", "UTF-8", 400, "Bad Request", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
    }
}
