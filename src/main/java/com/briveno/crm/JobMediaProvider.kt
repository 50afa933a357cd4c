/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.briveno.crm

import androidx.core.content.FileProvider

class JobMediaProvider : FileProvider()
