/*
 * Keeps a fixed, in-memory catalogue of ERC-20 token descriptions spread over many EVM chain IDs,
 * and answers two queries on it: every token of one chain, and the single token at a given chain
 * and contract address. Both queries walk the one `all` list from the start on each call, so there
 * is no separate index to keep in step. Registering a token only means adding a Token entry to
 * that list. The list is built once, when the object is first touched, and is exposed as a
 * read-only List of data-class values whose fields are all val, so this API offers no way to
 * change it. `all` is declared after the functions that read it, which does no harm because object
 * initialisation completes before outside code can call them.
 */
package network.minutes.hardline.hlp

/**
 * Curated registry of well-known ERC-20 tokens, keyed by chain ID.
 */
object TokenRegistry {

    /**
     * One token deployment on one chain; the same symbol on another chain is a separate Token with
     * its own contract and possibly its own decimals. `decimals` is the ERC-20 scale between raw
     * integer amounts and display units: with 6, a raw 1_500_000 is 1.5, while USDT on chain 56
     * uses 18, so 1.5 there is 1_500_000_000_000_000_000 raw. `contract` is kept as written, in
     * mixed case, so compare it case-insensitively as find does. `logo` is not always the
     * lowercased symbol (MATIC and WPOL both use "polygon", WAVAX uses "avax"), so read it rather
     * than derive it. Equality compares all six fields.
     */
    data class Token(
        val symbol: String,
        val name: String,
        val chainId: Long,
        val contract: String,
        val decimals: Int,
        /** Key of the token's logo icon. */
        val logo: String,
    )

    /**
     * Returns the entries whose chainId equals the argument, in the order they appear in `all`, as
     * a new list built by a full scan on each call. An unlisted chain ID, such as 0, yields an
     * empty list rather than null, so callers can iterate the result without a check. For example,
     * forChain(143L) gives exactly two tokens, USDC then USDT, and forChain(480L) gives only USDC.
     */
    fun forChain(chainId: Long): List<Token> = all.filter { it.chainId == chainId }

    /**
     * Matches on both chain ID and contract, because several addresses are listed under more than
     * one chain ID (the WETH entries for chains 8453 and 10 share one address), so matching on the
     * address alone would pick whichever chain comes first in the list. The address comparison
     * ignores letter case only: an all-lowercase form of a listed address matches, but one with
     * surrounding spaces or without its 0x prefix does not, since nothing is trimmed or
     * normalised. Returns null when no entry matches; if two entries ever shared both chain and
     * address, the earlier one in `all` would win.
     */
    fun find(chainId: Long, contract: String): Token? =
        all.firstOrNull { it.chainId == chainId && it.contract.equals(contract, ignoreCase = true) }

    /**
     * Flat list of every token, grouped by chain with a header comment per group, except the first
     * group, chain 1, which has none. Declaration order matters: forChain returns tokens in this
     * order, and find returns the first match. Within each chain every contract address appears
     * once, which keeps find unambiguous. Symbols are not unique across chains, and some carry a
     * suffix only on chain 43114 (DAI.e, WBTC.e). USDT and USDC have 6 decimals on most chains but
     * 18 on chain 56, so look tokens up by chain and contract, not by symbol.
     */
    val all: List<Token> = listOf(
        Token("USDT", "Tether USD", 1L, "0xdAC17F958D2ee523a2206206994597C13D831ec7", 6, "usdt"),
        Token("USDC", "USD Coin", 1L, "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48", 6, "usdc"),
        Token("DAI", "Dai Stablecoin", 1L, "0x6B175474E89094C44Da98b954EedeAC495271d0F", 18, "dai"),
        Token("WBTC", "Wrapped BTC", 1L, "0x2260FAC5E5542a773Aa44fBCfeDf7C193bc2C599", 8, "wbtc"),
        Token("WETH", "Wrapped Ether", 1L, "0xC02aaA39b223FE8D0A0e5C4F27eAD9083C756Cc2", 18, "weth"),
        Token("LINK", "ChainLink Token", 1L, "0x514910771AF9Ca656af840dff83E8264EcF986CA", 18, "link"),
        Token("UNI", "Uniswap", 1L, "0x1f9840a85d5aF5bf1D1762F925BDADdC4201F984", 18, "uni"),
        Token("AAVE", "Aave Token", 1L, "0x7Fc66500c84A76Ad7e9c93437bFc5Ac33E2DDaE9", 18, "aave"),
        Token("PEPE", "Pepe", 1L, "0x6982508145454Ce325dDbE47a25d4ec3d2311933", 18, "pepe"),
        Token("SHIB", "SHIBA INU", 1L, "0x95aD61b0a150d79219dCF64E1E6Cc01f0B64C4cE", 18, "shib"),
        Token("MKR", "Maker", 1L, "0x9f8F72aA9304c8B593d555F12eF6589cC3A579A2", 18, "mkr"),
        Token("LDO", "Lido DAO Token", 1L, "0x5A98FcBEA516Cf06857215779Fd812CA3beF1B32", 18, "ldo"),
        Token("CRV", "Curve DAO Token", 1L, "0xD533a949740bb3306d119CC777fa900bA034cd52", 18, "crv"),
        Token("SNX", "Synthetix Network Token", 1L, "0xC011a73ee8576Fb46F5E1c5751cA3B9Fe0af2a6F", 18, "snx"),
        Token("COMP", "Compound", 1L, "0xc00e94Cb662C3520282E6f5717214004A7f26888", 18, "comp"),
        Token("GRT", "The Graph", 1L, "0xc944E90C64B2c07662A292be6244BDf05Cda44a7", 18, "grt"),
        Token("1INCH", "1inch", 1L, "0x111111111117dC0aa78b770fA6A738034120C302", 18, "1inch"),
        Token("ENS", "Ethereum Name Service", 1L, "0xC18360217D8F7Ab5e7c516566761Ea12Ce7F9D72", 18, "ens"),
        Token("MATIC", "Polygon", 1L, "0x7D1AfA7B718fb893dB30A3aBc0Cfc608AaCfeBB0", 18, "polygon"),
        Token("MANA", "Decentraland", 1L, "0x0F5D2fB29fb7d3CFeE444a200298f468908cC942", 18, "mana"),
        Token("SAND", "The Sandbox", 1L, "0x3845badAde8e6dFF049820680d1F14bD3903a5d0", 18, "sand"),
        Token("APE", "ApeCoin", 1L, "0x4d224452801ACEd8B2F0aebE155379bb5D594381", 18, "ape"),
        Token("SUSHI", "Sushi", 1L, "0x6B3595068778DD592e39A122f4f5a5cF09C90fE2", 18, "sushi"),
        Token("FRAX", "Frax", 1L, "0x853d955aCEf822Db058eb8505911ED77F175b99e", 18, "frax"),
        Token("TUSD", "TrueUSD", 1L, "0x0000000000085d4780B73119b644AE5ecd22b376", 18, "tusd"),
        Token("PYUSD", "PayPal USD", 1L, "0x6c3ea9036406852006290770BEdFcAbA0e23A0e8", 6, "pyusd"),
        Token("wstETH", "Wrapped liquid staked Ether 2.0", 1L, "0x7f39C581F595B53c5cb19bD0b3f8dA6c935E2Ca0", 18, "wsteth"),
        Token("cbETH", "Coinbase Wrapped Staked ETH", 1L, "0xBe9895146f7AF43049ca1c1AE358B0541Ea49704", 18, "cbeth"),
        Token("LRC", "LoopringCoin V2", 1L, "0xBBbbCA6A901c926F240b89EacB641d8Aec7AEafD", 18, "lrc"),
        Token("BAT", "Basic Attention Token", 1L, "0x0D8775F648430679A709E98d2b0Cb6250d2887EF", 18, "bat"),

        // --- Chain 8453 (Base) ---
        Token("USDC", "USD Coin", 8453L, "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913", 6, "usdc"),
        Token("USDT", "Tether USD", 8453L, "0xfde4C96c8593536E31F229EA8f37b2ADa2699bb2", 6, "usdt"),
        Token("DAI", "Dai Stablecoin", 8453L, "0x50c5725949A6F0c72E6C4a641F24049A917DB0Cb", 18, "dai"),
        Token("WETH", "Wrapped Ether", 8453L, "0x4200000000000000000000000000000000000006", 18, "weth"),
        Token("cbBTC", "Coinbase Wrapped BTC", 8453L, "0xcbB7C0000aB88B473b1f5aFd9ef808440eed33Bf", 8, "cbbtc"),
        Token("cbETH", "Coinbase Wrapped Staked ETH", 8453L, "0x2Ae3F1Ec7F1F5012CFEab0185bfc7aa3cf0DEc22", 18, "cbeth"),
        Token("wstETH", "Wrapped liquid staked Ether 2.0", 8453L, "0xc1CBa3fCea344f92D9239c08C0568f6F2F0ee452", 18, "wsteth"),
        Token("AERO", "Aerodrome", 8453L, "0x940181a94A35A4569E4529A3CDfB74e38FD98631", 18, "aero"),
        Token("DEGEN", "Degen", 8453L, "0x4ed4E862860beD51a9570b96d89aF5E1B0Efefed", 18, "degen"),
        Token("BRETT", "Brett", 8453L, "0x532f27101965dd16442E59d40670FaF5eBB142E4", 18, "brett"),
        Token("EURC", "EURC", 8453L, "0x60a3E35Cc302bFA44Cb288Bc5a4F316Fdb1adb42", 6, "eurc"),
        Token("USDbC", "USD Base Coin", 8453L, "0xd9aAEc86B65D86f6A7B5B1b0c42FFA531710b6CA", 6, "usdbc"),
        Token("VIRTUAL", "Virtuals Protocol", 8453L, "0x0b3e328455c4059EEb9e3f84b5543F74E24e7E1b", 18, "virtual"),
        Token("MORPHO", "Morpho Token", 8453L, "0xBAa5CC21fd487B8Fcc2F632f3F4E8D37262a0842", 18, "morpho"),
        Token("WMTX", "World Mobile Token", 8453L, "0x3e31966d4f81C72D2a55310A6365A56A4393E98D", 6, "wmtx"),

        // --- Chain 42161 (Arbitrum One) ---
        Token("USDC", "USD Coin", 42161L, "0xaf88d065e77c8cC2239327C5EDb3A432268e5831", 6, "usdc"),
        Token("USDT", "Tether USD", 42161L, "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9", 6, "usdt"),
        Token("ARB", "Arbitrum", 42161L, "0x912CE59144191C1204E64559FE8253a0e49E6548", 18, "arb"),
        Token("WETH", "Wrapped Ether", 42161L, "0x82aF49447D8a07e3bd95BD0d56f35241523fBab1", 18, "weth"),
        Token("WBTC", "Wrapped BTC", 42161L, "0x2f2a2543B76A4166549F7aaB2e75Bef0aefC5B0f", 8, "wbtc"),
        Token("DAI", "Dai Stablecoin", 42161L, "0xDA10009cBd5D07dd0CeCc66161FC93D7c9000da1", 18, "dai"),
        Token("LINK", "ChainLink Token", 42161L, "0xf97f4df75117a78c1A5a0DBb814Af92458539FB4", 18, "link"),
        Token("UNI", "Uniswap", 42161L, "0xFa7F8980b0f1E64A2062791cc3b0871572f1F7f0", 18, "uni"),
        Token("GMX", "GMX", 42161L, "0xfc5A1A6EB076a2C7aD06eD22C90d7E710E35ad0a", 18, "gmx"),
        Token("PENDLE", "Pendle", 42161L, "0x0c880f6761F1af8d9Aa9C466984b80DAb9a8c9e8", 18, "pendle"),
        Token("LDO", "Lido DAO Token", 42161L, "0x13Ad51ed4F1B7e9Dc168d8a00cB3f4dDD85EfA60", 18, "ldo"),
        Token("CRV", "Curve DAO Token", 42161L, "0x11cDb42B0EB46D95f990BeDD4695A6e3fA034978", 18, "crv"),
        Token("AAVE", "Aave Token", 42161L, "0xba5DdD1f9d7F570dc94a51479a000E3BCE967196", 18, "aave"),
        Token("wstETH", "Wrapped liquid staked Ether 2.0", 42161L, "0x5979D7b546E38E414F7E9822514be443A4800529", 18, "wsteth"),
        Token("GRT", "The Graph", 42161L, "0x9623063377AD1B27544C965cCd7342f7EA7e88C7", 18, "grt"),
        Token("MAGIC", "MAGIC", 42161L, "0x539bdE0d7Dbd336b79148AA742883198BBF60342", 18, "magic"),

        // --- Chain 10 (Optimism) ---
        Token("USDC", "USD Coin", 10L, "0x0b2C639c533813f4Aa9D7837CAf62653d097Ff85", 6, "usdc"),
        Token("USDT", "Tether USD", 10L, "0x94b008aA00579c1307B0EF2c499aD98a8ce58e58", 6, "usdt"),
        Token("OP", "Optimism", 10L, "0x4200000000000000000000000000000000000042", 18, "op"),
        Token("WETH", "Wrapped Ether", 10L, "0x4200000000000000000000000000000000000006", 18, "weth"),
        Token("DAI", "Dai Stablecoin", 10L, "0xDA10009cBd5D07dd0CeCc66161FC93D7c9000da1", 18, "dai"),
        Token("WBTC", "Wrapped BTC", 10L, "0x68f180fcCe6836688e9084f035309E29Bf0A2095", 8, "wbtc"),
        Token("LINK", "ChainLink Token", 10L, "0x350a791Bfc2C21F9Ed5d10980Dad2e2638ffa7f6", 18, "link"),
        Token("wstETH", "Wrapped liquid staked Ether 2.0", 10L, "0x1F32b1c2345538c0c6f582fCB022739c4A194Ebb", 18, "wsteth"),
        Token("SNX", "Synthetix Network Token", 10L, "0x8700dAec35aF8Ff88c16BdF0418774CB3D7599B4", 18, "snx"),
        Token("VELO", "Velodrome Finance", 10L, "0x9560e827aF36c94D2Ac33a39bCE1Fe78631088Db", 18, "velo"),
        Token("LDO", "Lido DAO Token", 10L, "0xFdb794692724153d1488CcdBE0C56c252596735F", 18, "ldo"),

        // --- Chain 137 (Polygon) ---
        Token("USDC", "USD Coin", 137L, "0x3c499c542cEF5E3811e1192ce70d8cC03d5c3359", 6, "usdc"),
        Token("USDT", "Tether USD", 137L, "0xc2132D05D31c914a87C6611C10748AEb04B58e8F", 6, "usdt"),
        Token("DAI", "Dai Stablecoin", 137L, "0x8f3Cf7ad23Cd3CaDbD9735AFf958023239c6A063", 18, "dai"),
        Token("WETH", "Wrapped Ether", 137L, "0x7ceB23fD6bC0adD59E62ac25578270cFf1b9f619", 18, "weth"),
        Token("WBTC", "Wrapped BTC", 137L, "0x1BFD67037B42Cf73acF2047067bd4F2C47D9BfD6", 8, "wbtc"),
        Token("WPOL", "Wrapped POL", 137L, "0x0d500B1d8E8eF31E21C99d1Db9A6444d3ADf1270", 18, "polygon"),
        Token("LINK", "ChainLink Token", 137L, "0x53E0bca35eC356BD5ddDFebbD1Fc0fD03FaBad39", 18, "link"),
        Token("AAVE", "Aave Token", 137L, "0xD6DF932A45C0f255f85145f286eA0b292B21C90B", 18, "aave"),
        Token("UNI", "Uniswap", 137L, "0xb33EaAd8d922B1083446DC23f610c2567fB5180f", 18, "uni"),
        Token("CRV", "Curve DAO Token", 137L, "0x172370d5Cd63279eFa6d502DAB29171933a610AF", 18, "crv"),
        Token("LDO", "Lido DAO Token", 137L, "0xC3C7d422809852031b44ab29EEC9F1EfF2A58756", 18, "ldo"),
        Token("GRT", "The Graph", 137L, "0x5fe2B58c013d7601147DcdD68C143A77499f5531", 18, "grt"),
        Token("SUSHI", "Sushi", 137L, "0x0b3F868E0BE5597D5DB7fEB59E1CADBb0fdDa50a", 18, "sushi"),
        Token("MANA", "Decentraland", 137L, "0xA1c57f48F0Deb89f569dFbE6E2B7f46D33606fD4", 18, "mana"),
        Token("SAND", "The Sandbox", 137L, "0xBbba073C31bF03b8ACf7c28EF0738DeCF3695683", 18, "sand"),
        Token("BAL", "Balancer", 137L, "0x9a71012B13CA4d3D0Cdc72A177DF3ef03b0E76A3", 18, "bal"),

        // --- Chain 56 (BNB Smart Chain) ---
        Token("USDT", "Tether USD", 56L, "0x55d398326f99059fF775485246999027B3197955", 18, "usdt"),
        Token("USDC", "USD Coin", 56L, "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d", 18, "usdc"),
        Token("BUSD", "BUSD Token", 56L, "0xe9e7CEA3DedcA5984780Bafc599bD69ADd087D56", 18, "busd"),
        Token("WBNB", "Wrapped BNB", 56L, "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c", 18, "wbnb"),
        Token("CAKE", "PancakeSwap Token", 56L, "0x0E09FaBB73Bd3Ade0a17ECC321fD13a19e81cE82", 18, "cake"),
        Token("ETH", "Ethereum Token", 56L, "0x2170Ed0880ac9A755fd29B2688956BD959F933F8", 18, "eth"),
        Token("BTCB", "BTCB Token", 56L, "0x7130d2A12B9BCbFAe4f2634d864A1Ee1Ce3Ead9c", 18, "btcb"),
        Token("XVS", "Venus", 56L, "0xcF6BB5389c92Bdda8a3747Ddb454cB7a64626C63", 18, "xvs"),
        Token("FDUSD", "First Digital USD", 56L, "0xc5f0f7b66764F6ec8C8Dff7BA683102295E16409", 18, "fdusd"),
        Token("DAI", "Dai Token", 56L, "0x1AF3F329e8BE154074D8769D1FFa4eE058B1DBc3", 18, "dai"),
        Token("LINK", "ChainLink Token", 56L, "0xF8A0BF9cF54Bb92F17374d9e9A321E6a111a51bD", 18, "link"),
        Token("UNI", "Uniswap", 56L, "0xBf5140A22578168FD562DCcF235E5D43A02ce9B1", 18, "uni"),
        Token("TWT", "Trust Wallet Token", 56L, "0x4B0F1812e5Df2A09796481Ff14017e6005508003", 18, "twt"),
        Token("FLOKI", "FLOKI", 56L, "0xfb5B838b6cfEEdC2873aB27866079AC55363D37E", 9, "floki"),
        Token("DOT", "Polkadot Token", 56L, "0x7083609fCE4d1d8Dc0C979AAb8c869Ea2C873402", 18, "dot"),
        Token("ADA", "Cardano Token", 56L, "0x3EE2200Efb3400fAbB9AacF31297cBdD1d435D47", 18, "ada"),

        // --- Chain 43114 (Avalanche C-Chain) ---
        Token("USDC", "USD Coin", 43114L, "0xB97EF9Ef8734C71904D8002F8b6Bc66Dd9c48a6E", 6, "usdc"),
        Token("USDT", "TetherToken", 43114L, "0x9702230A8Ea53601f5cD2dc00fDBc13d4dF4A8c7", 6, "usdt"),
        Token("DAI.e", "Dai Stablecoin", 43114L, "0xd586E7F844cEa2F87f50152665BCbc2C279D8d70", 18, "dai"),
        Token("WAVAX", "Wrapped AVAX", 43114L, "0xB31f66AA3C1e785363F0875A1B74E27b85FD66c7", 18, "avax"),
        Token("WETH.e", "Wrapped Ether", 43114L, "0x49D5c2BdFfac6CE2BFdB6640F4F80f226bc10bAB", 18, "weth"),
        Token("WBTC.e", "Wrapped BTC", 43114L, "0x50b7545627a5162F82A992c33b87aDc75187B218", 8, "wbtc"),
        Token("LINK.e", "Chainlink Token", 43114L, "0x5947BB275c521040051D82396192181b413227A3", 18, "link"),
        Token("AAVE.e", "Aave Token", 43114L, "0x63a72806098Bd3D9520cC43356dD78afe5D386D9", 18, "aave"),
        Token("JOE", "JoeToken", 43114L, "0x6e84a6216eA6dACC71eE8E6b0a5B7322EEbC0fDd", 18, "joe"),
        Token("GMX", "GMX", 43114L, "0x62edc0692BD897D2295872a9FFCac5425011c661", 18, "gmx"),
        Token("sAVAX", "Staked AVAX", 43114L, "0x2b2C81e08f1Af8835a78Bb2A90AE924ACE0eA4bE", 18, "savax"),
        Token("BTC.b", "Bitcoin", 43114L, "0x152b9d0FdC40C096757F570A51E494bd4b943E50", 8, "btcb"),
        Token("QI", "BENQI", 43114L, "0x8729438EB15e2C8B576fCc6AeCdA6A148776C0F5", 18, "qi"),

        // --- Chain 143 (Monad) ---
        Token("USDC", "USD Coin", 143L, "0x754704Bc059F8C67012fEd69BC8A327a5aafb603", 6, "usdc"),
        Token("USDT", "Tether USD", 143L, "0xe7cd86e13AC4309349F30B3435a9d337750fC82D", 6, "usdt"),

        // --- Chain 999 (Hyperliquid EVM) ---
        Token("USDC", "USD Coin", 999L, "0xb88339CB7199b77E23DB6E890353E22632Ba630f", 6, "usdc"),
        Token("USDT", "Tether USD", 999L, "0xB8CE59FC3717ada4C02eaDF9682A9e934F625ebb", 6, "usdt"),

        // --- Chain 9745 (Plasma) ---
        Token("USDC", "USD Coin", 9745L, "0x2d661C89D812261039AF9764eceaAee884f5F67F", 6, "usdc"),
        Token("USDT", "Tether USD", 9745L, "0xB8CE59FC3717ada4C02eaDF9682A9e934F625ebb", 6, "usdt"),

        // --- Chain 57073 (Ink) ---
        Token("USDC", "USD Coin", 57073L, "0x2D270e6886d130D724215A266106e6832161EAEd", 6, "usdc"),
        Token("USDT", "Tether USD", 57073L, "0x0200C29006150606B650577BBE7B6248F58470c1", 6, "usdt"),

        // --- Chain 196 (X Layer) ---
        Token("USDC", "USD Coin", 196L, "0xB6CEceAB302E2E4948951eE7843FC24E92933061", 6, "usdc"),
        Token("USDT", "Tether USD", 196L, "0x779Ded0c9e1022225f8E0630b35a9b54bE713736", 6, "usdt"),

        // --- Chain 5000 (Mantle) ---
        Token("USDT", "Tether USD", 5000L, "0x779Ded0c9e1022225f8E0630b35a9b54bE713736", 6, "usdt"),

        // --- Chain 42220 (Celo Mainnet) ---
        Token("USDC", "USD Coin", 42220L, "0xcebA9300f2b948710d2653dD7B07f33A8B32118C", 6, "usdc"),
        Token("USDT", "Tether USD", 42220L, "0x48065fbBE25f71C9282ddf5e1cD6D6A887483D5e", 6, "usdt"),

        // --- Chain 480 (World Chain) ---
        Token("USDC", "USD Coin", 480L, "0x79A02482A880bCE3F13e09Da970dC34db4CD24d1", 6, "usdc"),

        // --- Chain 146 (Sonic) ---
        Token("USDC", "USD Coin", 146L, "0x29219dd400f2Bf60E5a23d13Be72B486D4038894", 6, "usdc"),

        // --- Chain 130 (Unichain Mainnet) ---
        Token("USDC", "USD Coin", 130L, "0x078D782b760474a361dDA0AF3839290b0EF57AD6", 6, "usdc"),
        Token("USDT", "Tether USD", 130L, "0x9151434b16b9763660705744891fA906F660EcC5", 6, "usdt"),

        // --- Chain 80094 (Berachain) ---
        Token("USDT", "Tether USD", 80094L, "0x779Ded0c9e1022225f8E0630b35a9b54bE713736", 6, "usdt"),

        // --- Chain 1329 (SEI Mainnet) ---
        Token("USDC", "USD Coin", 1329L, "0xe15fC38F6D8c56aF07bbCBe3BAf5708A2Bf42392", 6, "usdc"),
        Token("USDT", "Tether USD", 1329L, "0x9151434b16b9763660705744891fA906F660EcC5", 6, "usdt"),

        // --- Chain 324 (ZKsync Era) ---
        Token("USDC", "USD Coin", 324L, "0x1d17CBcF0D6D143135aE902365D2E5e2A16538D4", 6, "usdc"),

        // --- Chain 4326 (MegaETH) ---
        Token("USDT", "Tether USD", 4326L, "0xB8CE59FC3717ada4C02eaDF9682A9e934F625ebb", 6, "usdt"),

        // --- Chain 8217 (Kaia) ---
        Token("USDT", "Tether USD", 8217L, "0xd077A400968890Eacc75cdc901F0356c943e4fDb", 6, "usdt"),

        // --- Chain 25 (Cronos) ---
        Token("USDC", "USD Coin", 25L, "0x3D7F2C478aAfdB65542BCB44bCeeC05849999d2D", 6, "usdc"),

        // --- Chain 14 (Flare) ---
        Token("USDT", "Tether USD", 14L, "0xe7cd86e13AC4309349F30B3435a9d337750fC82D", 6, "usdt"),

        // --- Chain 2818 (Morph) ---
        Token("USDC", "USD Coin", 2818L, "0xCfb1186F4e93D60E60a8bDd997427D1F33bc372B", 6, "usdc"),
        Token("USDT", "Tether USD", 2818L, "0xe7cd86e13AC4309349F30B3435a9d337750fC82D", 6, "usdt"),

        // --- Chain 59144 (Linea) ---
        Token("USDC", "USD Coin", 59144L, "0x176211869cA2b568f2A7D4EE941E073a821EE1ff", 6, "usdc"),
    )
}
