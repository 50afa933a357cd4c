/*
 * Models each stage of an app update as a closed set of states; stages needing data carry a
 * release, a notice reason or the downloaded file.
 */
package com.briveno.crm

import java.io.File

sealed class UpdateStep {
    object Idle: UpdateStep()
    object Checking: UpdateStep()
    data class Available(val release: UpdateRelease): UpdateStep()
    data class Permission(val release: UpdateRelease): UpdateStep()
    data class Notice(val reason: UpdateNotice): UpdateStep()
    object Downloading: UpdateStep()
    data class Ready(val file: File): UpdateStep()
    object Installing: UpdateStep()
}
