package network.minutes.hardline.hw.core

/**
 * Default derivation paths passed to the device for each chain.
 */
object HwPaths {
    private const val H = 0x80000000L    // BIP-32 hardened flag

    // Widens the level number and sets the hardened flag.
    private infix fun Int.or(flag: Long): Long = toLong() or flag

    /**
     * The index must stay below 2^31, because a larger value sets the hardened bit and names a
     * different path.
     */
    private fun acctTail(accountIndex: Long): Pair<Long, Long> =
        0L to accountIndex   // change (0), address_index (account index), both unhardened

    /**
     * Chains with hardened-only paths take the account index at the account level; the others
     * take it as the address index under account 0'.
     */
    fun account(chain: HwChain, accountIndex: Long): HdPath = when (chain) {
        // Index 5 gives m/44'/60'/0'/0/5, so the index is the unhardened last level.
        HwChain.EVM -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(44 or H, 60 or H, 0 or H, c, i)
        }
        // Native SegWit (BIP84).
        HwChain.BITCOIN -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(84 or H, 0 or H, 0 or H, c, i)
        }
        HwChain.LITECOIN -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(84 or H, 2 or H, 0 or H, c, i)
        }
        HwChain.DOGECOIN -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(44 or H, 3 or H, 0 or H, c, i)
        }
        HwChain.XRP -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(44 or H, 144 or H, 0 or H, c, i)
        }
        HwChain.TRON -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(44 or H, 195 or H, 0 or H, c, i)
        }
        HwChain.COSMOS -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(44 or H, 118 or H, 0 or H, c, i)
        }
        // SEP-0005, 3 hardened levels.
        HwChain.STELLAR -> HdPath.of(44 or H, 148 or H, (accountIndex or H))
        // Index 2 gives m/44'/501'/2'/0', with all four levels hardened.
        HwChain.SOLANA -> HdPath.of(44 or H, 501 or H, (accountIndex or H), 0 or H)
        // CIP-1852 payment key (role 0).
        HwChain.CARDANO -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(1852 or H, 1815 or H, 0 or H, c, i)
        }
        // This has the same shape as Solana: a hardened account index, then 0'.
        HwChain.TEZOS -> HdPath.of(44 or H, 1729 or H, (accountIndex or H), 0 or H)
        // This uses three hardened levels, like Stellar.
        HwChain.NEAR -> HdPath.of(44 or H, 397 or H, (accountIndex or H))
        HwChain.TON -> HdPath.of(44 or H, 607 or H, (accountIndex or H))
        // Coin type 145 uses the BIP-44 purpose, not the SegWit 84'.
        HwChain.BITCOINCASH -> {
            val (c, i) = acctTail(accountIndex)
            HdPath.of(44 or H, 145 or H, 0 or H, c, i)
        }
    }

    /** Cardano stake key (CIP-1852 role 2 index 0). */
    fun cardanoStake(accountIndex: Long = 0): HdPath =
        HdPath.of(1852 or H, 1815 or H, (accountIndex or H), 2L, 0L)
}
