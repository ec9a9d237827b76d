/*
 * Holds one proxy entry's address, secret, port, shareable link and country.
 */
package com.quatavo.ninjamtprotograbber

data class DataModel(
    val serverip: String,
    val secret: String,
    val port: String,
    val proxyLink: String,
    val country: String
)
