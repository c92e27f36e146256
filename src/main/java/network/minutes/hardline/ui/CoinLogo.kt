/*
 * Maps coin tickers and network names to logo keys, then turns a key into a drawable. The drawable
 * is either a bundled `ic_coin_<key>` resource, found by name at runtime, or a bitmap drawn on the
 * spot. `has`, `forTicker` and `networkBadge` only return keys whose resource exists, and `get`
 * and `round` take those keys. `get` draws a fresh monogram on each miss. `round` stores each
 * composed bitmap in the shared byte-bounded cache, so later calls with the same arguments reuse
 * it.
 */
package network.minutes.hardline.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache

import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.ui.kit.Tok

/**
 * Coin and chain logos: bundled `ic_coin_*` drawables, with generated text fallbacks when a
 * key has no artwork. Round logos are kept in a size-bounded LRU.
 */
object CoinLogo {

    /**
     * Worked budget: with a 256 MB max heap, 1/16 is 16 MB, so the 12 MB cap wins; with a 128 MB
     * heap, 1/16 is 8 MB, so 8 MB is the limit. The sum is done in Long before `toInt`.
     */
    private val cache = object : LruCache<String, Bitmap>(
        // at most 12 MB, or 1/16 of the heap when that is smaller
        minOf(12 * 1024 * 1024L, Runtime.getRuntime().maxMemory() / 16).toInt(),
    ) {
        // Measuring entries in bytes makes the limit above a byte count. For example, a 96 px
        // ARGB_8888 bitmap costs 96 × 96 × 4 = 36,864 bytes.
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }

    /** A known brand color per logo key. */
    fun chainColor(key: String?): Int? = when (key?.lowercase()) {
        "eth" -> 0xFF627EEA.toInt()
        "bnb" -> 0xFFF0B90B.toInt()
        "sol" -> 0xFF9945FF.toInt()
        "polygon" -> 0xFF8247E5.toInt()
        "base" -> 0xFF0052FF.toInt()
        "arbitrum" -> 0xFF28A0F0.toInt()
        "optimism" -> 0xFFFF0420.toInt()
        "zksync" -> 0xFF8C8DFC.toInt()
        "linea" -> 0xFF61DFFF.toInt()
        "scroll" -> 0xFFFFEEDA.toInt()
        "blast" -> 0xFFFCFC03.toInt()
        "xlayer" -> 0xFF1A1A1A.toInt()
        "manta" -> 0xFF29CCB9.toInt()
        "mode" -> 0xFFDFFE00.toInt()
        "zora" -> 0xFF5B5BD6.toInt()
        "mantle" -> 0xFF65B3AE.toInt()
        "celo" -> 0xFFFCFF52.toInt()
        "gnosis" -> 0xFF04795B.toInt()
        "trx" -> 0xFFEB0029.toInt()
        "avax" -> 0xFFE84142.toInt()
        "berachain" -> 0xFF814625.toInt()
        "kaia" -> 0xFF1A1A1A.toInt()
        "monad" -> 0xFF836EF9.toInt()
        "morph" -> 0xFF14A800.toInt()
        "sonic" -> 0xFF1A1A1A.toInt()
        "unichain" -> 0xFFF50DB4.toInt()
        "flare" -> 0xFFE62058.toInt()
        "hyperevm" -> 0xFF97FCE4.toInt()
        "sei" -> 0xFF9E1F19.toInt()
        "katana" -> 0xFF1E3FAE.toInt()
        "fraxtal" -> 0xFF1A1A1A.toInt()
        "soneium" -> 0xFF1A1A1A.toInt()
        "ink" -> 0xFF7132F5.toInt()
        "plasma" -> 0xFF1F3A33.toInt()
        "cronos" -> 0xFF0B2A5B.toInt()
        "arc" -> 0xFF1A3A6B.toInt()
        "abstract" -> 0xFF2CDB76.toInt()
        "worldchain" -> 0xFF1A1A1A.toInt()
        "megaeth" -> 0xFF2A2A2A.toInt()
        "robinhood" -> 0xFFCCFF00.toInt()
        "wmtx" -> 0xFFFFF533.toInt()
        else -> null
    }

    /** The lowercased ticker when it has its own artwork, else [fallback]. */
    fun forTicker(ctx: Context, ticker: String, fallback: String): String {
        // Example: "USDC" becomes "usdc" when `ic_coin_usdc` exists; otherwise the caller's
        // `fallback` is returned unchanged and is not checked.
        val key = ticker.lowercase()
        return if (has(ctx, key)) key else fallback
    }

    /** True when built-in artwork exists for this key (a miss is the text path). */
    fun has(ctx: Context, logoKey: String): Boolean =
        ctx.resources.getIdentifier(
            "ic_coin_" + logoKey.lowercase(), "drawable", ctx.packageName) != 0

    /**
     * The logo key for a corner badge showing [network], or null when [network] is the
     * ticker's own home network or has no artwork.
     */
    fun networkBadge(ctx: Context, ticker: String, network: String): String? {
        // Tickers not listed here ask `EvmChains.homeNetworkOf` for their home network.
        val home = when (ticker.uppercase()) {
            "ADA" -> "Cardano"
            "BCH" -> "Bitcoin Cash"
            "BNB" -> "BNB Smart Chain"
            "BTC" -> "Bitcoin"
            "ETH" -> "Ethereum"
            "LTC" -> "Litecoin"
            "POL" -> "Polygon"
            "SOL" -> "Solana"
            "TON" -> "The Open Network"
            "TRX" -> "Tron"
            "XLM" -> "Stellar"
            "XNO" -> "Nano"
            "XRP" -> "XRP Ledger"
            "XTZ" -> "Tezos"
            "ATOM" -> "Cosmos Hub"
            "AVAX" -> "Avalanche"
            "DOGE" -> "Dogecoin"
            "NEAR" -> "NEAR"
            "WMTX" -> "World Mobile Chain"
            "NIGHT" -> "Midnight"
            else -> EvmChains.homeNetworkOf(ticker)
        }
        // The comparison is exact and case-sensitive. ETH on "Ethereum" gets no badge, while ETH
        // on "Base" goes on to the key lookup.
        if (home == network) return null  // the network itself
        // Network names must match exactly. "opBNB" and "BNB Smart Chain" share the "bnb" key. Any
        // other name takes its key from `EvmChains.byName(network)?.badge`, and a null result
        // there means no badge.
        val key = when (network) {
            "Mantle" -> "mantle"
            "Scroll" -> "scroll"
            "Solana" -> "sol"
            "Ethereum" -> "eth"
            "Manta Pacific" -> "manta"
            "zkSync Era" -> "zksync"
            "Optimism" -> "optimism"
            "Base" -> "base"
            "Celo" -> "celo"
            "Mode" -> "mode"
            "Tron" -> "trx"
            "Zora" -> "zora"
            "Blast" -> "blast"
            "Linea" -> "linea"
            "Arbitrum One" -> "arbitrum"
            "opBNB" -> "bnb"
            "Polygon" -> "polygon"
            "World Mobile Chain" -> "wmtx"
            "Avalanche" -> "avax"
            "BNB Smart Chain" -> "bnb"
            "Gnosis" -> "gnosis"
            else -> EvmChains.byName(network)?.badge
        } ?: return null
        // A mapped key still yields null when no `ic_coin_` resource exists for it, so callers
        // only ever get keys that `get` and `round` can draw from artwork.
        return if (has(ctx, key)) key else null
    }

    /** The drawable for a logo key, or a ticker monogram fallback. */
    fun get(ctx: Context, logoKey: String, ticker: String): Drawable {
        // `getIdentifier` returns 0 when no drawable has this name, and the 0 case selects the
        // monogram branch.
        val id = ctx.resources.getIdentifier(
            "ic_coin_" + logoKey.lowercase(), "drawable", ctx.packageName)
        if (id != 0) return ctx.getDrawable(id)!!
        // Uniform monogram: thin ring + up to 4 letters, white on transparent.
        val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        // This monogram bitmap is built fresh on every call and is never put in the cache.
        val c = Canvas(bmp)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = 0x40FFFFFF
        }
        // The ring's radius of 44 plus half the 3 px stroke reaches 45.5, which stays inside the
        // 48 px half-width, so it is not cut off. The color is white at alpha 0x40.
        c.drawCircle(48f, 48f, 44f, ring)
        // Either branch of the `let` gives the first four characters, and shorter tickers are kept
        // whole.
        val text = ticker.take(4)  // "1INCH" → "1INC"
            .let { if (ticker.length > 4) ticker.take(4) else ticker }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            // Four-letter text uses the smaller size so it fits inside the ring.
            textSize = if (text.length >= 4) 26f else 32f
        }
        val fm = paint.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // to centre the glyphs. For example, ascent −24 and descent 6 put the baseline at 48 + 9 =
        // 57.
        c.drawText(text, 48f, 48f - (fm.ascent + fm.descent) / 2f, paint)
        return BitmapDrawable(ctx.resources, bmp)
    }

    /**
     * Round logo: the artwork clipped to a circle, or the ticker's first letter on a disc of
     * [tint] (the theme's raised color when null), with a hairline ring. Cached per key,
     * ticker, size and tint.
     */
    fun round(ctx: Context, logoKey: String, ticker: String, sizePx: Int, tint: Int? = null): Drawable {
        val key = logoKey.lowercase()
        // The ticker is part of the key even when artwork is drawn, so two tickers that share
        // artwork get separate entries.
        val k = "$key|$ticker|$sizePx|${tint ?: 0}"
        // On a hit, each call wraps the same cached bitmap in its own drawable, so every caller
        // shares one pixel buffer.
        cache.get(k)?.let { return BitmapDrawable(ctx.resources, it) }
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val r = sizePx / 2f
        val resId = ctx.resources.getIdentifier("ic_coin_$key", "drawable", ctx.packageName)
        if (resId != 0) {
            val d = ctx.getDrawable(resId)!!
            // Saving and restoring the canvas limits the circular clip to the artwork, so the
            // hairline drawn afterwards is not clipped.
            val clip = c.save()
            val path = Path().apply { addCircle(r, r, r, Path.Direction.CW) }
            c.clipPath(path)
            d.setBounds(0, 0, sizePx, sizePx)
            d.draw(c)
            c.restoreToCount(clip)
        } else {
            val color = tint ?: Tok.RAISED2
            c.drawCircle(r, r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
            // A blank or empty ticker shows "?" rather than an empty disc.
            val letter = ticker.trim().take(1).uppercase().ifEmpty { "?" }
            // Luma uses the 0.299/0.587/0.114 weights. For tint 0xFFF0B90B: 240×0.299 + 185×0.587
            // + 11×0.114 ≈ 181.6, and 181.6 / 255 ≈ 0.71, which is above 0.6, so the letter is
            // drawn black.
            val lum = (android.graphics.Color.red(color) * 0.299 +
                android.graphics.Color.green(color) * 0.587 +
                android.graphics.Color.blue(color) * 0.114) / 255.0
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = if (lum > 0.6) Color.BLACK else Color.WHITE
                textAlign = Paint.Align.CENTER
                typeface = Tok.semibold
                textSize = sizePx * 0.44f
            }
            val fm = text.fontMetrics
            c.drawText(letter, r, r - (fm.ascent + fm.descent) / 2f, text)
        }
        // One dp expressed in pixels. At density 3 the stroke is 3 px, centred at r − 1.5, so its
        // outer edge meets the bitmap edge.
        val hair = ctx.resources.displayMetrics.density
        c.drawCircle(r, r, r - hair / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = hair
            color = Tok.HAIRLINE
        })
        // Both branches reach this line, so monogram discs are cached under the same key scheme as
        // artwork.
        cache.put(k, out)
        return BitmapDrawable(ctx.resources, out)
    }
}
