/*
 * Turns an HTML accept list into MIME types, picks the matching photo-picker mode, and builds the
 * gallery or document intent. types is parsed once at construction and drives both visualType and
 * the document picker's filter.
 */
package com.briveno.crm

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class AttachmentTypes(raw: Array<String>) {

    val types = raw
        .flatMap { it.split(',') }
        .mapNotNull {
            val accepted = it.trim().lowercase()
            when {
                accepted.startsWith('.') ->
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(accepted.drop(1))
                accepted.contains('/') -> accepted
                else -> null
            }
        }
        .distinct()
        .ifEmpty { listOf("*/*") }

    private val images = types.any { it == "*/*" || it.startsWith("image/") }
    private val videos = types.any { it == "*/*" || it.startsWith("video/") }

    val visualType = when {
        images && videos -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
        images -> ActivityResultContracts.PickVisualMedia.ImageOnly
        videos -> ActivityResultContracts.PickVisualMedia.VideoOnly
        else -> null
    }

    fun gallery(multiple: Boolean, context: Context): Intent {
        // Callers must check visualType first; checkNotNull throws IllegalStateException when the
        // types include neither images nor videos.
        val request = PickVisualMediaRequest(checkNotNull(visualType))
        return if (multiple) {
            ActivityResultContracts.PickMultipleVisualMedia()
                .createIntent(context, request)
        } else {
            ActivityResultContracts.PickVisualMedia()
                .createIntent(context, request)
        }
    }

    fun documents(multiple: Boolean, context: Context, chatAttachments: Boolean): Intent {
        // Chat attachments accept any type, whatever the page's accept list says.
        val requested = if (chatAttachments) arrayOf("*/*") else types.toTypedArray()
        return if (multiple) {
            ActivityResultContracts.OpenMultipleDocuments()
                .createIntent(context, requested)
        } else {
            ActivityResultContracts.OpenDocument()
                .createIntent(context, requested)
        }
    }
}
