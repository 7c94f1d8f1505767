/*
 * Gives the app its own class for the library's scanning screen.
 */
package com.dranoto.pcspeaker.ui

import com.journeyapps.barcodescanner.CaptureActivity

class QRScanActivity : CaptureActivity()
