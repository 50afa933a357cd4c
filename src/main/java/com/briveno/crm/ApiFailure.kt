/*
 * An IOException that also carries a numeric status alongside its message.
 */
package com.briveno.crm

import java.io.IOException

class ApiFailure(
    val status: Int,
    message: String
) : IOException(message)
