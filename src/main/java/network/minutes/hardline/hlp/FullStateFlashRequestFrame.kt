package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.Ada

/** Pieces of a full-state flash request frame. */
object FullStateFlashRequestFrame {

    /** The 28-byte payment key hash of a Shelley Cardano address: the bytes after its header byte. */
    fun adaKeyHash(addr: String): ByteArray = Ada.decodeAddress(addr).copyOfRange(1, 29)
}
