/*
 * Holds a fixed, in-memory table from EVM chain id to an ordered list of swappable token entries,
 * built once when the class is first initialized and never rebuilt. Nine chains are keyed by their
 * numeric ids, and each entry carries a position number that starts again at 1 for every chain, so
 * that number is unique only within one chain's list. The same contract address can appear under
 * two chains (the WETH address on Base and Optimism, the DAI address on Arbitrum and Optimism), so
 * an address alone does not identify an entry and lookups should go through the chain id first.
 * Callers reach the table through the shared INSTANCE and its getter, and the class has no other
 * state.
 */
package network.minutes.hardline.swap;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

/**
 * Fixed list of swappable tokens for common EVM chains.
 */
public final class SwapTokensV1 {

    /** Version tag of this token list. */
    public static final int VERSION = 1;

    /**
     * Single shared instance, the only access path to the table since the constructor is private.
     * Static fields initialize in source order, so this object is created while CHAINS is still
     * null; that is harmless only because neither the constructor nor the getter reads CHAINS
     * during construction, and by the time outside code can see INSTANCE the whole static block,
     * including CHAINS, has finished. Anything added to the constructor that touches CHAINS would
     * see null.
     */
    public static final SwapTokensV1 INSTANCE = new SwapTokensV1();

    /**
     * Chain id → token list.
     */
    private static final Map<Long, List<SwapToken>> CHAINS = MapsKt.mapOf(
        // Ethereum mainnet
        new Pair<>(1L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDT", "Tether USD", "0xdAC17F958D2ee523a2206206994597C13D831ec7", 6, "usdt"),
            new SwapToken(2, "USDC", "USD Coin", "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48", 6, "usdc"),
            new SwapToken(3, "DAI", "Dai Stablecoin", "0x6B175474E89094C44Da98b954EedeAC495271d0F", 18, "dai"),
            new SwapToken(4, "WBTC", "Wrapped BTC", "0x2260FAC5E5542a773Aa44fBCfeDf7C193bc2C599", 8, "wbtc"),
            new SwapToken(5, "WETH", "Wrapped Ether", "0xC02aaA39b223FE8D0A0e5C4F27eAD9083C756Cc2", 18, "weth"),
            new SwapToken(6, "LINK", "ChainLink Token", "0x514910771AF9Ca656af840dff83E8264EcF986CA", 18, "link"),
            new SwapToken(7, "UNI", "Uniswap", "0x1f9840a85d5aF5bf1D1762F925BDADdC4201F984", 18, "uni"),
            new SwapToken(8, "AAVE", "Aave Token", "0x7Fc66500c84A76Ad7e9c93437bFc5Ac33E2DDaE9", 18, "aave"),
            new SwapToken(9, "PEPE", "Pepe", "0x6982508145454Ce325dDbE47a25d4ec3d2311933", 18, "pepe"),
            new SwapToken(10, "SHIB", "SHIBA INU", "0x95aD61b0a150d79219dCF64E1E6Cc01f0B64C4cE", 18, "shib"),
            new SwapToken(11, "MKR", "Maker", "0x9f8F72aA9304c8B593d555F12eF6589cC3A579A2", 18, "mkr"),
            new SwapToken(12, "LDO", "Lido DAO Token", "0x5A98FcBEA516Cf06857215779Fd812CA3beF1B32", 18, "ldo"),
            new SwapToken(13, "CRV", "Curve DAO Token", "0xD533a949740bb3306d119CC777fa900bA034cd52", 18, "crv"),
            new SwapToken(14, "SNX", "Synthetix Network Token", "0xC011a73ee8576Fb46F5E1c5751cA3B9Fe0af2a6F", 18, "snx"),
            new SwapToken(15, "COMP", "Compound", "0xc00e94Cb662C3520282E6f5717214004A7f26888", 18, "comp"),
            new SwapToken(16, "GRT", "The Graph", "0xc944E90C64B2c07662A292be6244BDf05Cda44a7", 18, "grt"),
            new SwapToken(17, "1INCH", "1inch", "0x111111111117dC0aa78b770fA6A738034120C302", 18, "1inch"),
            new SwapToken(18, "ENS", "Ethereum Name Service", "0xC18360217D8F7Ab5e7c516566761Ea12Ce7F9D72", 18, "ens"),
            new SwapToken(19, "MATIC", "Polygon", "0x7D1AfA7B718fb893dB30A3aBc0Cfc608AaCfeBB0", 18, "polygon"),
            new SwapToken(20, "MANA", "Decentraland", "0x0F5D2fB29fb7d3CFeE444a200298f468908cC942", 18, "mana"),
            new SwapToken(21, "SAND", "The Sandbox", "0x3845badAde8e6dFF049820680d1F14bD3903a5d0", 18, "sand"),
            new SwapToken(22, "APE", "ApeCoin", "0x4d224452801ACEd8B2F0aebE155379bb5D594381", 18, "ape"),
            new SwapToken(23, "SUSHI", "Sushi", "0x6B3595068778DD592e39A122f4f5a5cF09C90fE2", 18, "sushi"),
            new SwapToken(24, "FRAX", "Frax", "0x853d955aCEf822Db058eb8505911ED77F175b99e", 18, "frax"),
            new SwapToken(25, "TUSD", "TrueUSD", "0x0000000000085d4780B73119b644AE5ecd22b376", 18, "tusd"),
            new SwapToken(26, "PYUSD", "PayPal USD", "0x6c3ea9036406852006290770BEdFcAbA0e23A0e8", 6, "pyusd"),
            new SwapToken(27, "wstETH", "Wrapped liquid staked Ether 2.0", "0x7f39C581F595B53c5cb19bD0b3f8dA6c935E2Ca0", 18, "wsteth"),
            new SwapToken(28, "cbETH", "Coinbase Wrapped Staked ETH", "0xBe9895146f7AF43049ca1c1AE358B0541Ea49704", 18, "cbeth"),
            new SwapToken(29, "LRC", "LoopringCoin V2", "0xBBbbCA6A901c926F240b89EacB641d8Aec7AEafD", 18, "lrc"),
            new SwapToken(30, "BAT", "Basic Attention Token", "0x0D8775F648430679A709E98d2b0Cb6250d2887EF", 18, "bat")
        })),
        // Base mainnet
        new Pair<>(8453L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDC", "USD Coin", "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913", 6, "usdc"),
            new SwapToken(2, "USDT", "Tether USD", "0xfde4C96c8593536E31F229EA8f37b2ADa2699bb2", 6, "usdt"),
            new SwapToken(3, "DAI", "Dai Stablecoin", "0x50c5725949A6F0c72E6C4a641F24049A917DB0Cb", 18, "dai"),
            new SwapToken(4, "WETH", "Wrapped Ether", "0x4200000000000000000000000000000000000006", 18, "weth"),
            new SwapToken(5, "cbBTC", "Coinbase Wrapped BTC", "0xcbB7C0000aB88B473b1f5aFd9ef808440eed33Bf", 8, "cbbtc"),
            new SwapToken(6, "cbETH", "Coinbase Wrapped Staked ETH", "0x2Ae3F1Ec7F1F5012CFEab0185bfc7aa3cf0DEc22", 18, "cbeth"),
            new SwapToken(7, "wstETH", "Wrapped liquid staked Ether 2.0", "0xc1CBa3fCea344f92D9239c08C0568f6F2F0ee452", 18, "wsteth"),
            new SwapToken(8, "AERO", "Aerodrome", "0x940181a94A35A4569E4529A3CDfB74e38FD98631", 18, "aero"),
            new SwapToken(9, "DEGEN", "Degen", "0x4ed4E862860beD51a9570b96d89aF5E1B0Efefed", 18, "degen"),
            new SwapToken(10, "BRETT", "Brett", "0x532f27101965dd16442E59d40670FaF5eBB142E4", 18, "brett"),
            new SwapToken(11, "EURC", "EURC", "0x60a3E35Cc302bFA44Cb288Bc5a4F316Fdb1adb42", 6, "eurc"),
            new SwapToken(12, "USDbC", "USD Base Coin", "0xd9aAEc86B65D86f6A7B5B1b0c42FFA531710b6CA", 6, "usdbc"),
            new SwapToken(13, "VIRTUAL", "Virtuals Protocol", "0x0b3e328455c4059EEb9e3f84b5543F74E24e7E1b", 18, "virtual"),
            new SwapToken(14, "MORPHO", "Morpho Token", "0xBAa5CC21fd487B8Fcc2F632f3F4E8D37262a0842", 18, "morpho")
        })),
        // Arbitrum One
        new Pair<>(42161L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDC", "USD Coin", "0xaf88d065e77c8cC2239327C5EDb3A432268e5831", 6, "usdc"),
            new SwapToken(2, "USDT", "Tether USD", "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9", 6, "usdt"),
            new SwapToken(3, "ARB", "Arbitrum", "0x912CE59144191C1204E64559FE8253a0e49E6548", 18, "arb"),
            new SwapToken(4, "WETH", "Wrapped Ether", "0x82aF49447D8a07e3bd95BD0d56f35241523fBab1", 18, "weth"),
            new SwapToken(5, "WBTC", "Wrapped BTC", "0x2f2a2543B76A4166549F7aaB2e75Bef0aefC5B0f", 8, "wbtc"),
            new SwapToken(6, "DAI", "Dai Stablecoin", "0xDA10009cBd5D07dd0CeCc66161FC93D7c9000da1", 18, "dai"),
            new SwapToken(7, "LINK", "ChainLink Token", "0xf97f4df75117a78c1A5a0DBb814Af92458539FB4", 18, "link"),
            new SwapToken(8, "UNI", "Uniswap", "0xFa7F8980b0f1E64A2062791cc3b0871572f1F7f0", 18, "uni"),
            new SwapToken(9, "GMX", "GMX", "0xfc5A1A6EB076a2C7aD06eD22C90d7E710E35ad0a", 18, "gmx"),
            new SwapToken(10, "PENDLE", "Pendle", "0x0c880f6761F1af8d9Aa9C466984b80DAb9a8c9e8", 18, "pendle"),
            new SwapToken(11, "LDO", "Lido DAO Token", "0x13Ad51ed4F1B7e9Dc168d8a00cB3f4dDD85EfA60", 18, "ldo"),
            new SwapToken(12, "CRV", "Curve DAO Token", "0x11cDb42B0EB46D95f990BeDD4695A6e3fA034978", 18, "crv"),
            new SwapToken(13, "AAVE", "Aave Token", "0xba5DdD1f9d7F570dc94a51479a000E3BCE967196", 18, "aave"),
            new SwapToken(14, "wstETH", "Wrapped liquid staked Ether 2.0", "0x5979D7b546E38E414F7E9822514be443A4800529", 18, "wsteth"),
            new SwapToken(15, "GRT", "The Graph", "0x9623063377AD1B27544C965cCd7342f7EA7e88C7", 18, "grt"),
            new SwapToken(16, "MAGIC", "MAGIC", "0x539bdE0d7Dbd336b79148AA742883198BBF60342", 18, "magic")
        })),
        // Optimism mainnet
        new Pair<>(10L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDC", "USD Coin", "0x0b2C639c533813f4Aa9D7837CAf62653d097Ff85", 6, "usdc"),
            new SwapToken(2, "USDT", "Tether USD", "0x94b008aA00579c1307B0EF2c499aD98a8ce58e58", 6, "usdt"),
            new SwapToken(3, "OP", "Optimism", "0x4200000000000000000000000000000000000042", 18, "op"),
            new SwapToken(4, "WETH", "Wrapped Ether", "0x4200000000000000000000000000000000000006", 18, "weth"),
            new SwapToken(5, "DAI", "Dai Stablecoin", "0xDA10009cBd5D07dd0CeCc66161FC93D7c9000da1", 18, "dai"),
            new SwapToken(6, "WBTC", "Wrapped BTC", "0x68f180fcCe6836688e9084f035309E29Bf0A2095", 8, "wbtc"),
            new SwapToken(7, "LINK", "ChainLink Token", "0x350a791Bfc2C21F9Ed5d10980Dad2e2638ffa7f6", 18, "link"),
            new SwapToken(8, "wstETH", "Wrapped liquid staked Ether 2.0", "0x1F32b1c2345538c0c6f582fCB022739c4A194Ebb", 18, "wsteth"),
            new SwapToken(9, "SNX", "Synthetix Network Token", "0x8700dAec35aF8Ff88c16BdF0418774CB3D7599B4", 18, "snx"),
            new SwapToken(10, "VELO", "Velodrome Finance", "0x9560e827aF36c94D2Ac33a39bCE1Fe78631088Db", 18, "velo"),
            new SwapToken(11, "LDO", "Lido DAO Token", "0xFdb794692724153d1488CcdBE0C56c252596735F", 18, "ldo")
        })),
        // Polygon PoS mainnet
        new Pair<>(137L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDC", "USD Coin", "0x3c499c542cEF5E3811e1192ce70d8cC03d5c3359", 6, "usdc"),
            new SwapToken(2, "USDT", "Tether USD", "0xc2132D05D31c914a87C6611C10748AEb04B58e8F", 6, "usdt"),
            new SwapToken(3, "DAI", "Dai Stablecoin", "0x8f3Cf7ad23Cd3CaDbD9735AFf958023239c6A063", 18, "dai"),
            new SwapToken(4, "WETH", "Wrapped Ether", "0x7ceB23fD6bC0adD59E62ac25578270cFf1b9f619", 18, "weth"),
            new SwapToken(5, "WBTC", "Wrapped BTC", "0x1BFD67037B42Cf73acF2047067bd4F2C47D9BfD6", 8, "wbtc"),
            new SwapToken(6, "WPOL", "Wrapped POL", "0x0d500B1d8E8eF31E21C99d1Db9A6444d3ADf1270", 18, "polygon"),
            new SwapToken(7, "LINK", "ChainLink Token", "0x53E0bca35eC356BD5ddDFebbD1Fc0fD03FaBad39", 18, "link"),
            new SwapToken(8, "AAVE", "Aave Token", "0xD6DF932A45C0f255f85145f286eA0b292B21C90B", 18, "aave"),
            new SwapToken(9, "UNI", "Uniswap", "0xb33EaAd8d922B1083446DC23f610c2567fB5180f", 18, "uni"),
            new SwapToken(10, "CRV", "Curve DAO Token", "0x172370d5Cd63279eFa6d502DAB29171933a610AF", 18, "crv"),
            new SwapToken(11, "LDO", "Lido DAO Token", "0xC3C7d422809852031b44ab29EEC9F1EfF2A58756", 18, "ldo"),
            new SwapToken(12, "GRT", "The Graph", "0x5fe2B58c013d7601147DcdD68C143A77499f5531", 18, "grt"),
            new SwapToken(13, "SUSHI", "Sushi", "0x0b3F868E0BE5597D5DB7fEB59E1CADBb0fdDa50a", 18, "sushi"),
            new SwapToken(14, "MANA", "Decentraland", "0xA1c57f48F0Deb89f569dFbE6E2B7f46D33606fD4", 18, "mana"),
            new SwapToken(15, "SAND", "The Sandbox", "0xBbba073C31bF03b8ACf7c28EF0738DeCF3695683", 18, "sand"),
            new SwapToken(16, "BAL", "Balancer", "0x9a71012B13CA4d3D0Cdc72A177DF3ef03b0E76A3", 18, "bal")
        })),
        // BNB Chain mainnet
        new Pair<>(56L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDT", "Tether USD", "0x55d398326f99059fF775485246999027B3197955", 18, "usdt"),
            new SwapToken(2, "USDC", "USD Coin", "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d", 18, "usdc"),
            new SwapToken(3, "BUSD", "BUSD Token", "0xe9e7CEA3DedcA5984780Bafc599bD69ADd087D56", 18, "busd"),
            new SwapToken(4, "WBNB", "Wrapped BNB", "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c", 18, "wbnb"),
            new SwapToken(5, "CAKE", "PancakeSwap Token", "0x0E09FaBB73Bd3Ade0a17ECC321fD13a19e81cE82", 18, "cake"),
            new SwapToken(6, "ETH", "Ethereum Token", "0x2170Ed0880ac9A755fd29B2688956BD959F933F8", 18, "eth"),
            new SwapToken(7, "BTCB", "BTCB Token", "0x7130d2A12B9BCbFAe4f2634d864A1Ee1Ce3Ead9c", 18, "btcb"),
            new SwapToken(8, "XVS", "Venus", "0xcF6BB5389c92Bdda8a3747Ddb454cB7a64626C63", 18, "xvs"),
            new SwapToken(9, "FDUSD", "First Digital USD", "0xc5f0f7b66764F6ec8C8Dff7BA683102295E16409", 18, "fdusd"),
            new SwapToken(10, "DAI", "Dai Token", "0x1AF3F329e8BE154074D8769D1FFa4eE058B1DBc3", 18, "dai"),
            new SwapToken(11, "LINK", "ChainLink Token", "0xF8A0BF9cF54Bb92F17374d9e9A321E6a111a51bD", 18, "link"),
            new SwapToken(12, "UNI", "Uniswap", "0xBf5140A22578168FD562DCcF235E5D43A02ce9B1", 18, "uni"),
            new SwapToken(13, "TWT", "Trust Wallet Token", "0x4B0F1812e5Df2A09796481Ff14017e6005508003", 18, "twt"),
            new SwapToken(14, "FLOKI", "FLOKI", "0xfb5B838b6cfEEdC2873aB27866079AC55363D37E", 9, "floki"),
            new SwapToken(15, "DOT", "Polkadot Token", "0x7083609fCE4d1d8Dc0C979AAb8c869Ea2C873402", 18, "dot"),
            new SwapToken(16, "ADA", "Cardano Token", "0x3EE2200Efb3400fAbB9AacF31297cBdD1d435D47", 18, "ada")
        })),
        // Avalanche C-Chain mainnet
        new Pair<>(43114L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDC", "USD Coin", "0xB97EF9Ef8734C71904D8002F8b6Bc66Dd9c48a6E", 6, "usdc"),
            new SwapToken(2, "USDT", "TetherToken", "0x9702230A8Ea53601f5cD2dc00fDBc13d4dF4A8c7", 6, "usdt"),
            new SwapToken(3, "DAI.e", "Dai Stablecoin", "0xd586E7F844cEa2F87f50152665BCbc2C279D8d70", 18, "dai"),
            new SwapToken(4, "WAVAX", "Wrapped AVAX", "0xB31f66AA3C1e785363F0875A1B74E27b85FD66c7", 18, "avax"),
            new SwapToken(5, "WETH.e", "Wrapped Ether", "0x49D5c2BdFfac6CE2BFdB6640F4F80f226bc10bAB", 18, "weth"),
            new SwapToken(6, "WBTC.e", "Wrapped BTC", "0x50b7545627a5162F82A992c33b87aDc75187B218", 8, "wbtc"),
            new SwapToken(7, "LINK.e", "Chainlink Token", "0x5947BB275c521040051D82396192181b413227A3", 18, "link"),
            new SwapToken(8, "AAVE.e", "Aave Token", "0x63a72806098Bd3D9520cC43356dD78afe5D386D9", 18, "aave"),
            new SwapToken(9, "JOE", "JoeToken", "0x6e84a6216eA6dACC71eE8E6b0a5B7322EEbC0fDd", 18, "joe"),
            new SwapToken(10, "GMX", "GMX", "0x62edc0692BD897D2295872a9FFCac5425011c661", 18, "gmx"),
            new SwapToken(11, "sAVAX", "Staked AVAX", "0x2b2C81e08f1Af8835a78Bb2A90AE924ACE0eA4bE", 18, "savax"),
            new SwapToken(12, "BTC.b", "Bitcoin", "0x152b9d0FdC40C096757F570A51E494bd4b943E50", 8, "btcb"),
            new SwapToken(13, "QI", "BENQI", "0x8729438EB15e2C8B576fCc6AeCdA6A148776C0F5", 18, "qi")
        })),
        // Linea mainnet
        new Pair<>(59144L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDC", "USD Coin", "0x176211869cA2b568f2A7D4EE941E073a821EE1ff", 6, "usdc"),
            new SwapToken(2, "USDT", "Tether USD", "0xA219439258ca9da29E9Cc4cE5596924745e12B93", 6, "usdt"),
            new SwapToken(3, "DAI", "Dai Stablecoin", "0x4AF15ec2A0BD43Db75dd04E62FAA3B8EF36b00d5", 18, "dai"),
            new SwapToken(4, "WETH", "Wrapped ETH", "0xe5D7C2a44FfDDf6b295A15c148167daaAf5Cf34f", 18, "weth")
        })),
        // Blast mainnet
        new Pair<>(81457L, ArraysKt.asList(new SwapToken[]{
            new SwapToken(1, "USDB", "USDB", "0x4300000000000000000000000000000000000003", 18, "usdb"),
            new SwapToken(2, "WETH", "Wrapped ETH", "0x4300000000000000000000000000000000000004", 18, "weth")
        }))
    );

    /**
     * Empty and private so the class cannot be instantiated from outside, leaving INSTANCE as the
     * one object callers share. It must stay free of any reference to CHAINS because it runs
     * before that field is assigned during class initialization.
     */
    private SwapTokensV1() {}

    /**
     * Returns the same map object on every call rather than a copy, so every caller shares one
     * table, and each list value wraps its original array. Kotlin's mapOf with pairs keeps
     * insertion order, so iteration runs Ethereum, Base, Arbitrum, Optimism, Polygon, BNB Chain,
     * Avalanche, Linea, then Blast, and a chain's tokens come back in their numbered order. Keys
     * are boxed Long, so a lookup must pass a long: get(1L) returns the 30 Ethereum entries, while
     * get(1) boxes to Integer, which never equals a Long key, and returns null, as does any chain
     * id not in the table.
     */
    public final Map<Long, List<SwapToken>> getCHAINS() {
        return CHAINS;
    }
}
