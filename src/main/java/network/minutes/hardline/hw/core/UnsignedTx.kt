package network.minutes.hardline.hw.core

import java.math.BigInteger

/**
 * A transaction to be signed by the device.
 *
 * One subtype per chain family, each carrying the typed fields of the
 * unsigned transaction.
 */
sealed class UnsignedTx {

    /** A UTXO-model coin. */
    class Utxo(
        val coin: UtxoCoin,
        val inputs: List<UtxoInput>,
        val outputs: List<UtxoOutput>,
        val version: Long = 1,
        val lockTime: Long = 0,
    ) : UnsignedTx() {
        /**
         * Both lists must be nonempty or construction throws IllegalArgumentException. The fee is
         * derived, never stored: inputs of 50,000 and 30,000 sats with one 70,000-sat output give
         * feeSats 10,000.
         */
        init {
            require(inputs.isNotEmpty()) { "no inputs" }
            require(outputs.isNotEmpty()) { "no outputs" }
        }

        /** The implicit fee (inputs − outputs). */
        val feeSats: Long get() = inputs.sumOf { it.amountSats } - outputs.sumOf { it.amountSats }
    }

    /** An XRP payment. */
    class Xrp(
        val amountDrops: Long,
        val destination: String,
        val destinationTag: Long? = null,
        val feeDrops: Long,
        val sequence: Long,
        val lastLedgerSequence: Long? = null,
        val flags: Long = 0,
    ) : UnsignedTx()

    /** A Cardano transfer: inputs, outputs, fee and the network fields. */
    class Cardano(
        val inputs: List<CardanoInput>,
        val outputs: List<CardanoOutput>,
        val feeLovelace: Long,
        val ttl: Long,
        val networkId: Int = 1,
        val protocolMagic: Long = 764824073L,
    ) : UnsignedTx()

    /**
     * An EVM transaction; the fee is either EIP-1559 or legacy gas price.
     */
    class Evm(
        val chainId: Long,
        val nonce: BigInteger,
        val gasLimit: BigInteger,
        val to: ByteArray?, // 20 bytes, or null
        val value: BigInteger, // wei
        val data: ByteArray = ByteArray(0),
        val fee: EvmFee,
    ) : UnsignedTx() {
        /**
         * A recipient, when given, must be exactly 20 bytes, and the chain id must be at least 1;
         * anything else throws IllegalArgumentException at construction.
         */
        init {
            require(to == null || to.size == 20) { "EVM recipient must be 20 bytes" }
            require(chainId > 0) { "chain id must be positive" }
        }
    }

    /**
     * Sealed, so a `when` over the fee must handle both Eip1559 and Legacy.
     */
    sealed class EvmFee {
        /**
         * Per EIP-1559, the priority fee is the tip paid out of maxFeePerGas.
         */
        class Eip1559(
            val maxFeePerGas: BigInteger,
            val maxPriorityFeePerGas: BigInteger,
        ) : EvmFee()
        class Legacy(val gasPrice: BigInteger) : EvmFee()
    }

    /** A Solana transaction. */
    class Solana(
        /** Serialized message bytes. */
        val message: ByteArray,
    ) : UnsignedTx()

    /**
     * A Stellar transaction made of payment and create-account operations.
     */
    class Stellar(
        val sourceAccount: String,
        val feeStroops: Long,
        val sequence: Long,
        val operations: List<StellarOp>,
        val memo: StellarMemo = StellarMemo.None,
        /** TimeBounds; both default to 0. */
        val timeboundsMin: Long = 0,
        val timeboundsMax: Long = 0,
        /** Names the network a signature is valid for. */
        val networkPassphrase: String = PUBNET,
    ) : UnsignedTx() {
        /**
         * The passphrase is hashed into what gets signed, so it must match the target network
         * character for character.
         */
        companion object {
            const val PUBNET = "Public Global Stellar Network ; September 2015"
        }
    }

    sealed class StellarOp {
        class Payment(val destination: String, val amountStroops: Long) : StellarOp()
        class CreateAccount(val destination: String, val startingBalanceStroops: Long) : StellarOp()
    }

    /**
     * None is the default, so a transaction carries no memo unless one is set.
     */
    sealed class StellarMemo {
        object None : StellarMemo()
        class Id(val id: Long) : StellarMemo()
        class Text(val text: String) : StellarMemo()
    }

    /**
     * A Tron transaction carrying either a transfer or a smart-contract call.
     */
    class Tron(
        val refBlockBytes: ByteArray,
        val refBlockHash: ByteArray,
        val expirationMs: Long,
        val timestampMs: Long,
        val contract: TronContract,
        val feeLimitSun: Long? = null,
    ) : UnsignedTx()

    /**
     * Sealed, so each Tron transaction carries exactly one of these two contract kinds.
     */
    sealed class TronContract {
        class Transfer(
            val owner: String,
            val to: String,
            val amountSun: Long,
        ) : TronContract()
        /**
         * callValueSun defaults to 0, so a call sends no TRX unless a value is set.
         */
        class TriggerSmart(
            val owner: String,
            val contractAddress: String,
            val data: ByteArray,
            val callValueSun: Long = 0,
        ) : TronContract()
    }

    /** A Tezos transfer, optionally preceded by a reveal. */
    class Tezos(
        val branch: String,
        val source: String,
        val destination: String,
        val amountMutez: Long,
        val feeMutez: Long,
        val counter: Long,
        val gasLimit: Long,
        val storageLimit: Long,
        /** Reveal parameters, or null when no reveal is needed. */
        val reveal: TezosReveal? = null,
    ) : UnsignedTx()

    /** Reveal params for an unrevealed Tezos account. */
    class TezosReveal(
        val feeMutez: Long,
        val counter: Long,
        val gasLimit: Long,
        val storageLimit: Long,
    )
}
