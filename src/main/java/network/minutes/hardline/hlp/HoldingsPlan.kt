package network.minutes.hardline.hlp

import java.util.Locale

/**
 * The holdings rules as plain functions: all string-in/string-out, nothing here touches the UI.
 */
object HoldingsPlan {

  /** A known-balance catalogue row, as much as the matching rules need of it. */
  data class Asset(val ticker: String, val name: String, val network: String, val native: Boolean) {
    /** The identity of an asset is a ticker/network pair, never a ticker alone. */
    val key: String get() = "${ticker.uppercase()}|$network"
  }

  /** (logos, +N) for the logo row: at most [cap] logos, the overflow counted rather than drawn. */
  @JvmStatic
  @JvmOverloads
  fun logoRow(known: List<String>, unread: List<String>, cap: Int = 5): Pair<List<String>, Int> {
    val all = LinkedHashSet<String>().apply { addAll(known); addAll(unread) }.toList()
    // Known come first and duplicates count once: 7 distinct with cap 5 gives 5 logos and +2.
    return all.take(cap) to maxOf(0, all.size - cap)
  }

  /** The "N more not read yet" line, null when there is nothing left to name. */
  @JvmStatic
  fun moreLine(known: Int, count: Int): String? =
    when {
      count <= 0 -> null
      known > 0 -> "$count more not read yet"
      else -> "$count not read yet"
    }

  private val SPACES = Regex("\\s+")

  /** Pending-send correlation key: "KEY|network" from "Got 0.01 sats", or null when the line says nothing. */
  @JvmStatic
  fun sendKey(line: String?, network: String?): String? {
    val n = network?.trim().orEmpty()
    if (n.isEmpty()) return null
    val body = (line ?: "").trim().removePrefix("Got ").trim()
    val parts = body.split(SPACES)
    // Exactly amount and ticker: "Got 0.01 sats" gives ["0.01", "sats"] and "SATS|net"; any extra
    // word returns null.
    if (parts.size != 2) return null
    // Leading sign marks (ASCII minus, Unicode minus, plus) and thousands commas are dropped, so
    // "-1,000.5" and "+1000.5" both pass as amounts.
    val amt = parts[0].trimStart('-', '\u2212', '+').replace(",", "")
    if (amt.isEmpty() || amt.toBigDecimalOrNull() == null) return null
    val key = parts[1].trim()
    if (key.isEmpty() || !key.all { it.isLetterOrDigit() || it == '.' || it == '_' }) return null
    // Locale.ROOT keeps the uppercasing independent of the device locale, the same as Asset.key.
    return "${key.uppercase(Locale.ROOT)}|$n"
  }

  /** (assets, networks) headline counters: all entries, then the distinct networks among them. */
  @JvmStatic
  fun summary(knownNetworks: List<String>, unreadNetworks: List<String>): IntArray =
    intArrayOf(knownNetworks.size + unreadNetworks.size, (knownNetworks + unreadNetworks).toSet().size)

  /** "Synced <ticker> state" (+ "<network> · <explorer>") -> the synced asset's key, null when unmapped. */
  @JvmStatic
  fun syncKey(title: String?, subtitle: String?, catalogue: List<Asset>): String? {
    val m = SYNC_TITLE.matchEntire(title?.trim() ?: "") ?: return null
    val ticker = m.groupValues[1].trim()
    // Without " · " the whole subtitle is taken as the network.
    val network = (subtitle ?: "").substringBefore(" · ").trim()
    if (ticker.isEmpty() || network.isEmpty()) return null
    val hit = catalogue.firstOrNull {
      it.network == network && (it.ticker.equals(ticker, true) || it.name.equals(ticker, true))
    } ?: catalogue.firstOrNull { it.network == network && it.native && ticker.equals(network, true) }
    return hit?.key
  }

  private val SYNC_TITLE = Regex("^Synced (.+) state\$")

  /** Used networks, then enabled ones, leaving out the known. Duplicates fold, order holds. */
  @JvmStatic
  fun unread(known: Set<String>, used: List<String>, enabled: List<String>): List<String> =
    LinkedHashSet<String>().apply {
      for (n in used) if (n !in known) add(n)
      for (n in enabled) if (n !in known) add(n)
    }.toList()

  /** Why a network has no returned balance: null for a network we could read, a reason otherwise. */
  @JvmStatic
  fun whyNot(ticker: String, network: String, readable: Boolean): String? =
    if (readable) null else "Not readable by call yet"
}
