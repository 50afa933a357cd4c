/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.briveno.crm

import androidx.core.content.FileProvider

class VerifiedUpdateProvider : FileProvider()
