/*
 * Outcomes that UpdateFlow reports through its Notice step after checks, downloads and installs.
 */
package com.briveno.crm

enum class UpdateNotice { CURRENT, CHECK_FAILED, DOWNLOAD_FAILED, PERMISSION_DENIED, INSTALLER_UNAVAILABLE, NOT_INSTALLED, INSTALLED }
