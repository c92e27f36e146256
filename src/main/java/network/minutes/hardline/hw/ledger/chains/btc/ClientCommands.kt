/*
 * Serves the device's client-command requests from data registered in advance: addList, addMap and
 * addPreimage fill the preimage and Merkle-tree tables, which execute later reads. Replies too
 * long for one message are split, with the overflow pushed onto a shared queue that
 * GET_MORE_ELEMENTS drains in later calls. Queued elements from preimage and proof replies go
 * through that same queue. YIELD payloads are collected in order for the caller.
 */
package network.minutes.hardline.hw.ledger.chains.btc

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.util.ByteReader
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * Answers the device's client commands (preimage, Merkle leaf index and proof requests, and
 * follow-up element requests) and collects YIELD output for the caller.
 */
class ClientCommands {
    /**
     * Keys are hex strings because ByteArray keys would compare by identity, not content.
     */
    private val preimages = HashMap<String, ByteArray>()    // hex(sha256(preimage)) -> preimage
    private val trees = HashMap<String, List<ByteArray>>()  // hex(root) -> element hashes
    private val queue = ArrayDeque<ByteArray>()             // elements waiting for GET_MORE_ELEMENTS
    val yielded = ArrayList<ByteArray>()

    /** Dispatches one client command from the device and returns the reply bytes. */
    fun execute(request: ByteArray): ByteArray {
        if (request.isEmpty()) throw HardwareWalletException.InvalidData(Ledger.V, "empty client command")
        return when (request[0].toInt() and 0xFF) {
            GET_PREIMAGE -> getPreimage(request)
            GET_MERKLE_LEAF_PROOF -> getLeafProof(request)
            GET_MERKLE_LEAF_INDEX -> getLeafIndex(request)
            GET_MORE_ELEMENTS -> getMoreElements()
            // The command byte is dropped from the stored payload, and the device gets an empty
            // reply.
            YIELD -> { yielded += request.copyOfRange(1, request.size); ByteArray(0) }
            else -> throw HardwareWalletException.InvalidData(
                Ledger.V, "unknown client command ${request[0]}")
        }
    }

    /** Register a list of elements as a committed Merkle tree, along with each element's preimage. */
    fun addList(elements: List<ByteArray>) {
        // Each stored preimage is the 0x00-tagged element, the exact input elementHash hashes, so
        // a GET_PREIMAGE on any leaf hash can be answered.
        val hashes = elements.map { e -> addPreimage(byteArrayOf(0) + e); Merkle.elementHash(e) }
        trees[Bytes.hex(Merkle.root(hashes))] = hashes
    }

    /** Register a key-value commitment as its key tree and its value tree. */
    fun addMap(m: Merkle.MerkleizedMap) { addList(m.keys); addList(m.values) }

    fun addPreimage(p: ByteArray) { preimages[Bytes.hex(Hashes.sha256(p))] = p }

    private fun getPreimage(req: ByteArray): ByteArray {
        val r = ByteReader(req, 1)
        check(r.u8() == 0) { "reserved byte" }
        val hash = r.take(32)
        val p = preimages[Bytes.hex(hash)] ?: throw HardwareWalletException.InvalidData(
            Ledger.V, "unknown preimage requested")
        // single-element reply: total length prefix, then the first chunk; rest goes via GET_MORE
        val lenSerialized = Bytes.varint(p.size.toLong())
        // A length prefix of k bytes leaves 254 - k bytes for inline data; with k = 3 and a
        // 300-byte preimage, 251 bytes go inline and 49 are queued as one-byte elements.
        val firstChunk = minOf(254 - lenSerialized.size, p.size)
        for (i in firstChunk until p.size) queue.add(byteArrayOf(p[i]))
        return lenSerialized + byteArrayOf(firstChunk.toByte()) + p.copyOfRange(0, firstChunk)
    }

    private fun getLeafIndex(req: ByteArray): ByteArray {
        val r = ByteReader(req, 1)
        val root = r.take(32)
        val leaf = r.take(32)
        val tree = trees[Bytes.hex(root)]
            ?: throw HardwareWalletException.InvalidData(Ledger.V, "unknown Merkle root")
        val idx = tree.indexOfFirst { it.contentEquals(leaf) }
        // A miss still sends a varint index of 0 after the 0 flag, so the reply shape is the same
        // either way.
        return if (idx < 0) byteArrayOf(0) + Bytes.varint(0)
        else byteArrayOf(1) + Bytes.varint(idx.toLong())
    }

    private fun getLeafProof(req: ByteArray): ByteArray {
        val r = ByteReader(req, 1)
        val root = r.take(32)
        val treeSize = r.varint().toInt()
        val leafIndex = r.varint().toInt()
        val tree = trees[Bytes.hex(root)]
            ?: throw HardwareWalletException.InvalidData(Ledger.V, "unknown Merkle root")
        // The device's tree size must match the registered tree, or the proof would be for a
        // different shape.
        if (treeSize != tree.size || leafIndex < 0 || leafIndex >= tree.size)
            throw HardwareWalletException.InvalidData(Ledger.V, "bad leaf request")
        val proof = Merkle.proof(tree, leafIndex)
        // At most six proof hashes go inline; with a 10-hash proof, six are sent now and four
        // 32-byte hashes are queued.
        val firstChunk = minOf(6, proof.size)
        for (i in firstChunk until proof.size) queue.add(proof[i])
        var out = tree[leafIndex] + byteArrayOf(proof.size.toByte(), firstChunk.toByte())
        for (h in proof.subList(0, firstChunk)) out += h
        return out
    }

    private fun getMoreElements(): ByteArray {
        if (queue.isEmpty()) throw HardwareWalletException.InvalidData(Ledger.V, "nothing queued")
        val size = queue.first.size
        val out = ByteArrayOutputStream()
        var count = 0
        // Packs whole elements up to 253 bytes of data: seven 32-byte hashes (224 bytes) or up to
        // 253 single bytes per reply.
        while (queue.isNotEmpty() && out.size() + size <= 253) {
            val e = queue.removeFirst()
            // The reply header states one element size, so each element in it must match the
            // first.
            check(e.size == size) { "mixed element sizes" }
            out.write(e); count++
        }
        return byteArrayOf(count.toByte(), size.toByte()) + out.toByteArray()
    }

    companion object {
        const val GET_PREIMAGE = 0x40
        const val GET_MERKLE_LEAF_PROOF = 0x41
        const val GET_MERKLE_LEAF_INDEX = 0x42
        const val YIELD = 0x10
        const val GET_MORE_ELEMENTS = 0xA0
    }
}
