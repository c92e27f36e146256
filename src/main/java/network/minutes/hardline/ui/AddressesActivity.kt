package network.minutes.hardline.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import network.minutes.hardline.R
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Snack
import network.minutes.hardline.ui.kit.TopBar

// Addresses: the open account's receive address on each network, one row per distinct address
// (the EVM networks share one), a tap copies it; "New address" adds the next account of a
// phrase wallet (AccountSheet.newAddress) and shows its addresses.
class AddressesActivity : Activity() {

    private lateinit var list: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        if (LockGuard.bounced(this)) return
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_addresses)
        TopBar.install(this)
        Edge.fit(this)
        list = findViewById(R.id.list)
        // A hardware wallet's accounts are the ones the device reported; none is made here.
        findViewById<View>(R.id.newaddr).apply {
            visibility = if (Session.isHardware()) View.GONE else View.VISIBLE
            setOnClickListener { Fx.tick(it); AccountSheet.newAddress(this@AddressesActivity) { render() } }
        }
        render()
    }

    private fun render() {
        list.removeAllViews()
        val byAddress = LinkedHashMap<String, MutableList<ReceiveCatalog.Entry>>()
        for (e in ReceiveCatalog.entries(this)) {
            val addr = try { e.addr(this) } catch (_: Exception) { "" }
            if (addr.isNotEmpty() && addr != "-") byAddress.getOrPut(addr) { ArrayList() }.add(e)
        }
        val rows = byAddress.map { (addr, entries) ->
            val nets = entries.map { it.network }.distinct()
            val title = if (nets.size == 1) nets[0] else "${nets[0]} and ${nets.size - 1} more"
            Kit.kvRow(this, title, Kit.short(addr, 10, 8), true, trailingIcon = R.drawable.ic_copy) {
                Clip.copy(this, "address", addr)
                Snack.show(this, getString(R.string.address_copied))
            }.apply { contentDescription = "$title, $addr" }
        }
        Kit.addGroup(list, Kit.groupList(this, rows, 20), 16)
    }
}
