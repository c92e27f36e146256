/*
 * Reads a JSON ABI, given either as a bare array or as an object holding an "abi" array, into
 * `AbiFunction` records. `params` and `type` call each other to descend into tuple components.
 * Non-tuple type strings are passed to `AbiType.parse`.
 */
package network.minutes.hardline.abi

object JsonAbi {
    private fun params(o: Any?): List<Param> = (o as? List<*> ?: emptyList<Any>()).map {
        val m = it as? Map<*, *> ?: throw IllegalArgumentException("bad parameter entry")
        // An empty name becomes null, so unnamed parameters look the same as parameters with no
        // name key.
        Param(type(m), (m["name"] as? String)?.takeIf { n -> n.isNotEmpty() })
    }

    private fun type(m: Map<*, *>): AbiType {
        val raw = m["type"] as? String ?: throw IllegalArgumentException("parameter without a type")
        if (!raw.startsWith("tuple")) return AbiType.parse(raw)
        val comps = params(m["components"])
        var t: AbiType = AbiType.Tuple(comps.map { it.type }, comps.map { it.name })
        // Array suffixes wrap the tuple from left to right, so "tuple[2][]" becomes
        // Array(Array(Tuple, 2), null), and an empty bracket means unbounded.
        return Regex("""\[(\d*)]""").findAll(raw.removePrefix("tuple")).fold(t) { acc, g ->
            AbiType.Array(acc, g.groupValues[1].ifEmpty { null }?.toInt())
        }
    }

    fun parse(json: String): List<AbiFunction> {
        val entries = when (val root = MiniJson.parse(json)) {
            is List<*> -> root
            is Map<*, *> -> root["abi"] as? List<*>
                ?: throw IllegalArgumentException("no abi array")
            else -> throw IllegalArgumentException("ABI must be a JSON array")
        }
        return entries.mapNotNull { e ->
            val m = e as? Map<*, *> ?: return@mapNotNull null
            // A missing type counts as "function", and every other type, such as event, is
            // dropped.
            if ((m["type"] as? String ?: "function") != "function") return@mapNotNull null
            val name = m["name"] as? String ?: return@mapNotNull null
            // Without stateMutability, the older flags decide: constant gives "view", payable
            // gives "payable", and otherwise "nonpayable".
            val sm = m["stateMutability"] as? String
                ?: (if (m["constant"] == true) "view" else if (m["payable"] == true) "payable" else "nonpayable")
            AbiFunction(name, params(m["inputs"]), params(m["outputs"]), sm)
        }
    }
}
