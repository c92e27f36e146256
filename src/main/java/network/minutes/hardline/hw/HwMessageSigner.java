/*
 * Contract for signing arbitrary messages on a hardware or air-gapped signer for EVM, Solana, Tron
 * and UTXO chains. Each method takes an HD path and the raw message bytes. All four share one
 * throws list: air-gap answer or cancel failures, UR errors, device states such as PIN or
 * passphrase required, busy, timeout or unplugged, invalid data, unsupported chain and signature
 * mismatch.
 */
package network.minutes.hardline.hw;

import java.math.BigInteger;

import kotlin.Triple;

import network.minutes.hardline.hw.core.AirGapBadAnswer;
import network.minutes.hardline.hw.core.AirGapCancelled;
import network.minutes.hardline.hw.core.HardwareWalletException;
import network.minutes.hardline.hw.core.HdPath;
import network.minutes.hardline.hw.qr.ur.UrException;

public interface HwMessageSigner {
    /**
     * Returns r, s and the recovery id rather than raw signature bytes like the other methods.
     */
    Triple<BigInteger, BigInteger, Integer> signEvmMessage(HdPath hdPath, byte[] message) throws InterruptedException, AirGapBadAnswer, AirGapCancelled, HardwareWalletException.Busy, HardwareWalletException.DeviceError, HardwareWalletException.InvalidData, HardwareWalletException.PassphraseRequired, HardwareWalletException.PinRequired, HardwareWalletException.SignatureMismatch, HardwareWalletException.Timeout, HardwareWalletException.Unplugged, HardwareWalletException.UnsupportedChain, UrException;

    /**
     * Returns the signature as raw bytes for an off-chain Solana message.
     */
    byte[] signSolanaOffchain(HdPath hdPath, byte[] message) throws InterruptedException, AirGapBadAnswer, AirGapCancelled, HardwareWalletException.Busy, HardwareWalletException.DeviceError, HardwareWalletException.InvalidData, HardwareWalletException.PassphraseRequired, HardwareWalletException.PinRequired, HardwareWalletException.SignatureMismatch, HardwareWalletException.Timeout, HardwareWalletException.Unplugged, HardwareWalletException.UnsupportedChain, UrException;

    /**
     * Returns raw signature bytes for a Tron message under the given path.
     */
    byte[] signTronMessage(HdPath hdPath, byte[] message) throws InterruptedException, AirGapBadAnswer, AirGapCancelled, HardwareWalletException.Busy, HardwareWalletException.DeviceError, HardwareWalletException.InvalidData, HardwareWalletException.PassphraseRequired, HardwareWalletException.PinRequired, HardwareWalletException.SignatureMismatch, HardwareWalletException.Timeout, HardwareWalletException.Unplugged, HardwareWalletException.UnsupportedChain, UrException;

    /**
     * Only this method also takes an HwChain, so one method serves several UTXO networks.
     */
    byte[] signUtxoMessage(network.minutes.hardline.hw.core.HwChain hwChain, HdPath hdPath, byte[] message) throws InterruptedException, AirGapBadAnswer, AirGapCancelled, HardwareWalletException.Busy, HardwareWalletException.DeviceError, HardwareWalletException.InvalidData, HardwareWalletException.PassphraseRequired, HardwareWalletException.PinRequired, HardwareWalletException.SignatureMismatch, HardwareWalletException.Timeout, HardwareWalletException.Unplugged, HardwareWalletException.UnsupportedChain, UrException;
}
