package network.minutes.hardline.hw.core

import java.io.Closeable
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.NoSuchAlgorithmException
import network.minutes.hardline.hw.qr.ur.UrException

/**
 * Everything a hardware wallet can do, which is not every chain on every device.
 */
interface HardwareSigner : Closeable {

    /**
     * The default signMessage and signTypedData refusals use this to name the device, so it must
     * be ready before either is called.
     */
    val vendor: HwVendor

    val modelName: String

    /** Whether the device has its own screen to confirm on. */
    val hasScreen: Boolean get() = true

    fun supportedChains(): Set<HwChain>

    fun getAccounts(chain: HwChain, paths: List<HdPath>): List<HwAccount>

    /** The accounts at the chain's standard path for each account number in [range]. */
    fun getAccounts(chain: HwChain, range: IntRange): List<HwAccount> =
        getAccounts(chain, range.map { HwPaths.account(chain, it.toLong()) })

    fun showAddress(chain: HwChain, path: HdPath): HwAccount

    @Throws(
        IOException::class, IllegalAccessException::class, InterruptedException::class,
        InvocationTargetException::class, NoSuchAlgorithmException::class, AirGapBadAnswer::class,
        AirGapCancelled::class, HardwareWalletException.Busy::class, HardwareWalletException.DeviceError::class,
        HardwareWalletException.InvalidData::class, HardwareWalletException.PassphraseRequired::class,
        HardwareWalletException.PinRequired::class, HardwareWalletException.SignatureMismatch::class,
        HardwareWalletException.Timeout::class, HardwareWalletException.Unplugged::class,
        HardwareWalletException.UnsupportedChain::class, UrException::class,
    )
    fun sign(chain: HwChain, tx: UnsignedTx, path: HdPath): SignedTx

    /** Sign arbitrary bytes. Unsupported unless the device overrides it. */
    @Throws(
        InterruptedException::class, AirGapBadAnswer::class, AirGapCancelled::class,
        HardwareWalletException.Busy::class, HardwareWalletException.DeviceError::class,
        HardwareWalletException.InvalidData::class, HardwareWalletException.PassphraseRequired::class,
        HardwareWalletException.PinRequired::class, HardwareWalletException.SignatureMismatch::class,
        HardwareWalletException.Timeout::class, HardwareWalletException.Unplugged::class,
        HardwareWalletException.UnsupportedChain::class, UrException::class,
    )
    /**
     * By default this refuses with UnsupportedChain, carrying this signer's vendor and the detail
     * "message signing". A device without it fails with a readable user message.
     */
    fun signMessage(chain: HwChain, path: HdPath, message: ByteArray): SignedMessage =
        throw HardwareWalletException.UnsupportedChain(vendor, chain, "message signing")

    /** Sign EIP-712 typed data. Unsupported unless the device overrides it. */
    @Throws(HardwareWalletException.UnsupportedChain::class)
    fun signTypedData(path: HdPath, data: Eip712TypedData): EcdsaSig =
        throw HardwareWalletException.UnsupportedChain(vendor, HwChain.EVM, "typed data")
}
